package com.ibm.CORBA.iiop;

/**
 * An output stream written to a connection.
 */
public interface IIOPOutputStream
{
}
