package com.ibm.rmi.pi;

/**
 * The portable interceptors registered with an ORB.
 */
public class InterceptorManager
{
    public CurrentImpl getPICurrent() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public boolean haveClientInterceptors() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void iterateReceiveReply(ClientRequestInfoImpl info) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void iterateReceiveOther(ClientRequestInfoImpl info) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void iterateReceiveException(ClientRequestInfoImpl info) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
