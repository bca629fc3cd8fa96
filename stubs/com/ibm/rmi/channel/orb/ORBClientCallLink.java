/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.rmi.channel.giop.MessageReader;

/**
 * The call link of a connection's calls: destroy(), called once a reply has been read, finishes
 * in the channel the request that reply answered (its reader knows the id).
 */
public class ORBClientCallLink implements CallLink
{
    private final GIOPConnectionContext channel;

    public ORBClientCallLink(GIOPConnectionContext channel)
    {
        this.channel = channel;
    }

    /** The request written last; several may be in flight, so the reply read says which one ends. */
    public void setRequestId(int requestId)
    {
    }

    public void destroy(Object reason)
    {
        channel.finishRequest(((MessageReader) channel.getReadInterface()).getReplyId());
    }
}
