package com.ibm.rmi.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.IOR;
import com.ibm.rmi.test.Fixture;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.TRANSIENT;

/**
 * The socket write timeout, the communication trace and the trace logger.
 */
public class TraceTest
{
    /**
     * The logger is shared by the whole JVM, so tearDown removes the handler and restores the
     * saved level.
     */
    private final Logger logger = Logger.getLogger("com.ibm.CORBA");
    /**
     * The saved level may be null, meaning inherited; setLevel(null) restores that.
     */
    private final Level saved = logger.getLevel();
    /**
     * ORB threads publish while the test thread reads the list.
     */
    private final List<LogRecord> records = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord r) { records.add(r); }
        public void flush() { }
        public void close() { }
    };
    private org.omg.CORBA.ORB client;
    private Fixture.Server server;

    @After
    public void tearDown()
    {
        logger.removeHandler(handler);
        logger.setLevel(saved);
        // Every test sets client; only two set server.
        client.shutdown(true);
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void writeTimeoutGivesNoResponseAndRetiresConnection() throws Exception
    {
        client = Fixture.orb("com.ibm.CORBA.SocketWriteTimeout", "300", "com.ibm.CORBA.FragmentSize", "0");
        // The accepted socket is never read, so the client's writes stall once buffers fill.
        try (ServerSocket deaf = new ServerSocket(0)) {
            String ior = Fixture.ior(client, deaf.getLocalPort(), new byte[] {9});
            // The connection is taken before the call, so its retirement can be checked
            // afterwards.
            Connection conn = ((ORB) client).getClientGIOP().getConnection(new IOR((ORB) client, ior));
            try (Socket accepted = deaf.accept()) {
                // 32 << 20 = 33,554,432 bytes, so the write blocks long before it ends.
                byte[] big = new byte[32 << 20];
                try {
                    Fixture.stub(client, ior).invoke("echo", out -> out.write_octet_array(big, 0, big.length));
                    fail("the peer never reads");
                } catch (NO_RESPONSE e) {
                    // The same minor code shows up on the timed-out call and, below, on the
                    // retired connection.
                    assertEquals(0x4942FB05, e.minor);
                }
                Fixture.waitFor(conn::isClosed);
                try {
                    conn.checkEstablished();
                    fail("closed");
                } catch (TRANSIENT e) {
                    assertEquals(0x4942FB05, e.minor);
                }
                // After retirement the same reference gets a new connection.
                assertNotSame(conn, ((ORB) client).getClientGIOP().getConnection(new IOR((ORB) client, ior)));
            }
        }
    }

    @Test
    public void commTraceDumpsBothMessages()
    {
        logger.addHandler(handler);
        server = new Fixture.Server();
        // CommTrace logs the outgoing and incoming messages at INFO.
        client = Fixture.orb("com.ibm.CORBA.CommTrace", "true");
        Fixture.stub(client, server.ior).echo("traced");
        assertTrue(logged(Level.INFO, com.ibm.rmi.ras.Utility.getMessage("Trace.outGoing")));
        assertTrue(logged(Level.INFO, com.ibm.rmi.ras.Utility.getMessage("Trace.inComing")));
    }

    @Test
    public void traceLinesOnlyAtFine()
    {
        logger.addHandler(handler);
        server = new Fixture.Server();
        client = Fixture.orb();
        logger.setLevel(Level.INFO);
        Fixture.stub(client, server.ior).echo("quiet");
        // At INFO a plain call logs nothing through this logger.
        assertEquals(0, records.size());
        logger.setLevel(Level.FINE);
        Fixture.stub(client, server.ior).echo("loud");
        assertTrue(records.stream().anyMatch(r -> r.getSourceClassName().equals(Connection.class.getName())));
        // startsWith also matches nested classes of ClientDelegate.
        assertTrue(records.stream().anyMatch(r -> r.getSourceClassName().startsWith("com.ibm.rmi.corba.ClientDelegate")));
    }

    private boolean logged(Level level, String text)
    {
        return records.stream().anyMatch(r -> r.getLevel() == level && r.getMessage().startsWith(text));
    }
}
