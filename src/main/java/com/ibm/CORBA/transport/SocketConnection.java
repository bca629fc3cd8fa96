package com.ibm.CORBA.transport;

import java.io.IOException;
import java.net.Socket;

/**
 * A transport connection over a connected socket; removeConnection() closes the socket. The
 * addresses are taken when it is made, so they stay known after the socket is closed.
 */
public class SocketConnection implements TransportConnection
{
    private final Socket socket;
    private final String localHost;
    private final int localPort;
    private final String remoteHost;
    private final int remotePort;

    public SocketConnection(Socket socket)
    {
        this.socket = socket;
        // The socket must be connected, because an unconnected socket has a null remote address.
        this.localHost = socket.getLocalAddress().getHostAddress();
        this.localPort = socket.getLocalPort();
        this.remoteHost = socket.getInetAddress().getHostAddress();
        this.remotePort = socket.getPort();
    }

    public Socket getSocket()
    {
        return socket;
    }

    public int getLocalPort()
    {
        return localPort;
    }

    public int getRemotePort()
    {
        return remotePort;
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public String getLocalHost()
    {
        return localHost;
    }

    public void removeConnection()
    {
        try {
            // Closing twice is harmless, and an IOException on close is ignored.
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public String getConnectionParameterString()
    {
        return getLocalHost() + ":" + getLocalPort() + "->" + getRemoteHost() + ":" + getRemotePort();
    }

    public Object getConnectionData()
    {
        return socket;
    }

    /** Nothing to prepare: writes go straight to the socket. */
    public void preWrite(boolean byteBufferOkToUse)
    {
    }

    /** Nothing to prepare: the connection's reader thread reads the reply. */
    public void preReply()
    {
    }
}
