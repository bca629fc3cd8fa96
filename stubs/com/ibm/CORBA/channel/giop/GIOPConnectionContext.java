/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * A GIOP connection of the channel framework.
 */
public interface GIOPConnectionContext
{
    /** The request is over: its id is no longer in flight. */
    void finishRequest(int requestId);

    /** Writes a whole message. */
    void writeMessage(CallLink callLink, GIOPMessageContext msgContext, int timeout) throws IOException;

    /** Writes a whole message, then tells the callback. */
    VirtualConnection writeMessage(CallLink callLink, GIOPMessageContext msgContext,
                                   GIOPWriteCompletedCallback callback, boolean bufferRequired, int timeoutValue)
        throws IOException;

    /** What the connection was made with: code sets, partner version, code base. */
    GIOPConnectionInfo getGIOPConnectionInfo();

    /** The stream of whole incoming messages. */
    Object getReadInterface();

    /** The stream to the partner. */
    Object getWriteInterface();
}
