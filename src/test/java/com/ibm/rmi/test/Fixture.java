package com.ibm.rmi.test;

import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Shared test fixture: ORBs made by ORB.init, a server ORB with one {@link Servant}, and the
 * {@link Stub} a client calls it with (as an application would write them).
 *
 * <pre>
 * try (Fixture.Server server = new Fixture.Server()) {
 *     Fixture.Stub stub = Fixture.stub(Fixture.orb(), server.ior);
 *     assertEquals("hi", stub.echo("hi"));
 * }
 * </pre>
 * Properties are given as name, value pairs, e.g. {@code orb("com.ibm.CORBA.RequestTimeout", "200")}.
 */
public final class Fixture
{
    /**
     * The repository id that both Servant and Stub report from _ids(), and that ior() writes into
     * every IOR it builds.
     */
    public static final String TYPE_ID = "IDL:test/Echo:1.0";
    /** Repository id of the user exception "fail" raises (body: the id, then a string). */
    public static final String FAILURE_ID = "IDL:test/Failure:1.0";
    /** Kinds of exception "raise" throws. */
    public static final int BAD_PARAM_7 = 0, TRANSIENT_0 = 1, JAVA = 2, MARSHAL_0 = 3;
    /** How long a test waits for an event before it fails. */
    public static final long WAIT_SECONDS = 10;

    private Fixture()
    {
    }

    /** A new ORB of this library with the given properties (name, value, name, value, ...). */
    public static ORB orb(String... props)
    {
        Properties p = new Properties();
        // The ORB class is set before the caller's pairs, so a pair with this name overrides it.
        p.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // props must come in pairs: an odd count throws ArrayIndexOutOfBoundsException on the last
        // name.
        for (int i = 0; i < props.length; i += 2) {
            p.setProperty(props[i], props[i + 1]);
        }
        // No command-line arguments, so only the properties configure the ORB.
        return ORB.init(new String[0], p);
    }

    /** A stub on client for the stringified IOR. */
    public static Stub stub(ORB client, String ior)
    {
        Stub stub = new Stub();
        // The stub takes the delegate of the object the client ORB made from the IOR, so its calls
        // go through that ORB. string_to_object must give an ObjectImpl, or the cast throws.
        stub._set_delegate(((ObjectImpl) client.string_to_object(ior))._get_delegate());
        return stub;
    }

    /** The stringified IOR of an object with this key at localhost:port. */
    public static String ior(ORB orb, int port, byte[] key)
    {
        // orb must be a com.ibm.rmi.iiop.ORB, or the cast throws. The type id is always TYPE_ID,
        // whatever the key.
        return new com.ibm.rmi.IOR((com.ibm.rmi.iiop.ORB) orb, TYPE_ID, "localhost", port, key, null).stringify();
    }

    /** The IIOP profile (host, port, object key) of a stringified IOR. */
    public static com.ibm.rmi.Profile profile(ORB orb, String ior)
    {
        return (com.ibm.rmi.Profile) new com.ibm.rmi.IOR((com.ibm.rmi.iiop.ORB) orb, ior).getProfile();
    }

    /** Waits (bounded) for one permit of s. */
    public static void await(Semaphore s) throws InterruptedException
    {
        // A timed tryAcquire makes a lost event fail the test after WAIT_SECONDS instead of
        // hanging it.
        if (!s.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS)) {
            throw new AssertionError("timed out waiting");
        }
    }

    /** Waits (bounded) until the condition holds, checking it every few milliseconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // nanoTime keeps the deadline independent of wall-clock changes.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The wait can overrun the deadline by up to one 5 ms sleep plus one check of the
            // condition.
            Thread.sleep(5);
        }
    }

    /** A server ORB with one connected servant; close() shuts the ORB down. */
    public static final class Server implements AutoCloseable
    {
        public final ORB orb;
        public final Servant servant;
        public final String ior;

        public Server(String... props)
        {
            this(new Servant(), props);
        }

        public Server(Servant servant, String... props)
        {
            // Each server has its own ORB, so its properties never reach a client ORB.
            this.orb = orb(props);
            this.servant = servant;
            // connect gives the servant its delegate. object_to_string needs that delegate, so
            // this order is required.
            orb.connect(servant);
            this.ior = orb.object_to_string(servant);
        }

        public void close()
        {
            // true waits for requests in progress. A servant inside block() holds this until
            // release is given or its own wait times out.
            orb.shutdown(true);
        }
    }

    /**
     * The servant. Operations: echo(string) returns it; add(long, long) returns the sum; ping()
     * oneway, releases {@link #pings}; fail(string) raises user exception FAILURE_ID carrying the
     * string; raise(long kind, long completion) throws BAD_PARAM minor 7, TRANSIENT minor 0,
     * IllegalStateException("boom") or MARSHAL minor 0; block() releases {@link #entered} and waits
     * for {@link #release}; mirror(long n, n times octet, double, long, string) returns the items.
     * Subclasses may serve more operations by overriding {@link #other}.
     */
    public static class Servant extends ObjectImpl implements InvokeHandler
    {
        /**
         * Counted for every request, including unknown operations and ones that throw.
         */
        public final AtomicInteger calls = new AtomicInteger();
        /**
         * Semaphores start with no permits: each release records one event that a test awaits.
         */
        public final Semaphore pings = new Semaphore(0);
        public final Semaphore entered = new Semaphore(0);
        /**
         * block() waits on this. If no test releases it, await throws AssertionError out of
         * _invoke after WAIT_SECONDS.
         */
        public final Semaphore release = new Semaphore(0);

        public String[] _ids()
        {
            return new String[] { TYPE_ID };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh)
        {
            // Counted before dispatch, so failing and unknown operations count too.
            calls.incrementAndGet();
            OutputStream out;
            switch (op) {
            case "echo":
                String s = in.read_string();
                out = rh.createReply();
                out.write_string(s);
                return out;
            case "add":
                // int addition wraps like a 32-bit IDL long, e.g. Integer.MAX_VALUE + 1 gives
                // Integer.MIN_VALUE.
                int sum = in.read_long() + in.read_long();
                out = rh.createReply();
                out.write_long(sum);
                return out;
            case "ping":
                pings.release();
                // Oneway: no reply is sent, so there is no stream to return.
                return null;
            case "fail":
                String why = in.read_string();
                // The exception body starts with the repository id, which the client reads to tell
                // the exception; the string follows it.
                out = rh.createExceptionReply();
                out.write_string(FAILURE_ID);
                out.write_string(why);
                return out;
            case "raise":
                int kind = in.read_long();
                // Both longs are read before kind is examined. A completion value outside 0..2
                // makes from_int throw (BAD_PARAM in the standard mapping).
                CompletionStatus cs = CompletionStatus.from_int(in.read_long());
                switch (kind) {
                case BAD_PARAM_7:
                    throw new BAD_PARAM("bad", 7, cs);
                case TRANSIENT_0:
                    throw new TRANSIENT(0, cs);
                case MARSHAL_0:
                    throw new MARSHAL(0, cs);
                default:
                    // Any other kind, JAVA included, ends here with a non-CORBA exception.
                    throw new IllegalStateException("boom");
                }
            case "block":
                // Released before the wait, so a test knows the call has reached the servant and
                // holds a server thread.
                entered.release();
                try {
                    await(release);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set; the empty reply is still sent.
                    Thread.currentThread().interrupt();
                }
                return rh.createReply();
            case "mirror":
                int n = in.read_long();
                // Four slots per item: octet, double, long, string. n = 0 replies with the count
                // alone; a negative n throws NegativeArraySizeException.
                Object[] items = new Object[4 * n];
                for (int i = 0; i < items.length; i += 4) {
                    // The slots hold Byte, Double, Integer and String in this order, which the
                    // casts below rely on.
                    items[i] = in.read_octet();
                    items[i + 1] = in.read_double();
                    items[i + 2] = in.read_long();
                    items[i + 3] = in.read_string();
                }
                out = rh.createReply();
                out.write_long(n);
                for (int i = 0; i < items.length; i += 4) {
                    out.write_octet((Byte) items[i]);
                    out.write_double((Double) items[i + 1]);
                    out.write_long((Integer) items[i + 2]);
                    out.write_string((String) items[i + 3]);
                }
                return out;
            default:
                // Unknown operations go to other(), which by default throws BAD_OPERATION naming
                // the op.
                return other(op, in, rh);
            }
        }

        /** Operations a test adds; BAD_OPERATION here. */
        protected OutputStream other(String op, InputStream in, ResponseHandler rh)
        {
            throw new BAD_OPERATION(op);
        }
    }

    /** The stub: {@link #call} is the generic invocation, the rest are the servant's operations. */
    public static class Stub extends ObjectImpl
    {
        public String[] _ids()
        {
            return new String[] { TYPE_ID };
        }

        /**
         * Invokes op with the arguments args writes (remarshalling when asked); the reply stream,
         * or null for a oneway call.
         */
        public InputStream call(String op, boolean responseExpected, Consumer<OutputStream> args)
            throws ApplicationException
        {
            // Loops until _invoke returns or throws anything but RemarshalException. Each retry
            // runs args again on a new request, so args must be repeatable.
            while (true) {
                try {
                    OutputStream out = _request(op, responseExpected);
                    args.accept(out);
                    return _invoke(out);
                } catch (RemarshalException again) {
                    // the ORB asks for the request to be written again
                }
            }
        }

        /** call() for operations without user exceptions. */
        public InputStream invoke(String op, Consumer<OutputStream> args)
        {
            try {
                return call(op, true, args);
            } catch (ApplicationException e) {
                // A user exception where none is expected fails the test and names its repository
                // id.
                throw new AssertionError("unexpected user exception " + e.getId());
            }
        }

        public String echo(String s)
        {
            return invoke("echo", out -> out.write_string(s)).read_string();
        }

        public int add(int a, int b)
        {
            return invoke("add", out -> {
                out.write_long(a);
                out.write_long(b);
            }).read_long();
        }

        public void ping() throws ApplicationException
        {
            // Oneway: no arguments are written and nothing is read back.
            call("ping", false, out -> { });
        }

        public void raise(int kind, CompletionStatus cs)
        {
            invoke("raise", out -> {
                out.write_long(kind);
                // value() is 0..2, which the servant maps back with from_int.
                out.write_long(cs.value());
            });
        }

        public void block()
        {
            // Returns only once the test releases the servant's release semaphore, or the
            // servant's wait times out.
            invoke("block", out -> { });
        }
    }
}
