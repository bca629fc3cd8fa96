package com.ibm.rmi.iiop;

/**
 * GIOP MessageError.
 */
public class MessageErrorMessage extends Message
{
    public MessageErrorMessage(byte major, byte minor)
    {
        super(major, minor);
    }
}
