package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;

/**
 * The code base of a partner, known by its IOR.
 */
public class FVDCodeBaseDelegate implements CodeBase
{
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(ORB orb, IOR codeBaseIOR)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
