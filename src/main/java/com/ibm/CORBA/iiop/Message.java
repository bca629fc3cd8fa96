package com.ibm.CORBA.iiop;

/**
 * A GIOP message.
 */
public interface Message
{
}
