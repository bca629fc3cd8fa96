package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.rmi.CodeSetComponentInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.omg.CORBA.CODESET_INCOMPATIBLE;

/**
 * CDR encoding rules: alignment, byte orders, fragments, code set negotiation
 * and values.
 */
public class CDRStreamTest
{
    /**
     * The 100 bytes hold 0..99, enough to span several 32-byte fragments.
     */
    private static final byte[] BIG = new byte[100];
    static {
        for (int i = 0; i < BIG.length; i++) {
            BIG[i] = (byte) i;
        }
    }

    private static void writeAll(CDROutputStream os)
    {
        os.putEndian();
        os.write_long(-5);
        os.write_boolean(true);
        os.write_longlong(1L << 40);
        os.write_short((short) -2);
        os.write_double(2.5);
        os.write_string("h\u00e9llo");
        os.write_wstring("w\u00e9\u4e2d");
        os.write_wchar('\u4e2d');
        os.write_long_array(new int[] {1, -2, 3}, 0, 3);
        os.write_octet_array(BIG, 0, BIG.length);
        os.write_float(1.5f);
    }

    private static void readAll(CDRInputStream in)
    {
        in.consumeEndian();
        assertEquals(-5, in.read_long());
        assertTrue(in.read_boolean());
        assertEquals(1L << 40, in.read_longlong());
        assertEquals(-2, in.read_short());
        assertEquals(2.5, in.read_double(), 0);
        assertEquals("h\u00e9llo", in.read_string());
        assertEquals("w\u00e9\u4e2d", in.read_wstring());
        assertEquals('\u4e2d', in.read_wchar());
        int[] ints = new int[3];
        in.read_long_array(ints, 0, 3);
        assertArrayEquals(new int[] {1, -2, 3}, ints);
        byte[] big = new byte[BIG.length];
        in.read_octet_array(big, 0, big.length);
        assertArrayEquals(BIG, big);
        assertEquals(1.5f, in.read_float(), 0);
    }

    @Test
    public void primitivesAlignedInBothByteOrders()
    {
        for (boolean bigEndian : new boolean[] {true, false}) {
            CDROutputStream os = new CDROutputStream(null, bigEndian);
            writeAll(os);
            byte[] b = os.toByteArray();
            // endian octet, 3 bytes padding, then the long; the longlong starts at 16
            byte[] minus5 = bigEndian ? new byte[] {-1, -1, -1, -5} : new byte[] {-5, -1, -1, -1};
            assertEquals(bigEndian ? 0 : 1, b[0]);
            assertArrayEquals(new byte[] {0, 0, 0}, Arrays.copyOfRange(b, 1, 4));
            assertArrayEquals(minus5, Arrays.copyOfRange(b, 4, 8));
            // The boolean lies at 8; the longlong is then aligned to 16. 1L << 40 has its only set
            // byte third from the top: index 18 big endian, 21 little endian.
            assertEquals(1, b[8]);
            assertEquals(1, b[bigEndian ? 18 : 21]);
            // wstring: GIOP 1.2 octet length then UTF-16BE, no BOM, no terminator
            int w = indexOf(b, new byte[] {0, 'w', 0, (byte) 0xe9, 0x4e, 0x2d});
            // The 6 is the octet length just before the chars. It is the last byte of the ulong in
            // big endian (w - 1) and the first byte in little endian (w - 4).
            assertEquals(6, b[bigEndian ? w - 1 : w - 4]);
            readAll(new CDRInputStream(null, b, b.length));
        }
        // GIOP 1.1 wstring: ulong char count with terminator, 2 bytes each in stream order
        CDROutputStream os = new CDROutputStream(null, false);
        os.setGIOPVersion((byte) 1, (byte) 1, false);
        os.putEndian();
        os.write_wstring("ab");
        byte[] b = os.toByteArray();
        // The bytes are endian octet 1 (little), 3 bytes padding, char count 3 (two chars plus
        // terminator), then 'a', 'b' and the terminator, each as 2 little-endian bytes.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 3, 0, 0, 0, 'a', 0, 'b', 0, 0, 0}, b);
    }

    @Test
    public void arraysAndStringsSplitAcrossFragments()
    {
        final List<byte[]> fragments = new ArrayList<>();
        CDROutputStream os = new CDROutputStream(null, false) {
            @Override
            protected void sendFragment()
            {
                // Each fragment is kept instead of sent. Advancing initialOffset keeps the
                // stream's offsets, and so its alignment, continuous across fragments.
                fragments.add(getBuffer());
                initialOffset += byteBuf.getWriteOffset();
                byteBuf.reset();
            }
        };
        os.setFragmentSize(32);
        writeAll(os);
        fragments.add(os.getBuffer());
        // More than four fragments means the arrays and strings must be split across them.
        assertTrue(fragments.size() > 4);
        for (byte[] f : fragments.subList(0, fragments.size() - 1)) {
            // Every fragment but the last is at most 32 bytes and ends on an 8-byte boundary, so
            // alignment holds after each break.
            assertTrue(f.length <= 32 && f.length % 8 == 0);
        }
        final Iterator<byte[]> it = fragments.iterator();
        byte[] first = it.next();
        readAll(new CDRInputStream(null, first, first.length) {
            @Override
            protected boolean nextFragment()
            {
                if (!it.hasNext()) {
                    return false;
                }
                // The reader carries its logical offset into the next fragment the same way the
                // writer does.
                initialOffset = get_offset();
                buf = it.next();
                pos = msgStart = 0;
                end = buf.length;
                return true;
            }
        });
        assertFalse(it.hasNext());
    }

    @Test
    public void codeSetNegotiation()
    {
        int latin1 = 0x00010001, utf8 = 0x05010001, utf16 = 0x00010109, iso646 = 0x00010020, ucs2 = 0x00010100;
        CodeSetComponentInfo ours = new CodeSetComponentInfo();
        // Two default infos agree on Latin-1 for char and UTF-16 for wchar.
        assertSets(latin1, utf16, ours.negotiate(new CodeSetComponentInfo()));
        // the server converts to our native set / we convert to the server's
        assertSets(latin1, utf16, ours.negotiate(new CodeSetComponentInfo(iso646, new int[] {latin1}, ucs2,
            new int[] {utf16})));
        assertSets(utf8, utf16, ours.negotiate(new CodeSetComponentInfo(utf8, new int[0], utf16, new int[0])));
        // neither converts to the other's native set, both list UTF-8
        assertSets(utf8, utf16, ours.negotiate(new CodeSetComponentInfo(iso646, new int[] {utf8}, utf16,
            new int[0])));
        try {
            // There is no char set both sides can use, so negotiation must raise
            // CODESET_INCOMPATIBLE.
            ours.negotiate(new CodeSetComponentInfo(iso646, new int[0], utf16, new int[0]));
            fail();
        } catch (CODESET_INCOMPATIBLE expected) {
        }
    }

    @Test
    public void inputStreamReadsAsWritten()
    {
        ORB orb = (ORB) com.ibm.rmi.test.Fixture.orb();
        Connection conn = new Connection(orb, null, false);
        // The string is written with the connection's char set, and create_input_stream must read
        // it back with the same one.
        conn.setCodeSets(0x05010001, 0);
        IIOPOutputStream os = new IIOPOutputStream(orb, conn, (byte) 1, (byte) 1);
        os.write_string("\u00fc");
        os.write_wstring("wide");
        CDRInputStream in = (CDRInputStream) os.create_input_stream();
        assertEquals("\u00fc", in.read_string());
        assertEquals("wide", in.read_wstring());
        orb.shutdown(true);
    }

    private static void assertSets(int c, int w, com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext ctx)
    {
        assertEquals(c, ctx.getCharCodeSet());
        assertEquals(w, ctx.getWCharCodeSet());
    }

    @Test
    public void throwablesAsValues()
    {
        RuntimeException caused = new RuntimeException("outer", new IllegalStateException("inner"));
        Exception alone = new Exception("alone");
        CDROutputStream os = new CDROutputStream(null, true);
        os.putEndian();
        os.write_value(caused);
        os.write_value(alone);
        byte[] b = os.toByteArray();
        CDRInputStream in = new CDRInputStream(null, b, b.length);
        in.consumeEndian();

        Throwable t = (Throwable) in.read_value();
        assertEquals(RuntimeException.class, t.getClass());
        assertEquals("outer", t.getMessage());
        // The stack trace must survive marshalling, and so must the cause chain, which ends at the
        // inner exception.
        assertArrayEquals(caused.getStackTrace(), t.getStackTrace());
        assertEquals(IllegalStateException.class, t.getCause().getClass());
        assertEquals("inner", t.getCause().getMessage());
        assertNull(t.getCause().getCause());

        Throwable a = (Throwable) in.read_value();
        assertEquals(Exception.class, a.getClass());
        assertEquals("alone", a.getMessage());
        // An exception without a cause reads back with a null cause.
        assertNull(a.getCause());
        assertArrayEquals(alone.getStackTrace(), a.getStackTrace());
    }

    private static int indexOf(byte[] data, byte[] part)
    {
        // This returns the first index where part occurs in data, or -1 when it does not occur.
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
