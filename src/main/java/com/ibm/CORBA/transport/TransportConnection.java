package com.ibm.CORBA.transport;

/**
 * The transport under a connection.
 */
public interface TransportConnection
{
    int getLocalPort();

    int getRemotePort();

    String getRemoteHost();

    String getLocalHost();

    void removeConnection();

    /**
     * Describes both ends; ClientGIOP uses it to name reader threads.
     */
    String getConnectionParameterString();

    Object getConnectionData();

    void preWrite(boolean byteBufferOkToUse) throws java.io.IOException;

    void preReply();
}
