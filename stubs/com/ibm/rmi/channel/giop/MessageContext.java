/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;

/**
 * A whole GIOP message in bytes (GIOP header, message header, body), as the ORB hands it to a
 * GIOPConnection; it says whether the message awaits a reply under its request id.
 */
public class MessageContext implements GIOPMessageContext
{
    private final int requestId;
    private final boolean replyExpected;
    private final byte[] bytes;

    public MessageContext(int requestId, boolean replyExpected, byte[] bytes)
    {
        this.requestId = requestId;
        this.replyExpected = replyExpected;
        this.bytes = bytes;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public boolean isReplyExpected()
    {
        return replyExpected;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    /** A wrapped array holds no pooled memory: nothing to give back. */
    public void release()
    {
    }
}
