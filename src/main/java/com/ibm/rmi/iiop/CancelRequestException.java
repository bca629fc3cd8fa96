package com.ibm.rmi.iiop;

/**
 * Thrown when a request is cancelled while its message is being read or written.
 */
public class CancelRequestException extends RuntimeException
{
    public CancelRequestException()
    {
        // Carries only this fixed message, with no cause.
        super("Request cancelled");
    }
}
