package com.ibm.CORBA.transport;

import java.net.Socket;

/**
 * A transport connection over a socket.
 */
public class SocketConnection implements TransportConnection
{
    private final Socket socket;

    public SocketConnection(Socket socket)
    {
        this.socket = socket;
    }

    public Socket getSocket()
    {
        return socket;
    }

    public int getLocalPort() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public int getRemotePort() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public String getRemoteHost() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public String getLocalHost() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void removeConnection() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public String getConnectionParameterString() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public Object getConnectionData() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void preWrite(boolean byteBufferOkToUse) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void preReply() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
