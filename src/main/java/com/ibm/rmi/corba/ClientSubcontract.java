package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

/**
 * The delegate behind an object reference, known by its IOR.
 */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate
{
    /**
     * The IOR this delegate stands for; ORB.objectToIOR returns it.
     */
    public abstract IOR marshal();
}
