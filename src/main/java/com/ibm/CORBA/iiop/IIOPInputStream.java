package com.ibm.CORBA.iiop;

/**
 * An input stream read from a connection.
 */
public interface IIOPInputStream
{
    /**
     * Returns the connection this stream was read from.
     */
    com.ibm.rmi.iiop.Connection getConnection();
}
