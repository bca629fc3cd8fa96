package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;

/**
 * The ORB as seen by object references.
 */
public abstract class ORB extends org.omg.CORBA.ORB
{
    public int getRequestRetriesCount()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public int getRequestRetriesDelay()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean useChannelFramework()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean getLocateRequest()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public IOR objectToIOR(org.omg.CORBA.Object obj)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public Object getInterceptorManager()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public CDRInputStream newInputStream(byte[] buffer, int length)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public ClientGIOP getClientGIOP()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
