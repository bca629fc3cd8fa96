package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

/**
 * GIOP LocateRequest.
 */
public class LocateRequestMessage extends Message
{
    public LocateRequestMessage(int requestId, IOR ior, IOR serverInterimIor, byte major, byte minor,
                                short addressingDisposition)
    {
        super(major, minor);
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean needsReAddressing()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public ObjectKey getObjectKeyObject()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
