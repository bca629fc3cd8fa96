package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;

/**
 * The code sets this ORB or a partner supports, and their negotiation.
 */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo
{
    public com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext negotiate(
        com.ibm.CORBA.iiop.CodeSetComponentInfo other) { throw new org.omg.CORBA.NO_IMPLEMENT(); }

    /**
     * The code sets chosen for a connection.
     */
    public static class CodeSetContext implements com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext
    {
        public int getCharCodeSet() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
        public int getWCharCodeSet() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
        public void write(CDROutputStream os) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    }
}
