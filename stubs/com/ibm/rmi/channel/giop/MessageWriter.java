/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.giop;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a channel: each write goes whole to the socket and is flushed.
 */
public class MessageWriter extends OutputStream
{
    private final OutputStream out;

    public MessageWriter(OutputStream out)
    {
        this.out = out;
    }

    @Override
    public synchronized void write(int b) throws IOException
    {
        out.write(b);
        out.flush();
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        out.flush();
    }
}
