package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * GIOP LocateReply.
 */
public class LocateReplyMessage extends Message
{
    public static final int UNKNOWN_OBJECT = 0;
    public static final int OBJECT_HERE = 1;
    public static final int OBJECT_FORWARD = 2;
    public static final int SYSTEM_EXCEPTION = 4;
    public static final int NEEDS_ADDRESSING_MODE = 5;

    public LocateReplyMessage(int requestId, int locateStatus, byte major, byte minor)
    {
        super(major, minor);
    }

    public int getLocateReplyStatus()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public short getAddressingDisposition()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public SystemException getSystemException()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
