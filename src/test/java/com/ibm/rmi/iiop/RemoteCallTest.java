package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.test.Fixture;
import com.ibm.rmi.test.RawGiop;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/**
 * Remote calls over loopback between ORBs made by ORB.init: results, oneway calls,
 * user and system exceptions, timeouts, connection close and GIOP versions.
 */
public class RemoteCallTest
{
    /**
     * shutdownNow in tearDown interrupts any pooled call a failed test left blocked, before the
     * client ORB shuts down.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private ORB client;

    @After
    public void tearDown()
    {
        threads.shutdownNow();
        // Only tests that make a client ORB set this field; exampleEchoesItsArgument never does.
        if (client != null) {
            client.shutdown(true);
        }
    }

    /**
     * This cast holds only for streams from this ORB's IIOP. Tests compare the returned Connection
     * by identity to see whether a call reused a connection.
     */
    static Connection connectionOf(InputStream stream)
    {
        return ((com.ibm.CORBA.iiop.IIOPInputStream) stream).getConnection();
    }

    /** The java part of the README's example command prints the echoed argument and ends. */
    @Test
    public void exampleEchoesItsArgument() throws Exception
    {
        // Under surefire the test class path comes from its own property; otherwise the JVM's
        // class path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The example file is launched from source, relative to the working directory. stderr is
        // merged into stdout so a failing run shows its messages in the assertion below.
        Process p = new ProcessBuilder(java, "-cp", cp, "examples/Echo.java", "hello").redirectErrorStream(true)
            .start();
        // waitFor returns false if the process is still running after 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the assertion message, so a non-zero exit shows what the example printed.
        assertEquals(output, 0, p.exitValue());
        assertEquals("hello", output.trim());
    }

    @Test
    public void callReturnsResultAndReusesConnection() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server()) {
            Fixture.Stub stub = Fixture.stub(client = Fixture.orb(), server.ior);
            // The servant adds the two longs: 40 + 2 = 42.
            InputStream first = stub.invoke("add", out -> {
                out.write_long(40);
                out.write_long(2);
            });
            assertEquals(42, first.read_long());
            InputStream second = stub.invoke("echo", out -> out.write_string("again"));
            assertEquals("again", second.read_string());
            assertSame(connectionOf(first), connectionOf(second));
        }
    }

    @Test
    public void onewayReturnsAtOnceAndServantRuns() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server()) {
            // the servant blocks until released, after the call has returned
            assertNull(Fixture.stub(client = Fixture.orb(), server.ior).call("block", false, out -> { }));
            Fixture.await(server.servant.entered);
            // Releasing lets the servant's thread finish before the server closes.
            server.servant.release.release();
        }
    }

    @Test
    public void userExceptionReachesStub() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server()) {
            Fixture.stub(client = Fixture.orb(), server.ior).call("fail", true, out -> out.write_string("why"));
            fail();
        } catch (ApplicationException e) {
            assertEquals(Fixture.FAILURE_ID, e.getId());
            // The exception's stream is positioned at the repository id, which comes before the
            // string the servant was given.
            assertEquals(Fixture.FAILURE_ID, e.getInputStream().read_string());
            assertEquals("why", e.getInputStream().read_string());
        }
    }

    @Test
    public void systemExceptionsReachStub() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server()) {
            Fixture.Stub stub = Fixture.stub(client = Fixture.orb(), server.ior);
            try {
                stub.raise(Fixture.BAD_PARAM_7, CompletionStatus.COMPLETED_MAYBE);
                fail();
            } catch (BAD_PARAM e) {
                assertEquals(7, e.minor);
                assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
            }
            try {
                stub.raise(Fixture.JAVA, CompletionStatus.COMPLETED_NO);
                fail();
            } catch (UnknownException e) {
                assertTrue(e.originalEx instanceof IllegalStateException);
                assertEquals("boom", e.originalEx.getMessage());
            }
            // Same port as the running server, but object key {1}, so the call reaches the server
            // and finds no servant.
            int port = Fixture.profile(client, server.ior).getPort();
            try {
                Fixture.stub(client, Fixture.ior(client, port, new byte[] { 1 })).echo("x");
                fail();
            } catch (OBJECT_NOT_EXIST expected) {
                // no servant has that key
            }
        }
    }

    @Test
    public void requestTimeoutGivesNoResponseAndConnectionServesNextCall() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server()) {
            Fixture.Stub stub = Fixture.stub(client = Fixture.orb("com.ibm.CORBA.RequestTimeout", "300"), server.ior);
            // A first call opens the connection, so it can be compared after the timeout.
            Connection before = connectionOf(stub.invoke("echo", out -> out.write_string("a")));
            try {
                stub.block();
                fail();
            } catch (NO_RESPONSE e) {
                // A timed-out request fails with this minor code.
                assertEquals(0x4942FB01, e.minor);
            }
            // Frees the servant still blocked by the timed-out call. The late reply must not
            // disturb the next call.
            server.servant.release.release();
            InputStream reply = stub.invoke("echo", out -> out.write_string("b"));
            assertEquals("b", reply.read_string());
            // A request timeout leaves the connection in use, unlike the write timeout in
            // TraceTest, which retires it.
            assertSame(before, connectionOf(reply));
        }
    }

    /**
     * A server shutting down sends CloseConnection on each idle connection; the client's closes
     * (its addresses still known) and a server started again on the port gets a new connection.
     */
    @Test
    public void shutdownClosesConnectionsAndNextCallReconnects() throws Exception
    {
        // An array so the anonymous servant can hand out the server-side connection that served
        // "conn".
        Connection[] served = new Connection[1];
        Fixture.Server server = new Fixture.Server(new Fixture.Servant() {
            protected org.omg.CORBA.portable.OutputStream other(String op, InputStream in, ResponseHandler rh)
            {
                served[0] = connectionOf(in);
                return rh.createReply();
            }
        });
        // Ports and host are kept to check they stay readable once the connection is closed.
        Connection conn = connectionOf(Fixture.stub(client = Fixture.orb(), server.ior).invoke("conn", out -> { }));
        int port = conn.getRemotePort();
        int localPort = conn.getLocalPort();
        String host = conn.getRemoteHost();
        // A raw socket outside the ORB, so the CloseConnection message the server sends on it can
        // be read directly.
        try (Socket idle = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // a call first, so that the server has this connection, idle, when it shuts down
            byte[] key = Fixture.profile(client, server.ior).getObjectKey();
            idle.getOutputStream().write(RawGiop.request(1, key, "conn").message(2, RawGiop.REQUEST, false));
            assertEquals(RawGiop.REPLY, RawGiop.read(idle.getInputStream()).type);
            // Shutdown sends CloseConnection only on idle connections, so this waits until the
            // served call is no longer busy.
            Fixture.waitFor(() -> !served[0].isBusy());
            server.close();
            for (int i = 0; i < 20; i++) { // the port is free when shutdown returns
                // Twenty restarts on the same port succeed only if each close frees the port
                // before returning.
                Fixture.Server restarted = new Fixture.Server("com.ibm.CORBA.ListenerPort", String.valueOf(port));
                new Socket(InetAddress.getLoopbackAddress(), port).close(); // so the listener is in accept
                restarted.close();
            }
            assertEquals(RawGiop.CLOSE, RawGiop.read(idle.getInputStream()).type);
        }
        // The client's connection closes once the server's CloseConnection arrives.
        Fixture.waitFor(conn::isClosed);
        assertEquals(port, conn.getRemotePort());
        assertEquals(localPort, conn.getLocalPort());
        assertEquals(host, conn.getRemoteHost());
        try (Fixture.Server again = new Fixture.Server("com.ibm.CORBA.ListenerPort", String.valueOf(port))) {
            InputStream reply = Fixture.stub(client, again.ior).invoke("echo", out -> out.write_string("b"));
            assertEquals("b", reply.read_string());
            assertNotSame(conn, connectionOf(reply));
        }
        // shutdown(true) while a call runs: the call gets its reply first
        Fixture.Server last = new Fixture.Server();
        // The block call runs on a pool thread so this thread can close the server meanwhile.
        Future<?> call = threads.submit(Fixture.stub(client, last.ior)::block);
        Fixture.await(last.servant.entered);
        Thread closer = new Thread(last::close);
        closer.start();
        // The closer leaves RUNNABLE once it waits for the running call. Only then is the servant
        // released.
        Fixture.waitFor(() -> closer.getState() != Thread.State.RUNNABLE);
        last.servant.release.release();
        // get throws if the call failed, so a normal return shows the reply came before the close
        // finished.
        call.get();
        closer.join();
    }

    /** A peer that drops the socket while a call waits ends the call in COMM_FAILURE COMPLETED_MAYBE. */
    @Test
    public void droppedPeerEndsWaitingCall() throws Exception
    {
        // The peer reads one message and closes the socket without replying.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            threads.submit(() -> {
                try (Socket s = peer.accept()) {
                    return RawGiop.read(s.getInputStream());
                }
            });
            // Arguments are evaluated left to right, so Fixture.ior already sees the new client.
            Fixture.stub(client = Fixture.orb(), Fixture.ior(client, peer.getLocalPort(), new byte[] { 1 })).echo("x");
            fail();
        } catch (COMM_FAILURE e) {
            // The request was sent before the drop, so whether it ran is unknown.
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
        }
    }

    /** A message of a GIOP minor version above MaxGIOPMinor is answered with MessageError. */
    @Test
    public void newerGIOPVersionGetsMessageError() throws Exception
    {
        // The server accepts at most GIOP 1.1.
        try (Fixture.Server server = new Fixture.Server("com.ibm.CORBA.MaxGIOPMinor", "1")) {
            com.ibm.rmi.Profile p = Fixture.profile(server.orb, server.ior);
            try (Socket s = new Socket("localhost", p.getPort())) {
                s.getOutputStream().write(RawGiop.request(1, p.getObjectKey(), "echo").string("x")
                                              .message(2, RawGiop.REQUEST, false));
                assertEquals(RawGiop.ERROR, RawGiop.read(s.getInputStream()).type);
                // -1 means the server closed the socket after its MessageError.
                assertEquals(-1, s.getInputStream().read());
            }
        }
    }

    /** Clients limited to GIOP 1.0 and 1.1 call a default server in their version. */
    @Test
    public void olderGIOPClientsCallDefaultServer() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server()) {
            for (int minor = 0; minor <= 1; minor++) {
                ORB old = Fixture.orb("com.ibm.CORBA.MaxGIOPMinor", String.valueOf(minor));
                try {
                    InputStream reply = Fixture.stub(old, server.ior).invoke("echo", out -> out.write_string("old"));
                    assertEquals("old", reply.read_string());
                    // The reply uses the GIOP minor the client was limited to, not the server's
                    // default.
                    assertEquals(minor, ((com.ibm.CORBA.iiop.ClientResponse) reply).getGIOPMinor());
                } finally {
                    old.shutdown(true);
                }
            }
        }
    }

    /** A connection with a call in progress is busy, and cleanUp refuses it. */
    @Test
    public void busyConnectionRefusesCleanUp() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server()) {
            Fixture.Stub stub = Fixture.stub(client = Fixture.orb(), server.ior);
            Connection conn = connectionOf(stub.invoke("echo", out -> out.write_string("a")));
            // Waits for the first call to end, so busy below can only come from the block call.
            Fixture.waitFor(() -> !conn.isBusy());
            Future<?> call = threads.submit(stub::block);
            Fixture.await(server.servant.entered);
            assertTrue(conn.isBusy());
            try {
                conn.cleanUp();
                fail();
            } catch (Exception expected) {
                // The refused cleanUp leaves the connection open.
                assertFalse(conn.isClosed());
            }
            server.servant.release.release();
            call.get(Fixture.WAIT_SECONDS, TimeUnit.SECONDS);
            // Once the call has returned, the connection goes back to not busy.
            Fixture.waitFor(() -> !conn.isBusy());
        }
    }
}
