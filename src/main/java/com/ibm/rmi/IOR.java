package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.ORB;

/**
 * An interoperable object reference: a type id and its IIOP profile.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR
{
    public IOR(ORB orb)
    {
    }

    public void read(CDRReader in) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public String stringify() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public boolean isBootstrap() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public boolean isEquivalent(com.ibm.CORBA.iiop.IOR other) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public String getCodebase() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public String getTypeId() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public Profile getProfile() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public short getPartnerExtended() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public CodeSetComponentInfo getCodeSetComponentInfo() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void write(CDROutputStream os) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
