package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.Request;

/**
 * The client transport: connections to servers, and the requests sent on them.
 */
public class ClientGIOP
{
    public IOR locate(IOR target, ClientDelegate delegate) { throw new org.omg.CORBA.NO_IMPLEMENT(); }

    public ClientRequest createRequest(IOR target, String operation, boolean isOneWay, org.omg.CORBA.Object self,
                                       ClientDelegate delegate, Request piRequest) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
