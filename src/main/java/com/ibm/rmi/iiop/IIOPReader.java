package com.ibm.rmi.iiop;

/**
 * A message read from a connection.
 */
public interface IIOPReader
{
    com.ibm.CORBA.iiop.Message getMessage();

    /**
     * False when the message is a Fragment that continues another message.
     */
    boolean isFirstFragment();

    void logCommTrace();

    Connection getConnection();
}
