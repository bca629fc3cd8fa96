/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.CallLink;

/**
 * The call link of a connection's calls: it remembers the request id last written through it,
 * and destroy() finishes that request in the channel.
 */
public class ORBClientCallLink implements CallLink
{
    private final GIOPConnectionContext channel;
    private volatile int requestId;

    public ORBClientCallLink(GIOPConnectionContext channel)
    {
        this.channel = channel;
    }

    public void setRequestId(int requestId)
    {
        this.requestId = requestId;
    }

    public void destroy(Object reason)
    {
        channel.finishRequest(requestId);
    }
}
