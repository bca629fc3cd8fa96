package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.rmi.test.Fixture;
import com.ibm.rmi.test.RawGiop;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;

/**
 * Locate requests, location forwarding, addressing mode and retries.
 */
public class LocateForwardTest
{
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private ORB client;

    @After
    public void tearDown()
    {
        threads.shutdownNow();
        if (client != null) {
            client.shutdown(true);
        }
        // Lsd's fields are static and outlive each test, so they are reset here.
        Lsd.lookups.set(0);
        Lsd.forward = null;
    }

    /** The LSD plug-in the server ORBs here name: counts lookups and answers {@link #forward}. */
    public static class Lsd implements LSDPlugin
    {
        /**
         * Static because the server ORB makes its own instance from the class name; tests read the
         * count through the class.
         */
        static final AtomicInteger lookups = new AtomicInteger();
        /**
         * Set on the test thread and read on the server's threads.
         */
        static volatile IOR forward;

        public IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort)
        {
            lookups.incrementAndGet();
            return forward;
        }
    }

    private static final String LSD = "com.ibm.CORBA.LSDPlugin";
    private static final String LOCATE = "com.ibm.CORBA.LocateRequest";

    /** With LocateRequest on, only the first call sends a LocateRequest (each message is looked up). */
    @Test
    public void firstCallLocatesOnce() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server(LSD, Lsd.class.getName())) {
            client = Fixture.orb(LOCATE, "true");
            Fixture.Stub stub = Fixture.stub(client, server.ior);
            assertEquals("a", stub.echo("a"));
            // The first call is looked up twice, for its LocateRequest and for the request; the
            // second call once, giving 3.
            assertEquals(2, Lsd.lookups.get());
            assertEquals("b", stub.echo("b"));
            assertEquals(3, Lsd.lookups.get());
        }
    }

    /** An LSD plug-in sends the client to another server: by OBJECT_FORWARD and by LOCATION_FORWARD. */
    @Test
    public void lsdForwardsToSecondServer() throws Exception
    {
        try (Fixture.Server first = new Fixture.Server(LSD, Lsd.class.getName());
             Fixture.Server second = new Fixture.Server()) {
            Lsd.forward = new com.ibm.rmi.IOR((com.ibm.rmi.iiop.ORB) first.orb, second.ior);
            client = Fixture.orb(LOCATE, "true");
            Fixture.Stub located = Fixture.stub(client, first.ior);
            // The locating client is sent on by OBJECT_FORWARD in the locate reply; the plain
            // client below by a LOCATION_FORWARD reply.
            assertEquals("a", located.echo("a"));
            assertEquals("b", located.echo("b"));
            ORB plain = Fixture.orb();
            try {
                Fixture.Stub forwarded = Fixture.stub(plain, first.ior);
                assertEquals("c", forwarded.echo("c"));
                assertEquals("d", forwarded.echo("d"));
            } finally {
                plain.shutdown(true);
            }
            // All four calls reach the second server, and there is one lookup per client, since
            // neither returns to the first server after being forwarded.
            assertEquals(0, first.servant.calls.get());
            assertEquals(4, second.servant.calls.get());
            assertEquals(2, Lsd.lookups.get());
        }
    }

    @Test
    public void locateOfUnknownKeyGivesObjectNotExist() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server()) {
            client = Fixture.orb(LOCATE, "true");
            int port = Fixture.profile(client, server.ior).getPort();
            try {
                // Object key {1} is unknown to the server.
                Fixture.stub(client, Fixture.ior(client, port, new byte[] { 1 })).echo("x");
                fail();
            } catch (TRANSIENT e) {
                // ClientDelegate reports a request it could not create as TRANSIENT, with the cause
                assertTrue(e.getCause() instanceof OBJECT_NOT_EXIST);
            }
        }
    }

    /** A server wanting another addressing disposition makes the client switch its connection's. */
    @Test
    public void needsAddressingModeSwitchesDisposition() throws Exception
    {
        // Disposition 2 (ReferenceAddr) without LocateRequest, then 1 (ProfileAddr) with it.
        String[][] cases = { { "2", "false" }, { "1", "true" } };
        for (String[] c : cases) {
            try (Fixture.Server server = new Fixture.Server("com.ibm.CORBA.AddressingDisposition", c[0])) {
                ORB orb = Fixture.orb(LOCATE, c[1]);
                try {
                    org.omg.CORBA.portable.InputStream reply =
                        Fixture.stub(orb, server.ior).invoke("echo", out -> out.write_string("a"));
                    assertEquals("a", reply.read_string());
                    Connection conn = ((com.ibm.CORBA.iiop.IIOPInputStream) reply).getConnection();
                    // The connection keeps the disposition the server asked for.
                    assertEquals(Short.parseShort(c[0]), conn.getAddressingDisposition());
                } finally {
                    orb.shutdown(true);
                }
            }
        }
    }

    @Test
    public void retryableFailuresAreRetried() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server()) {
            // Two retries: a TRANSIENT with COMPLETED_NO is sent 3 times in all.
            client = Fixture.orb("com.ibm.CORBA.RequestRetriesCount", "2", "com.ibm.CORBA.RequestRetriesDelay", "1");
            Fixture.Stub stub = Fixture.stub(client, server.ior);
            AtomicInteger calls = server.servant.calls;
            try {
                stub.raise(Fixture.TRANSIENT_0, CompletionStatus.COMPLETED_NO);
                fail();
            } catch (TRANSIENT e) {
                // getAndSet(0) resets the count for the next case.
                assertEquals(3, calls.getAndSet(0));
            }
            try {
                stub.raise(Fixture.TRANSIENT_0, CompletionStatus.COMPLETED_MAYBE);
                fail();
            } catch (TRANSIENT e) {
                // COMPLETED_MAYBE is not retried, since the call may have run.
                assertEquals(1, calls.getAndSet(0));
            }
            try {
                stub.raise(Fixture.BAD_PARAM_7, CompletionStatus.COMPLETED_NO);
                fail();
            } catch (BAD_PARAM e) {
                // BAD_PARAM is not retried.
                assertEquals(1, calls.get());
            }
        }
        // The port is closed again before use, so nothing listens on it and the connect is
        // refused.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        try {
            Fixture.stub(client, Fixture.ior(client, port, new byte[] { 1 })).echo("x");
            fail();
        } catch (TRANSIENT e) {
            assertTrue(e.getMessage().startsWith("initial and forwarded IOR inaccessible"));
            assertTrue(e.getCause() instanceof ConnectException);
        }
    }

    /** MARSHAL minor 0 is remarshalled once for a partner that needs old repository ids, not for this ORB. */
    @Test
    public void marshalFromOldPartnerIsRemarshalledOnce() throws Exception
    {
        client = Fixture.orb();
        try (Fixture.Server server = new Fixture.Server()) {
            try {
                Fixture.stub(client, server.ior).raise(Fixture.MARSHAL_0, CompletionStatus.COMPLETED_NO);
                fail();
            } catch (MARSHAL e) {
                // Against this ORB, MARSHAL minor 0 reaches the servant only once.
                assertEquals(1, server.servant.calls.get());
            }
        }
        AtomicInteger requests = new AtomicInteger();
        try (ServerSocket old = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            threads.submit(() -> {
                try (Socket s = old.accept()) {
                    // Answers every request the same way, so a remarshalled request also gets
                    // MARSHAL.
                    while (true) {
                        RawGiop.Received request = RawGiop.read(s.getInputStream());
                        requests.incrementAndGet();
                        // partner version context: big-endian, extended 0, version 1.0
                        byte[] partner = { 0, 0, 0, 0, 0, 1, 0, 0 };
                        // Request id echoed, SYSTEM_EXCEPTION, one context with id 0x49424D12,
                        // then the exception: repository id, minor 0 and completion 1
                        // (COMPLETED_NO).
                        s.getOutputStream().write(new RawGiop.Writer().ulong(request.ulong())
                            .ulong(RawGiop.SYSTEM_EXCEPTION).ulong(1).ulong(0x49424D12).octets(partner).align(8)
                            .string("IDL:omg.org/CORBA/MARSHAL:1.0").ulong(0).ulong(1)
                            .message(2, RawGiop.REPLY, false));
                    }
                }
            });
            try {
                Fixture.stub(client, Fixture.ior(client, old.getLocalPort(), new byte[] { 1 })).echo("x");
                fail();
            } catch (MARSHAL e) {
                // The first request plus exactly one remarshal.
                assertEquals(2, requests.get());
            }
        }
    }
}
