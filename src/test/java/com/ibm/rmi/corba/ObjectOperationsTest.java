package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.test.Fixture;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA_2_3.portable.ObjectImpl;

/**
 * The operations every reference has, and dynamic invocation, between two ORBs.
 */
public class ObjectOperationsTest
{
    /**
     * Each test gets its own client ORB; it is shut down after the test.
     */
    private final ORB client = Fixture.orb();
    private Fixture.Server server;

    @After
    public void shutdown()
    {
        client.shutdown(true);
        // server is null when a test has already closed it.
        if (server != null) {
            server.close();
        }
    }

    /** Serves _interface (a reference to another object) and inout(long, inout string, out long). */
    static class Richer extends Fixture.Servant
    {
        org.omg.CORBA.Object iface;

        public String[] _ids()
        {
            // The derived type id comes before the fixture's type id; the _is_a test relies on
            // both.
            return new String[] { "IDL:test/Derived:1.0", Fixture.TYPE_ID };
        }

        protected OutputStream other(String op, InputStream in, ResponseHandler rh)
        {
            OutputStream out = rh.createReply();
            if (op.equals("_interface")) {
                out.write_Object(iface);
            } else if (op.equals("inout")) {
                int x = in.read_long();
                String s = in.read_string();
                // The reply is return value 2x, the inout string with "!" appended, and out x + 1.
                // For 20 and "in" that is 40, "in!" and 21.
                out.write_long(2 * x);
                out.write_string(s + "!");
                out.write_long(x + 1);
            } else {
                // Other operations are served by the fixture servant.
                return super.other(op, in, rh);
            }
            return out;
        }
    }

    @Test
    public void isAAsksTheServerOnceForOtherIds()
    {
        server = new Fixture.Server(new Richer());
        Fixture.Stub stub = Fixture.stub(client, server.ior);
        assertTrue(stub._is_a("IDL:omg.org/CORBA/Object:1.0"));
        assertFalse(stub._is_a("IDL:test/Other:1.0"));
        server.close();
        server = null;
        // no server now: the IOR's type id, the stub's ids and the answers above need no call
        assertTrue(stub._is_a("IDL:test/Derived:1.0"));
        assertTrue(stub._is_a(Fixture.TYPE_ID));
        assertTrue(stub._is_a("IDL:omg.org/CORBA/Object:1.0"));
        assertFalse(stub._is_a("IDL:test/Other:1.0"));
    }

    @Test
    public void nonExistentOnceDisconnected()
    {
        server = new Fixture.Server();
        Fixture.Stub stub = Fixture.stub(client, server.ior);
        assertFalse(stub._non_existent());
        // Disconnecting the servant on the server ORB makes _non_existent true without closing the
        // server.
        server.orb.disconnect(server.servant);
        assertTrue(stub._non_existent());
    }

    @Test
    public void interfaceDefComesFromTheServant()
    {
        Richer richer = new Richer();
        server = new Fixture.Server(richer);
        Fixture.Servant other = new Fixture.Servant();
        server.orb.connect(other);
        // _interface on richer now answers with a reference to other.
        richer.iface = other;
        org.omg.CORBA.Object iface = Fixture.stub(client, server.ior)._get_interface_def();
        // This compares against the client's own reference to other.
        assertTrue(iface._is_equivalent(client.string_to_object(server.orb.object_to_string(other))));
        try {
            // other is a plain Fixture.Servant, so the same call on it must raise BAD_OPERATION.
            iface._get_interface_def();
            fail();
        } catch (BAD_OPERATION expected) {
        }
    }

    @Test
    public void referenceOperations()
    {
        // The codebase is set only while the server and its first reference are made. second is
        // connected after it is cleared, so its reference must carry no codebase.
        System.setProperty("java.rmi.server.codebase", "http://example.invalid/classes/");
        try {
            server = new Fixture.Server();
        } finally {
            System.clearProperty("java.rmi.server.codebase");
        }
        Fixture.Servant second = new Fixture.Servant();
        server.orb.connect(second);
        ObjectImpl one = (ObjectImpl) client.string_to_object(server.ior);
        ObjectImpl same = (ObjectImpl) client.string_to_object(server.ior);
        ObjectImpl another = (ObjectImpl) client.string_to_object(server.orb.object_to_string(second));

        assertTrue(one._is_equivalent(same));
        assertFalse(one._is_equivalent(another));
        assertFalse(one._is_equivalent(null));
        int h = one._hash(10);
        // _hash(10) must lie in 0..10 and be equal for references to the same object.
        assertTrue(h >= 0 && h <= 10);
        assertEquals(h, same._hash(10));
        assertEquals("http://example.invalid/classes/", one._get_codebase());
        assertNull(another._get_codebase());
        assertFalse(one._is_local());
        // _duplicate returns the same object, and the reference stays usable after _release, as
        // the _orb call below shows.
        assertSame(one, one._duplicate());
        one._release();
        assertSame(client, one._orb());
        assertTrue(one.toString().endsWith(client.object_to_string(one)));
        assertNotEquals(one.toString(), another.toString());
    }

    @Test
    public void dynamicInvocation() throws Exception
    {
        server = new Fixture.Server(new Richer());
        Fixture.Stub stub = Fixture.stub(client, server.ior);

        NVList args = client.create_list(0);
        args.add(ARG_IN.value).value().insert_long(20);
        args.add(ARG_INOUT.value).value().insert_string("in");
        // The out argument gets only its type; the reply fills in the value.
        args.add(ARG_OUT.value).value().type(client.get_primitive_tc(TCKind.tk_long));
        Request r = stub._create_request(null, "inout", args,
            client.create_named_value("", client.create_any(), ARG_OUT.value));
        r.set_return_type(client.get_primitive_tc(TCKind.tk_long));
        r.invoke();
        assertEquals(40, r.return_value().extract_long());
        assertEquals("in!", args.item(1).value().extract_string());
        assertEquals(21, args.item(2).value().extract_long());

        stub._request("ping").send_oneway();
        // A oneway send has no reply to wait for, so the test waits until the servant has seen the
        // ping.
        Fixture.await(server.servant.pings);

        Request deferred = stub._request("echo");
        deferred.add_in_arg().insert_string("later");
        deferred.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        deferred.send_deferred();
        // get_response blocks until the reply arrives, so poll_response must then be true.
        deferred.get_response();
        assertTrue(deferred.poll_response());
        assertEquals("later", deferred.return_value().extract_string());

        ExceptionList exceptions = client.create_exception_list();
        // The exception's TypeCode is declared for the request. The failure arrives as
        // UnknownUserException, whose Any holds the repository id followed by the why member.
        exceptions.add(client.create_exception_tc(Fixture.FAILURE_ID, "Failure", new StructMember[] {
            new StructMember("why", client.get_primitive_tc(TCKind.tk_string), null) }));
        NVList failArgs = client.create_list(0);
        failArgs.add(ARG_IN.value).value().insert_string("no");
        Request fail = stub._create_request(null, "fail", failArgs,
            client.create_named_value("", client.create_any(), ARG_OUT.value), exceptions, null);
        fail.invoke();
        UnknownUserException e = (UnknownUserException) fail.env().exception();
        InputStream in = e.except.create_input_stream();
        assertEquals(Fixture.FAILURE_ID, in.read_string());
        assertEquals("no", in.read_string());
    }
}
