package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;

/**
 * The code base of a partner, known by its IOR.
 */
public class FVDCodeBaseDelegate implements CodeBase
{
    private final IOR codeBaseIOR;

    private FVDCodeBaseDelegate(IOR codeBaseIOR)
    {
        this.codeBaseIOR = codeBaseIOR;
    }

    /**
     * The orb argument is not kept. The delegate holds only the IOR, which may be null if the
     * caller passes null.
     */
    public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(ORB orb, IOR codeBaseIOR)
    {
        return new FVDCodeBaseDelegate(codeBaseIOR);
    }

    /** The IOR of the partner's code base. */
    public IOR getCodeBaseIOR()
    {
        return codeBaseIOR;
    }
}
