package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;

/**
 * What client interceptors see of a request.
 */
public class ClientRequestInfoImpl
{
    public void setReply(ClientResponse response) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void setLocationForward(org.omg.CORBA.Object forward) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void setException(Throwable exception) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
