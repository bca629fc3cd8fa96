package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.Connection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A growable byte array with a write offset: the bytes of one outgoing message.
 */
public class ByteBuffer
{
    protected byte[] data;
    protected int writeOffset;

    public ByteBuffer(int capacity)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public int getWriteOffset()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void reset()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write(byte b)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write(byte[] b, int off, int len)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Overwrites a byte already written (used to patch a message header). */
    public void putAt(int offset, byte b)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** The bytes written so far. */
    public byte[] toByteArray()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void flushTo(OutputStream os) throws IOException
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void flushTo(OutputStream os, Connection connection) throws IOException
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
