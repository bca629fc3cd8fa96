package com.ibm.rmi.pi;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.test.Fixture;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Portable interceptors registered by ORB initializers, PICurrent with a WLM plug-in, and
 * the PMI plug-in, over loopback between ORBs made by ORB.init.
 */
public class InterceptorTest
{
    /**
     * The ORB.init property prefix for ORB initializers: the class name is appended and the value
     * is empty.
     */
    private static final String INIT = "org.omg.PortableInterceptor.ORBInitializerClass.";

    private ORB client;
    private Fixture.Server server;
    private Fixture.Server other;

    /** Client interceptor: records each point; throws what the test sets. */
    public static class Recorder extends LocalObject implements ORBInitializer, ClientRequestInterceptor
    {
        /**
         * These fields are static because the ORB creates the interceptor itself. reset clears
         * them before each test.
         */
        static final List<String> events = new CopyOnWriteArrayList<>();
        static volatile SystemException onReply;
        /** Thrown by receive_exception for BAD_PARAM. */
        static volatile SystemException onBadParam;
        /** Forward target of receive_exception for OBJECT_NOT_EXIST. */
        static volatile org.omg.CORBA.Object forward;
        /** Forward target of the next send_request. */
        static volatile org.omg.CORBA.Object sendForward;
        /**
         * Request id of the last send_request. record marks events for any other id, such as a
         * forwarded retry.
         */
        private int sent;

        public void pre_init(ORBInitInfo info)
        {
            try {
                info.add_client_request_interceptor(this);
            } catch (DuplicateName e) {
                throw new AssertionError(e);
            }
        }

        public void post_init(ORBInitInfo info) { }
        public String name() { return "recorder"; }
        public void destroy() { }
        public void send_poll(ClientRequestInfo ri) { }

        public void send_request(ClientRequestInfo ri) throws ForwardRequest
        {
            sent = ri.request_id();
            events.add("send_request " + ri.operation());
            // Read and cleared, so a send-side forward applies to one request only.
            org.omg.CORBA.Object to = sendForward;
            sendForward = null;
            if (to != null) {
                throw new ForwardRequest(to);
            }
        }

        public void receive_reply(ClientRequestInfo ri)
        {
            record("receive_reply", ri, "");
            if (onReply != null) {
                throw onReply;
            }
        }

        public void receive_exception(ClientRequestInfo ri) throws ForwardRequest
        {
            String id = ri.received_exception_id();
            // A BAD_PARAM body holds its repository id, then its minor code as a ulong, and the
            // event shows both.
            if (id.contains("BAD_PARAM")) {
                org.omg.CORBA.portable.InputStream in = ri.received_exception().create_input_stream();
                id = in.read_string() + " " + in.read_ulong();
            }
            record("receive_exception", ri, " " + id);
            if (forward != null && id.contains("OBJECT_NOT_EXIST")) {
                throw new ForwardRequest(forward);
            }
            if (onBadParam != null && id.contains("BAD_PARAM")) {
                throw onBadParam;
            }
        }

        public void receive_other(ClientRequestInfo ri)
        {
            record("receive_other", ri, "");
        }

        private void record(String point, ClientRequestInfo ri, String extra)
        {
            // reply_status values as asserted: 0 successful, 1 system exception, 2 user exception,
            // 3 location forward.
            events.add(point + " " + ri.operation() + " " + ri.reply_status() + extra
                       + (ri.request_id() == sent ? "" : " (other request id)"));
        }
    }

    /** Server interceptor: rejects or forwards in receive_request when the test says so. */
    public static class Guard extends LocalObject implements ORBInitializer, ServerRequestInterceptor
    {
        static volatile SystemException reject;
        static volatile org.omg.CORBA.Object forward;

        public void pre_init(ORBInitInfo info)
        {
            try {
                info.add_server_request_interceptor(this);
            } catch (DuplicateName e) {
                throw new AssertionError(e);
            }
        }

        public void post_init(ORBInitInfo info) { }
        public String name() { return "guard"; }
        public void destroy() { }
        public void receive_request_service_contexts(ServerRequestInfo ri) { }
        public void send_reply(ServerRequestInfo ri) { }
        public void send_exception(ServerRequestInfo ri) { }
        public void send_other(ServerRequestInfo ri) { }

        public void receive_request(ServerRequestInfo ri) throws ForwardRequest
        {
            if (reject != null) {
                throw reject;
            }
            if (forward != null) {
                throw new ForwardRequest(forward);
            }
        }
    }

    /** WLM plug-in: the next target and the failover target are set by the test. */
    public static class Wlm implements WLMPlugin
    {
        static volatile IOR next;
        static volatile IOR failover;
        static final List<IOR> currents = new CopyOnWriteArrayList<>();
        static final List<SystemException> failures = new CopyOnWriteArrayList<>();
        static final AtomicInteger postInvokes = new AtomicInteger();

        public boolean initialize(ClientDelegate delegate, IOR ior) { return true; }
        public void postInvoke(ClientDelegate delegate, IOR ior) { postInvokes.incrementAndGet(); }

        public IOR handleRemoteException(ClientDelegate delegate, IOR target, SystemException ex)
        {
            failures.add(ex);
            // The failover target is used once and then cleared.
            IOR to = failover;
            failover = null;
            return to;
        }

        public IOR getNextTarget(ClientDelegate delegate, IOR current)
        {
            currents.add(current);
            // Returning current keeps the target unchanged.
            return next != null ? next : current;
        }
    }

    /** PMI plug-in counting its calls. */
    public static class Pmi implements PMIPlugin
    {
        static final AtomicInteger newRequests = new AtomicInteger();
        static final AtomicInteger marshalled = new AtomicInteger();
        /**
         * One permit per completed request, so the test can wait for each completion.
         */
        static final Semaphore completed = new Semaphore(0);

        public void newRequest() { newRequests.incrementAndGet(); }
        public void requestCompleted() { completed.release(); }
        public void postRequestMarshalling(long elapsed) { marshalled.incrementAndGet(); }
    }

    @Before
    public void reset()
    {
        Recorder.events.clear();
        // The static state would otherwise carry over between tests in the same JVM.
        Recorder.onReply = Recorder.onBadParam = Guard.reject = null;
        Recorder.forward = Recorder.sendForward = Guard.forward = null;
        Wlm.next = Wlm.failover = null;
        Wlm.currents.clear();
        Wlm.failures.clear();
        Wlm.postInvokes.set(0);
        Pmi.newRequests.set(0);
        Pmi.marshalled.set(0);
        // Leftover permits would let the awaits in pmiCountsRequests pass early.
        Pmi.completed.drainPermits();
    }

    @After
    public void shutdown()
    {
        for (Fixture.Server s : new Fixture.Server[] { server, other }) {
            if (s != null) {
                s.close();
            }
        }
        client.shutdown(true);
    }

    @Test
    public void clientInterceptorSeesEveryOutcome() throws Exception
    {
        server = new Fixture.Server();
        client = Fixture.orb(INIT + Recorder.class.getName(), "");
        Fixture.Stub stub = Fixture.stub(client, server.ior);
        stub.echo("a");
        try {
            stub.raise(Fixture.BAD_PARAM_7, CompletionStatus.COMPLETED_NO);
            fail();
        } catch (BAD_PARAM expected) {
        }
        try {
            stub.call("fail", true, out -> out.write_string("why"));
            fail();
        } catch (ApplicationException expected) {
        }
        stub.ping();
        // Each outcome reaches the matching interception point with its reply status.
        assertEquals(Arrays.asList("send_request echo", "receive_reply echo 0",
                                   "send_request raise", "receive_exception raise 1 IDL:omg.org/CORBA/BAD_PARAM:1.0 7",
                                   "send_request fail", "receive_exception fail 2 " + Fixture.FAILURE_ID,
                                   "send_request ping", "receive_other ping 0"), Recorder.events);
    }

    @Test
    public void clientInterceptorChangesTheOutcome()
    {
        server = new Fixture.Server();
        other = new Fixture.Server();
        client = Fixture.orb(INIT + Recorder.class.getName(), "");
        Fixture.Stub stub = Fixture.stub(client, server.ior);
        // An exception thrown from receive_reply replaces the echo result.
        Recorder.onReply = new NO_PERMISSION(1, CompletionStatus.COMPLETED_NO);
        try {
            stub.echo("a");
            fail();
        } catch (NO_PERMISSION e) {
            assertEquals(1, e.minor);
        }
        Recorder.onReply = null;
        // The raised exception replaces BAD_PARAM but keeps its COMPLETED_MAYBE status, as
        // asserted below.
        Recorder.onBadParam = new NO_PERMISSION(2, CompletionStatus.COMPLETED_NO);
        try {
            stub.raise(Fixture.BAD_PARAM_7, CompletionStatus.COMPLETED_MAYBE);
            fail();
        } catch (NO_PERMISSION e) {
            assertEquals(2, e.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
        }
        // Disconnecting the servant makes the server answer OBJECT_NOT_EXIST, which Recorder
        // forwards to other.
        server.orb.disconnect(server.servant);
        Recorder.forward = client.string_to_object(other.ior);
        assertEquals("b", stub.echo("b"));
        assertEquals(1, other.servant.calls.get());
        // A forward from send_request sends the request to other and is recorded as receive_other
        // with status 3.
        Recorder.sendForward = Recorder.forward;
        assertEquals("c", stub.echo("c"));
        assertEquals(2, other.servant.calls.get());
        assertTrue(Recorder.events.contains("receive_other echo 3"));
    }

    @Test
    public void serverInterceptorRejectsOrForwards()
    {
        // Guard is registered on the server's ORB only; the client has no interceptors.
        server = new Fixture.Server(INIT + Guard.class.getName(), "");
        other = new Fixture.Server();
        client = Fixture.orb();
        Fixture.Stub stub = Fixture.stub(client, server.ior);
        Guard.reject = new NO_PERMISSION(3, CompletionStatus.COMPLETED_NO);
        try {
            stub.echo("a");
            fail();
        } catch (NO_PERMISSION e) {
            assertEquals(3, e.minor);
        }
        Guard.reject = null;
        Guard.forward = server.orb.string_to_object(other.ior);
        assertEquals("b", stub.echo("b"));
        // The forward is raised in receive_request, so the first server's servant never runs.
        assertEquals(0, server.servant.calls.get());
        assertEquals(1, other.servant.calls.get());
    }

    @Test
    public void wlmChoosesTargetsAndFailsOver() throws Exception
    {
        server = new Fixture.Server();
        other = new Fixture.Server();
        // The request timeout is needed for the blocking call at the end.
        client = Fixture.orb("com.ibm.CORBA.WLMPlugin", Wlm.class.getName(), "com.ibm.CORBA.RequestTimeout", "400");
        com.ibm.rmi.corba.ORB orb = (com.ibm.rmi.corba.ORB) client;
        Fixture.Stub stub = Fixture.stub(client, server.ior);
        IOR first = orb.objectToIOR(stub);
        IOR second = orb.objectToIOR(client.string_to_object(other.ior));
        int freePort;
        // The port is bound and released at once, so nothing should be listening on it.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            freePort = s.getLocalPort();
        }
        IOR dead = new com.ibm.rmi.IOR((com.ibm.rmi.iiop.ORB) client, Fixture.TYPE_ID, "localhost", freePort,
                                       new byte[] { 1 }, null);

        Wlm.next = second;
        assertEquals("a", stub.echo("a"));
        Wlm.next = null;
        // With next null the WLM keeps the current target, which PICurrent held as other from the
        // first call.
        assertEquals("b", stub.echo("b"));
        // the second request was offered the target PICurrent kept from the first
        assertTrue(Wlm.currents.get(1).isEquivalent(second));
        assertEquals(2, other.servant.calls.get());

        // The dead target fails, and handleRemoteException redirects the call once to the first
        // server.
        Wlm.next = dead;
        Wlm.failover = first;
        assertEquals("c", stub.echo("c"));
        assertEquals(1, Wlm.failures.size());
        assertEquals(1, server.servant.calls.get());
        assertEquals(3, Wlm.postInvokes.get());

        // next is still dead and failover was cleared, so this call ends in TRANSIENT.
        try {
            stub.echo("d");
            fail();
        } catch (TRANSIENT expected) {
        }
        // a call that times out fails over once
        Wlm.next = first;
        Wlm.failover = second;
        // other's permit is granted before the call, so the block that fails over there returns at
        // once.
        other.servant.release.release();
        stub.block();
        // Releases the first server's servant, still blocked by the timed-out attempt.
        server.servant.release.release();
        assertEquals(4, Wlm.failures.size());
    }

    @Test
    public void pmiCountsRequests() throws Exception
    {
        server = new Fixture.Server("com.ibm.CORBA.PMIPlugin", Pmi.class.getName());
        // The counters are static, so plug-ins in both ORBs add to the same ones.
        client = Fixture.orb("com.ibm.CORBA.PMIPlugin", Pmi.class.getName());
        Fixture.Stub stub = Fixture.stub(client, server.ior);
        stub.echo("a");
        stub.add(1, 2);
        // One permit for each of the two calls.
        Fixture.await(Pmi.completed);
        Fixture.await(Pmi.completed);
        assertEquals(2, Pmi.newRequests.get());
        assertEquals(2, Pmi.marshalled.get());
    }
}
