package com.ibm.rmi.iiop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.test.Fixture;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * References as strings, the service contexts a connection sends, the code base
 * exchange, and a message stream read back.
 */
public class ServiceContextTest
{
    /**
     * The first three are OMG service context ids: code sets, code base (sending context runtime)
     * and stream format. PARTNER is the id this ORB uses for its partner version context.
     */
    private static final int CODE_SETS = 1, CODE_BASE = 6, STREAM_FORMAT = 17, PARTNER = 0x49424D12;

    /**
     * With code base support on, connections offer the code base context tested below.
     */
    private final ORB orb = (ORB) Fixture.orb("com.ibm.CORBA.CodeBaseSupported", "true");
    /**
     * This reference is only marshalled, compared and written to streams here.
     */
    private final IOR ior = new IOR(orb, Fixture.ior(orb, 4711, new byte[] {1, 2, 3}));

    @After
    public void shutdown()
    {
        orb.shutdown(true);
    }

    @Test
    public void referenceSurvivesString()
    {
        // The round trip through a string keeps type id, host, port, key, code set component and
        // the partner-extended flag.
        String s = ior.stringify();
        ObjectImpl ref = (ObjectImpl) orb.string_to_object(s);
        ClientDelegate delegate = (ClientDelegate) ref._get_delegate();
        IOR back = (IOR) delegate.marshal();
        Profile profile = back.getProfile();
        assertEquals(Fixture.TYPE_ID, back.getTypeId());
        assertEquals("localhost", profile.getHost());
        assertEquals(4711, profile.getPort());
        assertArrayEquals(new byte[] {1, 2, 3}, profile.getObjectKey());
        assertNotNull(back.getCodeSetComponentInfo());
        assertEquals(PartnerVersionUtil.EXTENDED, back.getPartnerExtended());
        assertEquals(s, orb.object_to_string(ref));
        assertEquals(s, delegate.toString());
        ObjectImpl again = (ObjectImpl) orb.string_to_object(s);
        assertTrue(delegate.is_equivalent(ref, again));
        // The hash of a reference matches that of an equivalent one parsed from the same string.
        assertEquals(delegate.hash(ref, 1000), again._hash(1000));
    }

    @Test
    public void connectionContextsThenCachedRequestContexts()
    {
        // false builds a client-side connection; codeBaseExchange passes true for the server side.
        Connection conn = new Connection(orb, null, false);
        // The first request on a connection carries all four contexts, in this order.
        ServiceContext[] first = conn.getServiceContexts(ior, (byte) 1, (byte) 2);
        assertEquals(Arrays.asList(PARTNER, STREAM_FORMAT, CODE_SETS, CODE_BASE), ids(first));
        // first[2] is the code sets context. Its data is an encapsulation, so the endian flag is
        // consumed before reading.
        CDRInputStream in = new CDRInputStream(orb, first[2].getContextData(), first[2].getContextData().length);
        in.consumeEndian();
        CodeSetComponentInfo.CodeSetContext sets = CodeSetComponentInfo.CodeSetContext.read(in);
        assertEquals(0x00010001, sets.getCharCodeSet());
        assertEquals(0x00010109, sets.getWCharCodeSet());
        // The connection adopts the code sets it announced.
        assertEquals(sets.getCharCodeSet(), conn.getCharCodeSet());
        assertEquals(sets.getWCharCodeSet(), conn.getWCharCodeSet());

        // an unknown partner does not cache contexts, so the initial ones go with every request
        conn.setPostInitialRequestContexts();
        assertEquals(Arrays.asList(PARTNER, STREAM_FORMAT), ids(conn.getServiceContexts(ior, (byte) 1, (byte) 2)));
        Connection cached = new Connection(orb, null, false);
        cached.getServiceContexts(ior, (byte) 1, (byte) 2);
        // A known partner version lets the connection cache contexts, so later requests carry
        // none.
        cached.setPartnerVersion((short) 2, (short) 0, PartnerVersionUtil.EXTENDED);
        cached.setPostInitialRequestContexts();
        assertEquals(0, cached.getServiceContexts(ior, (byte) 1, (byte) 2).length);

        // This reference yields only the partner context: no stream format, code sets or code
        // base.
        IOR bootstrap = new IOR(orb, "", "localhost", 4711, new byte[] {1}, null);
        assertEquals(Arrays.asList(PARTNER), ids(new Connection(orb, null, false)
            .getServiceContexts(bootstrap, (byte) 1, (byte) 2)));
    }

    @Test
    public void codeBaseExchange()
    {
        Connection server = new Connection(orb, null, true);
        // The server side replies with the code base context alone.
        ServiceContext[] reply = server.getServiceContextReplyList();
        assertEquals(Arrays.asList(CODE_BASE), ids(reply));
        Connection client = new Connection(orb, null, false);
        client.setCodeBaseRefByteArray(reply[0].getContextData());
        com.ibm.CORBA.iiop.IOR codeBase = client.getCodeBaseRef();
        assertTrue(codeBase.isEquivalent(orb.objectToIOR(orb.getCodeBaseServant(server))));
        assertSame(codeBase, ((FVDCodeBaseDelegate) client.getFVDCodeBase()).getCodeBaseIOR());
    }

    @Test
    public void codeBaseWaitEndsWhenSet() throws Exception
    {
        Connection c = new Connection(orb, null, false);
        // getCodeBaseRef waits, with a time limit, until the code base is set.
        FutureTask<Object> get = new FutureTask<>(c::getCodeBaseRef);
        Thread a = new Thread(get);
        a.start();
        // The getter must already be waiting, so the test checks the wake-up and not an early
        // return.
        Fixture.waitFor(() -> a.getState() == Thread.State.TIMED_WAITING);
        byte[] data = new Connection(orb, null, true).getServiceContextReplyList()[0].getContextData();
        new Thread(() -> c.setCodeBaseRefByteArray(data)).start();
        assertNotNull(get.get(Fixture.WAIT_SECONDS, TimeUnit.SECONDS));
    }

    @Test
    public void messageStreamReadsBackInBothByteOrders()
    {
        // The stream must read back in both byte orders.
        for (boolean bigEndian : new boolean[] {true, false}) {
            IIOPOutputStream out = new IIOPOutputStream(orb, bigEndian);
            out.write_octet((byte) 7);
            out.write_double(2.5);
            out.write_string("text");
            out.write_short((short) -3);
            // Values of mixed sizes, so each read depends on matching alignment padding.
            out.write_Object(orb.string_to_object(ior.stringify()));
            out.write_longlong(1L << 40);
            InputStream in = out.create_input_stream();
            assertEquals(7, in.read_octet());
            assertEquals(2.5, in.read_double(), 0);
            assertEquals("text", in.read_string());
            assertEquals(-3, in.read_short());
            assertTrue(ior.isEquivalent(orb.objectToIOR(in.read_Object())));
            assertEquals(1L << 40, in.read_longlong());
        }
    }

    private static java.util.List<Integer> ids(ServiceContext[] contexts)
    {
        return Arrays.stream(contexts).map(ServiceContext::getId).collect(java.util.stream.Collectors.toList());
    }
}
