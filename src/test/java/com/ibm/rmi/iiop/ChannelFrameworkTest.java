package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.orb.ORBClientCallLink;
import com.ibm.rmi.test.Fixture;

import java.net.Socket;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/**
 * Calls through the channel framework's stand-in.
 */
public class ChannelFrameworkTest
{
    private static final String CFW = "com.ibm.CORBA.UseChannelFramework", FRAGMENTS = "com.ibm.CORBA.FragmentSize";
    /**
     * Passed as the char code set in connectionInfoComesFromTheContextOrTheProfile and read back
     * in decimal by info(), so that expected string is built from this constant.
     */
    private static final int UTF_8 = 0x05010001;
    private org.omg.CORBA.ORB client;
    /**
     * Released by the completion callback of the asynchronous exception reply;
     * asyncExceptionResponseGoesThroughTheChannel waits on it.
     */
    private final Semaphore written = new Semaphore(0);
    /** "async": a NO_PERMISSION reply written asynchronously; others: the (octet, double) pairs sent. */
    private final Fixture.Servant servant = new Fixture.Servant() {
        protected OutputStream other(String op, InputStream in, ResponseHandler rh)
        {
            ServerRequestImpl request = (ServerRequestImpl) in;
            if (op.equals("async")) {
                try {
                    // The callback releases written once the write has completed.
                    request.createSystemExceptionResponse(new NO_PERMISSION(5, CompletionStatus.COMPLETED_NO))
                        .writeAsyncExceptionResponse(request.getConnection().getGiopConnCtx(),
                                                     vc -> written.release(), false, 0);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                throw new CancelRequestException(); // the reply has gone
            }
            // Under GIOP 1.1 the extra 4-byte context (id 99) makes the reply header 12 + 4 + (4 +
            // 4 + 4) + 4 + 4 = 36 bytes, so the body starts 4 bytes off an 8-byte boundary and
            // each double needs padding.
            OutputStream out = new ServerResponseImpl(request, new ReplyMessage(
                new ServiceContext[] { new ServiceContext(99, new byte[4]) }, request.getRequestId(),
                ReplyMessage.NO_EXCEPTION, (byte) 1, request.getGIOPMinor()), null, true);
            // The count is copied first and each pair is read and written in the same order, so
            // misplaced padding on either side changes the echoed values.
            int n = in.read_long();
            out.write_long(n);
            for (int i = 0; i < n; i++) {
                out.write_octet(in.read_octet());
                out.write_double(in.read_double());
            }
            return out;
        }
    };

    @After
    public void tearDown()
    {
        client.shutdown(true);
    }

    /** With the setting on a lost peer does not end a call: calls time out. */
    private org.omg.CORBA.ORB cfwClient(String name, String value)
    {
        // name and value come after the defaults; busyWhileInFlightAndFinishedOnTimeout passes
        // RequestTimeout through them for a one-second timeout.
        return client = Fixture.orb(CFW, "true", "com.ibm.CORBA.RequestTimeout", "10000", name, value);
    }

    private Connection connection(String ior)
    {
        return ((ORB) client).getClientGIOP().getConnection(new com.ibm.rmi.IOR((ORB) client, ior));
    }

    private static void reflect(Fixture.Stub stub, int n)
    {
        // Each octet is followed by a double, so once aligned a pair takes 16 bytes: 1, 7 of
        // padding, 8.
        InputStream in = stub.invoke("reflect8", out -> {
            out.write_long(n);
            for (int i = 0; i < n; i++) {
                out.write_octet((byte) i);
                out.write_double(i);
            }
        });
        assertEquals(n, in.read_long());
        for (int i = 0; i < n; i++) {
            // One string per pair shows octet and double together on failure; the double i prints
            // as "i.0".
            assertEquals(i + " " + i + ".0", in.read_octet() + " " + in.read_double());
        }
    }

    /** GIOP 1.1: bodies keep their alignment after headers of 100 ("reflect8") and 36 or 52 bytes. */
    @Test
    public void callOnewayAndSystemExceptionReply() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server(servant, CFW, "true")) {
            // Capping the minor at 1 keeps GIOP 1.1 framing, where alignment counts from the start
            // of the message.
            cfwClient("com.ibm.CORBA.MaxGIOPMinor", "1");
            Fixture.Stub stub = Fixture.stub(client, server.ior);
            reflect(stub, 1);
            stub.ping();
            // A oneway gets no reply, so its arrival is awaited on the servant, and the connection
            // is left to go idle before the next call.
            Fixture.await(servant.pings);
            Fixture.waitFor(() -> !connection(server.ior).isBusy());
            assertEquals(7, assertThrows(BAD_PARAM.class,
                                         () -> stub.raise(Fixture.BAD_PARAM_7, CompletionStatus.COMPLETED_NO)).minor);
        }
    }

    /** To a server with the setting on, then off; alignment crosses fragment ends. */
    @Test
    public void fragmentedRequestAndReplyArriveWhole() throws Exception
    {
        // 50 pairs make 800 bytes of 16-byte pairs, so with 64-byte fragments the request and the
        // reply each span many fragments.
        cfwClient(FRAGMENTS, "64");
        for (String serverCfw : new String[] { "true", "false" }) {
            try (Fixture.Server server = new Fixture.Server(servant, CFW, serverCfw, FRAGMENTS, "64")) {
                reflect(Fixture.stub(client, server.ior), 50);
            }
        }
    }

    @Test
    public void busyWhileInFlightAndFinishedOnTimeout() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server(CFW, "true")) {
            cfwClient("com.ibm.CORBA.RequestTimeout", "1000");
            // block does not return until the servant is released, so it runs on another thread.
            Future<?> call = ForkJoinPool.commonPool().submit(Fixture.stub(client, server.ior)::block);
            Fixture.await(server.servant.entered);
            assertTrue(connection(server.ior).isBusy());
            // The 1000 ms RequestTimeout must end the call with NO_RESPONSE before WAIT_SECONDS
            // run out, and the connection then counts as idle though the servant is still blocked.
            assertTrue(assertThrows(ExecutionException.class, () -> call.get(Fixture.WAIT_SECONDS, TimeUnit.SECONDS))
                .getCause() instanceof NO_RESPONSE);
            assertFalse(connection(server.ior).isBusy());
            server.servant.release.release();
        }
    }

    /** GIOP 1.1: of two calls in flight a reply ends its own, and hands on its contexts. */
    @Test
    public void replyEndsItsCallAndHandsOnContexts() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server(CFW, "true", "com.ibm.CORBA.CodeBaseSupported", "true")) {
            Fixture.Stub stub = Fixture.stub(cfwClient("com.ibm.CORBA.MaxGIOPMinor", "1"), server.ior);
            ForkJoinPool.commonPool().submit(stub::block);
            Fixture.await(server.servant.entered);
            stub.echo("");
            // Releasing the servant lets the blocked call's reply arrive; the connection going
            // idle shows both calls ended.
            server.servant.release.release();
            Connection c = connection(server.ior);
            Fixture.waitFor(() -> !c.isBusy());
            ORB s = (ORB) server.orb;
            // Field 1 of info() is major.minor.extended as learned from the server.
            assertEquals("2.0.7", info(c).split(" ")[1]);
            assertTrue(c.getCodeBaseRef().isEquivalent(s.objectToIOR(s.getCodeBaseServant(c))));
        }
    }

    private static String info(Connection c)
    {
        // Format "codeset major.minor.extended streamformat", for example "65537 7.2.4 0".
        return c.getCharCodeSet() + " " + c.getPartnerMajor() + "." + c.getPartnerMinor() + "."
            + c.getPartnerExtended() + " " + c.getStreamFormatVersion();
    }

    @Test
    public void connectionInfoComesFromTheContextOrTheProfile() throws Exception
    {
        ORB orb = (ORB) cfwClient(CFW, "true");
        try (Fixture.Server server = new Fixture.Server(CFW, "true");
             Socket s = new Socket("localhost", Fixture.profile(client, server.ior).getPort())) {
            // The upstream connection carries all four values; a connection given a call link over
            // this channel must take them from there.
            Connection upstream = new Connection(orb, null, false);
            upstream.setCodeSets(UTF_8, 0x00010109);
            upstream.setPartnerVersion((short) 5, (short) 3, (short) 1);
            upstream.setStreamFormatVersion((byte) 2);
            com.ibm.rmi.IOR codeBase = new com.ibm.rmi.IOR(orb, server.ior);
            upstream.setCodeBaseRef(codeBase);
            GIOPConnection channel = new GIOPConnection(s, upstream);

            Connection conn = new Connection(orb, null, false);
            conn.setContext(new ORBClientCallLink(channel), new SocketConnection(s), channel);
            assertEquals(UTF_8 + " 5.3.1 2", info(conn));
            assertSame(codeBase, conn.getCodeBaseRef());

            conn = new Connection(orb, null, false);
            // Without a call link the values come from the profile: 7 << 16 | 2 = 458754 reads
            // back as 7.2, the extended part is 4 and the stream format stays 0.
            conn.setContext(new SocketConnection(s), channel, new GIOPConnectionProfile() {
                public int getPartnerVersion() { return 7 << 16 | 2; }
                public short getPartnerExtended() { return 4; }
                public CodeSetComponentInfo getCodeSetComponentInfo() { return orb.getCodeSetComponentInfo(); }
            });
            assertEquals("65537 7.2.4 0", info(conn)); // ISO-8859-1
        }
    }

    @Test
    public void asyncExceptionResponseGoesThroughTheChannel() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server(servant, CFW, "true")) {
            Fixture.Stub stub = Fixture.stub(cfwClient(CFW, "true"), server.ior);
            // The servant writes NO_PERMISSION minor 5 asynchronously instead of a normal reply;
            // the client must still see minor 5.
            assertEquals(5, assertThrows(NO_PERMISSION.class, () -> stub.invoke("async", out -> { })).minor);
            Fixture.await(written);
        }
    }
}
