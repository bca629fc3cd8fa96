package com.ibm.rmi;

import com.ibm.rmi.iiop.Connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * The server transport of an ORB: the listener, and a connection with its own reader thread for
 * each socket it accepts (through a GIOPConnection with the channel framework on). Requests go to
 * the ORB, the request handler.
 */
public class ServerGIOP
{
    private final com.ibm.CORBA.iiop.ORB orb;
    private final ServerSocket listener;
    private final List<Connection> connections = new ArrayList<>();
    private final Thread acceptor;

    /** Listens at once on host and port (0: any free port). */
    public ServerGIOP(com.ibm.CORBA.iiop.ORB orb, String host, int port)
    {
        this.orb = orb;
        try {
            listener = new ServerSocket();
            // Must be set before bind() to take effect, so a restarted server can bind a port
            // still in TIME_WAIT.
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            COMM_FAILURE cf = new COMM_FAILURE("cannot listen on " + host + ":" + port, 0,
                                               CompletionStatus.COMPLETED_NO);
            cf.initCause(e);
            throw cf;
        }
        // Called after bind(), so the thread name shows the real port even when 0 was asked for.
        acceptor = new Thread(this::accept, "ORB listener " + getPort());
        // Daemon, so the listener thread does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort()
    {
        return listener.getLocalPort();
    }

    public RequestHandler getRequestHandler()
    {
        return (RequestHandler) orb;
    }

    /**
     * Closes the listener and waits for its thread to end, which frees the port; then each
     * connection (idle ones send CloseConnection); with wait, a connection serving requests is
     * closed once they are answered.
     */
    public void shutdown(boolean wait)
    {
        try {
            listener.close();
        } catch (IOException e) {
            // closed anyway
        }
        try {
            // accept() returns once the closed listener makes accept throw, so this join ends.
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<Connection> all;
        // Take a copy under the lock, then close outside it, so no I/O happens while the lock is
        // held.
        synchronized (connections) {
            all = new ArrayList<>(connections);
            connections.clear();
        }
        ClientGIOP.close(all, wait);
    }

    private void accept()
    {
        while (true) {
            Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException e) {
                return; // listener closed
            }
            try {
                socket.setTcpNoDelay(true);
                Connection conn = new Connection(orb, this, true);
                ClientGIOP.attach(orb, conn, socket);
                synchronized (connections) {
                    // a socket accepted while shutdown() runs is not served
                    if (listener.isClosed()) {
                        throw new IOException("listener closed");
                    }
                    // Prunes closed connections, so the list does not grow with every accepted
                    // socket.
                    connections.removeIf(Connection::isClosed);
                    connections.add(conn);
                }
                // The reader starts only after registration, so shutdown() sees every connection
                // being served.
                ClientGIOP.startReader(conn);
            } catch (IOException e) {
                // Also reached in the listener-closed case, so a refused socket is never left
                // open.
                try {
                    socket.close();
                } catch (IOException e2) {
                    // nothing more to do
                }
            }
        }
    }
}
