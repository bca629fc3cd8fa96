package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.rmi.util.buffer.ByteBuffer;

/**
 * A GIOP message: the 12-byte GIOP header, and in subclasses the message header that follows.
 */
public class Message implements com.ibm.CORBA.iiop.Message
{
    public static final int GIOPRequest = 0;
    public static final int GIOPReply = 1;
    public static final int GIOPCancelRequest = 2;
    public static final int GIOPLocateRequest = 3;
    public static final int GIOPLocateReply = 4;
    public static final int GIOPCloseConnection = 5;
    public static final int GIOPMessageError = 6;
    public static final int GIOPFragment = 7;

    public Message(byte major, byte minor)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public static Message createMessage(byte[] buf, int offset)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public byte getGIOPMajor()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public byte getGIOPMinor()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean preGIOP12()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public int getType()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void setType(int type)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public String getTypeName()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public int getRequestId()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public int getSize()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void setSize(int size)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean isFragmentToFollow()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void setFragmentToFollow(boolean more)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean headerWritten()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read(CDRReader in)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write(IIOPOutputStream os)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public Message createAssociatedMessage(byte type)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public GIOPMessageContext flushToMessageContext(ByteBuffer buf)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void writeContext(java.io.OutputStream os, ByteBuffer buf) throws java.io.IOException
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public GIOPMessageContext getMessageContext()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
