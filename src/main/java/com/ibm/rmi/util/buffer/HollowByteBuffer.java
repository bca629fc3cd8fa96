package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.Connection;

import java.io.OutputStream;

/**
 * A buffer that drops everything written to it (it replaces a stream's buffer once sending has
 * failed, so the rest of the message is discarded).
 */
public class HollowByteBuffer extends ByteBuffer
{
    /**
     * One shared instance is enough, since nothing is ever stored and the write offset stays 0.
     */
    public static final HollowByteBuffer INSTANCE = new HollowByteBuffer();

    private HollowByteBuffer()
    {
        super(0);
    }

    @Override
    public void write(byte b)
    {
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
    }

    /**
     * This skips the offset check, so patching the header of a discarded message does not throw.
     */
    @Override
    public void putAt(int offset, byte b)
    {
    }

    @Override
    public void flushTo(OutputStream os)
    {
    }

    @Override
    public void flushTo(OutputStream os, Connection connection)
    {
    }
}
