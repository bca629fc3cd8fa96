package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * GIOP Request.
 */
public class RequestMessage extends Message
{
    public RequestMessage(byte major, byte minor)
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
