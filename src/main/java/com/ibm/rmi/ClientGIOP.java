package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.orb.ORBClientCallLink;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.Connection;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Request;
import org.omg.CORBA.TRANSIENT;

/**
 * The client transport of an ORB: one connection per server host and port (or the connection
 * pinned in a profile), each with a reader thread, and the requests and locate requests sent on
 * them. With the channel framework on, each connection goes through a GIOPConnection.
 */
public class ClientGIOP
{
    private static final String CLASS = ClientGIOP.class.getName();

    private final com.ibm.CORBA.iiop.ORB orb;
    private final Map<String, Connection> connections = new HashMap<>();

    public ClientGIOP(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    /** Sends a LocateRequest for target: the IOR to use, the forward IOR or target itself. */
    public IOR locate(IOR target, ClientDelegate delegate)
    {
        Connection conn = getConnection(target);
        // The request id comes from the ORB, and the minor version from minorVersion. A null
        // answer means the object is at target itself.
        IOR forward = conn.locate(orb.nextRequestId(), target, null, (byte) 1, minorVersion(target),
                                  conn.getAddressingDisposition());
        return forward == null ? target : forward;
    }

    /** A request for operation on target, its message header written; the stub writes the arguments. */
    public ClientRequest createRequest(IOR target, String operation, boolean isOneWay, org.omg.CORBA.Object self,
                                       ClientDelegate delegate, Request piRequest)
    {
        Connection conn = getConnection(target);
        // The GIOP major version is always 1, and the minor is capped by minorVersion.
        return new ClientRequestImpl(orb, conn, target, operation, isOneWay, (byte) 1, minorVersion(target), self);
    }

    /**
     * The open connection for target's profile: the one pinned in the profile, else the one to its
     * host and port, opened now when there is none. A failed connect is TRANSIENT (COMPLETED_NO).
     */
    public Connection getConnection(IOR target)
    {
        Profile profile = (Profile) target.getProfile();
        Connection pinned = profile.getConnection();
        // A pinned connection is used while it is open; once closed, the host and port lookup
        // takes over.
        if (pinned != null && !pinned.isClosed()) {
            return pinned;
        }
        String key = profile.getHost() + ":" + profile.getPort();
        // Lookup, connect and put share one lock, so one key never gets two connections. Other
        // callers wait while a connect runs.
        synchronized (connections) {
            Connection conn = connections.get(key);
            // A closed entry is replaced by a new connection below.
            if (conn != null && !conn.isClosed()) {
                return conn;
            }
            Socket socket = null;
            try {
                socket = new Socket(profile.getHost(), profile.getPort());
                // Nagle's algorithm is off, so small GIOP messages go out at once.
                socket.setTcpNoDelay(true);
                conn = new Connection(orb, null, false);
                attach(orb, conn, socket);
            } catch (IOException e) {
                // Any failure after the socket opened closes it; a null socket means the connect
                // itself failed.
                close(socket);
                TRANSIENT t = new TRANSIENT("cannot connect to " + key, 0, CompletionStatus.COMPLETED_NO);
                t.initCause(e);
                throw t;
            }
            // The connection is stored only after attach succeeds, and its reader starts only once
            // it is stored.
            connections.put(key, conn);
            startReader(conn);
            return conn;
        }
    }

    /** Closes every connection: cleanly when idle, else at once. */
    public void shutdown()
    {
        List<Connection> all;
        synchronized (connections) {
            all = new ArrayList<>(connections.values());
            // The map is emptied under the lock and the connections are closed outside it, so a
            // later getConnection opens a new one.
            connections.clear();
        }
        // false means busy connections have their calls purged rather than being waited for.
        close(all, false);
    }

    /** GIOP 1.x with x the lower of the profile's and this ORB's. */
    private byte minorVersion(IOR target)
    {
        // For example, profile minor 2 with MaxGIOPMinor 1 gives GIOP 1.1.
        return (byte) Math.min(((Profile) target.getProfile()).getGIOPMinor(), orb.getMaxGIOPMinor());
    }

    /**
     * Gives conn the socket's streams, or with the channel framework on a GIOPConnection on the
     * socket (whose connection info is conn itself) and a call link.
     */
    static void attach(com.ibm.CORBA.iiop.ORB orb, Connection conn, Socket socket) throws IOException
    {
        SocketConnection tc = new SocketConnection(socket);
        if (orb.useChannelFramework()) {
            GIOPConnection channel = new GIOPConnection(socket, conn);
            // With the channel framework on, the socket streams belong to the GIOPConnection, and
            // conn is its connection info.
            conn.setContext(new ORBClientCallLink(channel), tc, channel);
        } else {
            conn.setStreams(socket.getInputStream(), socket.getOutputStream(), tc);
        }
    }

    /** Starts the thread that reads the connection's messages until it is closed. */
    static void startReader(Connection conn)
    {
        Thread reader = new Thread(() -> {
            // Each pass does one unit of reader work, and the loop ends once the connection is
            // closed.
            while (!conn.isClosed()) {
                try {
                    conn.doReaderWorkOnce();
                } catch (Throwable t) {
                    // the connection has purged its calls and is closed
                    Trc.ffdc(t, CLASS, "reader");
                }
            }
        }, "ORB reader " + conn.getConnectionParameterString());
        // It is a daemon thread, so a reader never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Closes each connection; a busy one is purged, or with wait closed once its requests are answered. */
    static void close(List<Connection> all, boolean wait)
    {
        for (Connection conn : all) {
            // cleanUp throws while the connection is busy, so the loop tries again until it
            // closes.
            while (!conn.isClosed()) {
                try {
                    conn.cleanUp();
                } catch (Exception busy) {
                    if (!wait) {
                        // Without wait, pending calls are purged and cleanUp is tried again.
                        conn.purge_calls();
                    } else {
                        try {
                            // With wait, the loop polls every 10 ms. An interrupt keeps the flag
                            // set and switches to purging.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            wait = false;
                        }
                    }
                }
            }
        }
    }

    private static void close(Socket socket)
    {
        // The socket is null when new Socket itself failed.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
