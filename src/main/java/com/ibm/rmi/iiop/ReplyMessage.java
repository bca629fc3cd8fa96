package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * GIOP Reply.
 */
public class ReplyMessage extends Message
{
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;

    public ReplyMessage(Object serviceContexts, int requestId, int replyStatus, byte major, byte minor)
    {
        super(major, minor);
    }

    public int getReplyStatus()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public String getExceptionId()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public SystemException getSystemException()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
