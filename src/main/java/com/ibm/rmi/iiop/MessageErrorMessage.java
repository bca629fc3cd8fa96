package com.ibm.rmi.iiop;

/**
 * GIOP MessageError: the GIOP header alone, sent in answer to a message that cannot be read
 * (such as one of a GIOP version above this ORB's).
 */
public class MessageErrorMessage extends Message
{
    public MessageErrorMessage(byte major, byte minor)
    {
        // No header follows the GIOP header, because hasRequestId is false for this type.
        super(major, minor);
        setType(GIOPMessageError);
    }
}
