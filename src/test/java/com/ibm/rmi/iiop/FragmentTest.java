package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.test.Fixture;
import com.ibm.rmi.test.RawGiop;
import com.ibm.rmi.util.buffer.HollowByteBuffer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Fragmented GIOP 1.2 messages and cancellation.
 */
public class FragmentTest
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
    }

    /** Arguments and a reply of many fragments, alignment crossing fragment ends, arrive whole. */
    @Test
    public void largeArgumentsAndReplyArriveWhole() throws Exception
    {
        // Requests go out in 128-byte fragments and replies in 256-byte ones; 200 items of at
        // least 22 bytes each give over 4400 bytes each way.
        try (Fixture.Server server = new Fixture.Server("com.ibm.CORBA.FragmentSize", "256")) {
            client = Fixture.orb("com.ibm.CORBA.FragmentSize", "128");
            int n = 200;
            InputStream in = Fixture.stub(client, server.ior).invoke("mirror", out -> {
                out.write_long(n);
                for (int i = 0; i < n; i++) {
                    out.write_octet((byte) i);
                    out.write_double(i + 0.5);
                    out.write_long(-i);
                    // String lengths from 4 to 16 characters shift every later field, so the
                    // padding before each double changes from item to item.
                    out.write_string("item" + "x".repeat(i % 13));
                }
            });
            assertEquals(n, in.read_long());
            for (int i = 0; i < n; i++) {
                assertEquals((byte) i, in.read_octet());
                assertEquals(i + 0.5, in.read_double(), 0);
                assertEquals(-i, in.read_long());
                assertEquals("item" + "x".repeat(i % 13), in.read_string());
            }
        }
    }

    /** Sends echo("ok") as request id on a raw socket and reads the reply's result. */
    private static String echo(Socket s, int id, byte[] key) throws Exception
    {
        // The false flag marks the request as whole, with no fragments to follow.
        s.getOutputStream().write(RawGiop.request(id, key, "echo").string("ok").message(2, RawGiop.REQUEST, false));
        RawGiop.Received reply = RawGiop.read(s.getInputStream());
        assertEquals(id, reply.ulong());
        // Reply status 0 is NO_EXCEPTION; under GIOP 1.2 the body is aligned to 8 after the
        // service contexts.
        assertEquals(0, reply.ulong());
        reply.skipContexts();
        reply.align(8);
        return reply.string();
    }

    /** A first fragment whose next never comes ends in NO_RESPONSE; the connection goes on serving. */
    @Test
    public void missingFragmentTimesOut() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server("com.ibm.CORBA.FragmentTimeout", "300")) {
            com.ibm.rmi.Profile p = Fixture.profile(server.orb, server.ior);
            try (Socket s = new Socket("localhost", p.getPort())) {
                // The ulong announces a 100-byte string of which one byte follows, and the true
                // flag says more fragments come, so the server waits until the 300 ms fragment
                // timeout.
                s.getOutputStream().write(RawGiop.request(1, p.getObjectKey(), "echo").ulong(100).octet('a')
                                              .message(2, RawGiop.REQUEST, true));
                RawGiop.Received reply = RawGiop.read(s.getInputStream());
                assertEquals(1, reply.ulong());
                assertEquals(RawGiop.SYSTEM_EXCEPTION, reply.ulong());
                reply.skipContexts();
                reply.align(8);
                assertEquals("IDL:omg.org/CORBA/NO_RESPONSE:1.0", reply.string());
                assertEquals(0x4942FB02, reply.ulong());
                // The same socket then still serves request id 2.
                assertEquals("ok", echo(s, 2, p.getObjectKey()));
            }
        }
    }

    /** A CancelRequest for a request still arriving drops it: no reply, no servant call. */
    @Test
    public void cancelRequestDropsArrivingRequest() throws Exception
    {
        try (Fixture.Server server = new Fixture.Server()) {
            com.ibm.rmi.Profile p = Fixture.profile(server.orb, server.ior);
            try (Socket s = new Socket("localhost", p.getPort())) {
                OutputStream out = s.getOutputStream();
                // Request id 1, response flags 3 and three reserved octets: only the start of a
                // GIOP 1.2 request header, flagged as followed by fragments.
                out.write(new RawGiop.Writer().ulong(1).octet(3).octet(0).octet(0).octet(0)
                              .message(2, RawGiop.REQUEST, true));
                out.write(new RawGiop.Writer().ulong(1).message(2, RawGiop.CANCEL, false));
                assertEquals("ok", echo(s, 2, p.getObjectKey()));
                // Only the echo reached the servant.
                assertEquals(1, server.servant.calls.get());
            }
        }
    }

    /**
     * cancelRequest() after the first fragment sends CancelRequest, and nothing once the request
     * was sent whole; cancelReply() after the first fragment sends the last fragment and throws.
     */
    @Test
    public void cancelRequestAndCancelReply() throws Exception
    {
        client = Fixture.orb("com.ibm.CORBA.FragmentSize", "128");
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Fixture.Stub stub = Fixture.stub(client, Fixture.ior(client, peer.getLocalPort(), new byte[] { 1 }));
            ClientRequestImpl first = (ClientRequestImpl) stub._request("echo", true);
            // the types of the messages that are not Fragments, "a" for the first request's id
            Future<String> seen = threads.submit(() -> {
                StringBuilder types = new StringBuilder();
                try (Socket s = peer.accept()) {
                    // Stops after two messages that end a request: the more-fragments bit (0x02)
                    // clear and not a CancelRequest.
                    for (int ends = 0; ends < 2; ) {
                        RawGiop.Received m = RawGiop.read(s.getInputStream());
                        boolean a = m.ulong() == first.getRequestId();
                        types.append(m.type == RawGiop.FRAGMENT ? "" : m.type + (a ? "a" : "b"));
                        ends += (m.flags & 2) == 0 && m.type != RawGiop.CANCEL ? 1 : 0;
                    }
                }
                return types.toString();
            });
            // 500 characters exceed the 128-byte fragment size, so the first fragment has gone out
            // when cancelRequest runs.
            first.write_string("x".repeat(500));
            first.cancelRequest();
            ClientRequestImpl second = (ClientRequestImpl) stub._request("ping", false);
            second.write_string("y".repeat(500));
            stub._invoke(second);
            // Already sent whole, so this cancel adds nothing on the wire.
            second.cancelRequest();
            // This ping is the second message that ends a request, which stops the reader.
            stub.call("ping", false, o -> { });
            // Request then CancelRequest for the first ("0a2a"), the second request sent whole
            // ("0b"), then the ping ("0b").
            assertEquals("0a2a0b0b", seen.get());
        }

        Semaphore cancelled = new Semaphore(0);
        try (Fixture.Server server = new Fixture.Server(new Fixture.Servant() {
            protected org.omg.CORBA.portable.OutputStream other(String op, InputStream in, ResponseHandler rh)
            {
                IIOPOutputStream reply = (IIOPOutputStream) rh.createReply();
                reply.write_string("z".repeat(2000));
                try {
                    // Rethrown so no reply is returned; the client reads a cut-off reply and gets
                    // MARSHAL.
                    reply.cancelReply();
                } catch (CancelRequestException e) {
                    cancelled.release();
                    throw e;
                }
                return reply;
            }
        })) {
            Fixture.Stub stub = Fixture.stub(client, server.ior);
            try {
                stub.invoke("cancel", o -> { }).read_string();
                fail();
            } catch (MARSHAL e) {
                Fixture.await(cancelled);
            }
            // The connection still serves calls after the cancelled reply.
            assertEquals("ok", stub.echo("ok"));
        }
    }

    /** A failed fragment write surfaces from the write; what is written later is dropped. */
    @Test
    public void failedFragmentWriteDropsLaterWrites() throws Exception
    {
        client = Fixture.orb("com.ibm.CORBA.FragmentSize", "128");
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Fixture.Stub stub = Fixture.stub(client, Fixture.ior(client, peer.getLocalPort(), new byte[] { 1 }));
            ClientRequestImpl request = (ClientRequestImpl) stub._request("echo", true);
            // Accepting and closing at once brings the client's connection down before any
            // fragment is written.
            peer.accept().close();
            Fixture.waitFor(request.getConnection()::isClosed);
            try {
                // 500 characters overflow a 128-byte fragment, so this write tries to send one and
                // fails.
                request.write_string("x".repeat(500));
                fail();
            } catch (COMM_FAILURE e) {
                assertEquals(0x4942F310, e.minor);
            }
            // Later writes are dropped without throwing, the buffer having been replaced.
            request.write_string("x".repeat(500));
            assertSame(HollowByteBuffer.INSTANCE, request.byteBuf);
        }
    }
}
