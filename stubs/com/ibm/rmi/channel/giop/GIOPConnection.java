/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.rmi.iiop.Connection;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * A GIOP connection over a socket: a reader of whole messages (fragments joined) and a writer of
 * message contexts. The id of a message written that awaits a reply is in flight until
 * finishRequest(id); the connection is busy while any is.
 */
public class GIOPConnection implements GIOPConnectionContext, VirtualConnection
{
    private final GIOPConnectionInfo info;
    private final MessageReader reader;
    private final MessageWriter writer;
    private final Set<Integer> inFlight = new HashSet<>();

    /** A connection over socket; info is what it was negotiated with (the ORB's connection). */
    public GIOPConnection(Socket socket, GIOPConnectionInfo info) throws IOException
    {
        this.info = info;
        this.reader = new MessageReader(socket.getInputStream(), (Connection) info);
        this.writer = new MessageWriter(socket.getOutputStream());
    }

    public synchronized boolean isBusy()
    {
        return !inFlight.isEmpty();
    }

    public synchronized void finishRequest(int requestId)
    {
        inFlight.remove(requestId);
    }

    public void writeMessage(CallLink callLink, GIOPMessageContext msgContext, int timeout) throws IOException
    {
        MessageContext message = (MessageContext) msgContext;
        if (message.isReplyExpected()) {
            // before the write, so that the reply cannot finish it first
            synchronized (this) {
                inFlight.add(message.getRequestId());
            }
        }
        writer.write(message.getBytes());
    }

    /** Writes at once (the stand-in has no write queue), then tells the callback. */
    public VirtualConnection writeMessage(CallLink callLink, GIOPMessageContext msgContext,
                                          GIOPWriteCompletedCallback callback, boolean bufferRequired,
                                          int timeoutValue) throws IOException
    {
        writeMessage(callLink, msgContext, timeoutValue);
        callback.complete(this);
        return this;
    }

    public GIOPConnectionInfo getGIOPConnectionInfo()
    {
        return info;
    }

    public Object getReadInterface()
    {
        return reader;
    }

    public Object getWriteInterface()
    {
        return writer;
    }
}
