package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

/**
 * A reply written by a server.
 */
public class ServerResponseImpl extends IIOPOutputStream
{
    public ServerResponseImpl(ServerRequestReader request, ReplyMessage reply, IOR forwardIOR, boolean flag)
    {
        super(((IIOPInputStream) request).getConnection().getORB(), ((IIOPInputStream) request).getConnection());
    }

    public boolean replyHasInitialContexts()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
