package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.pi.ClientRequestInfoImpl;

/**
 * A request written by a client.
 */
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest
{
    public ClientRequestImpl(ORB orb, Connection conn)
    {
        super(orb, conn);
    }

    public void throwCachedException()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean isMarshalComplete()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean isFragmentable()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public ClientRequestInfoImpl getClientRequestInfo()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public ClientResponse invoke()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean isOneWay()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public int getRetryCount()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void incRetryCount()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void setRetryCount(int count)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public IOR getRetryIOR()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void setRetryIOR(IOR ior)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void reInvoke(IOR ior)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public long getMarshalStartTime()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void setMarshalStartTime(long time)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
