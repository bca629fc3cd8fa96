/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * A GIOP connection of the channel framework.
 */
public interface GIOPConnectionContext
{
    void finishRequest(int requestId);

    void writeMessage(CallLink callLink, GIOPMessageContext msgContext, int timeout);

    VirtualConnection writeMessage(CallLink callLink, GIOPMessageContext msgContext,
                                   GIOPWriteCompletedCallback callback, boolean bufferRequired, int timeoutValue);

    GIOPConnectionInfo getGIOPConnectionInfo();

    Object getReadInterface();

    Object getWriteInterface();
}
