package com.ibm.rmi.iiop;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.IndirectionException;

/**
 * Reads CDR encoded data (GIOP 1.0 to 1.2), in either byte order. Alignment is relative to the
 * message start: get_offset() = initialOffset + (pos - msgStart). A read that runs past the end
 * of the data moves to the next fragment (nextFragment(), which subclasses provide).
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
    implements com.ibm.CORBA.iiop.CDRInputStream, CDRReader
{
    /** Marks a value whose reading has begun but not ended. */
    private static final Object IN_PROGRESS = new Object();

    protected org.omg.CORBA.ORB orb;
    protected byte[] buf;
    /** Next byte to read, and the end of the readable data, as indexes into buf. */
    protected int pos;
    protected int end;
    /** Index in buf of the byte whose logical offset is initialOffset. */
    protected int msgStart;
    protected int initialOffset;
    protected boolean littleEndian;
    protected byte giopMajor = 1;
    protected byte giopMinor = 2;
    protected Connection connection;

    /** Values read so far by the logical offset of their tag, for indirections. */
    private Map<Integer, Object> valuesRead;

    public CDRInputStream(ORB orb, byte[] buffer, int length)
    {
        this(orb, buffer, 0, length, false);
    }

    /** Reads buffer[offset .. offset + length), the logical offset 0 being at offset. */
    protected CDRInputStream(ORB orb, byte[] buffer, int offset, int length, boolean littleEndian)
    {
        this.orb = orb;
        this.buf = buffer;
        this.pos = offset;
        this.msgStart = offset;
        this.end = offset + length;
        this.littleEndian = littleEndian;
    }

    /**
     * Moves to the next fragment when the data runs out: sets buf, pos, end, msgStart and
     * initialOffset so that the logical offset goes on. False when there is none.
     */
    protected boolean nextFragment()
    {
        // This class holds a single buffer, so running out of data always ends in a MARSHAL from
        // nextOrFail().
        return false;
    }

    @Override
    public org.omg.CORBA.ORB orb()
    {
        return orb;
    }

    public int get_offset()
    {
        // A fragment's first byte is at msgStart and has the logical offset initialOffset, so the
        // offset keeps counting across fragments.
        return initialOffset + (pos - msgStart);
    }

    /** Reads the byte order octet that starts an encapsulation. */
    public void consumeEndian()
    {
        // Only the low bit counts: 1 means little-endian for the rest of the encapsulation.
        littleEndian = read_boolean();
    }

    public void setGIOPVersion(byte major, byte minor, boolean flag)
    {
        giopMajor = major;
        giopMinor = minor;
    }

    // ---- primitives

    public boolean read_boolean()
    {
        // Only the low bit is tested, so an octet of 3 reads as true and 2 as false.
        return (read_octet() & 1) != 0;
    }

    public char read_char()
    {
        return (char) (read_octet() & 0xff);
    }

    public char read_wchar()
    {
        if (giopMinor >= 2) {
            // GIOP 1.2: an octet count, then that many bytes decoded as UTF-16. A BOM picks the
            // byte order; without one they are read big-endian, as write_wchar writes them.
            byte[] bytes = new byte[read_octet() & 0xff];
            read_octet_array(bytes, 0, bytes.length);
            String s = new String(bytes, StandardCharsets.UTF_16);
            // A zero-length wchar reads as char 0.
            return s.isEmpty() ? 0 : s.charAt(0);
        }
        // Before GIOP 1.2 a wchar is an aligned 2-byte ushort.
        return (char) read_ushort();
    }

    public byte read_octet()
    {
        prepare(1);
        return buf[pos++];
    }

    public short read_short()
    {
        prepare(2);
        int b0 = buf[pos++] & 0xff;
        int b1 = buf[pos++] & 0xff;
        // Bytes 0x01 0x02 give 0x0102 big-endian and 0x0201 little-endian.
        return (short) (littleEndian ? (b1 << 8 | b0) : (b0 << 8 | b1));
    }

    public short read_ushort()
    {
        // Same bits as a short, so values above 0x7fff come back negative; mask with 0xffff for
        // the unsigned value.
        return read_short();
    }

    public int read_long()
    {
        prepare(4);
        return get4();
    }

    public int read_ulong()
    {
        return read_long();
    }

    public long read_longlong()
    {
        prepare(8);
        // prepare(8) has aligned and checked all 8 bytes, so the two get4() calls need no
        // alignment of their own. In little-endian order the first four bytes are the low half.
        long first = get4() & 0xffffffffL;
        long second = get4() & 0xffffffffL;
        return littleEndian ? (second << 32 | first) : (first << 32 | second);
    }

    public long read_ulonglong()
    {
        return read_longlong();
    }

    public float read_float()
    {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double()
    {
        return Double.longBitsToDouble(read_longlong());
    }

    /** ulong length including the terminating NUL, then the bytes in the char code set. */
    public String read_string()
    {
        int length = read_ulong();
        // A count of 0 leaves no room for the NUL; it gives the empty string instead of a negative
        // length below.
        if (length == 0) {
            return "";
        }
        byte[] bytes = readBytes(length);
        // This must pick the same code set as CDROutputStream.charCodeSet(), or the bytes decode
        // differently from how they were encoded.
        Charset cs = connection != null && connection.getCharCodeSet() == CDROutputStream.UTF_8
            ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        // The count includes the NUL, which is dropped without being checked: "hello" arrives as
        // length 6.
        return new String(bytes, 0, length - 1, cs);
    }

    /** The layouts CDROutputStream.write_wstring writes; a GIOP 1.2 BOM is honoured. */
    public String read_wstring()
    {
        int length = read_ulong();
        if (giopMinor >= 2) {
            // GIOP 1.2: the count is in octets with no terminator, so a count of 0 gives "".
            return new String(readBytes(length), StandardCharsets.UTF_16);
        }
        if (length == 0) {
            return "";
        }
        // Before GIOP 1.2 the count is in chars and includes the terminator: "ab" arrives as 3
        // chars, and the last one is dropped.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) read_ushort();
        }
        return new String(chars, 0, length - 1);
    }

    // ---- arrays

    public void read_boolean_array(boolean[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_boolean();
        }
    }

    public void read_char_array(char[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_char();
        }
    }

    public void read_wchar_array(char[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_wchar();
        }
    }

    /** Read in pieces when the array goes on in the next fragment. */
    public void read_octet_array(byte[] value, int offset, int length)
    {
        // Octets need no alignment, so an array may continue across any number of fragments.
        while (length > 0) {
            if (pos >= end) {
                nextOrFail();
                // The new fragment may itself be empty, so pos is checked again before copying.
                continue;
            }
            int n = Math.min(length, end - pos);
            System.arraycopy(buf, pos, value, offset, n);
            pos += n;
            offset += n;
            length -= n;
        }
    }

    public void read_short_array(short[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_short();
        }
    }

    public void read_ushort_array(short[] value, int offset, int length)
    {
        read_short_array(value, offset, length);
    }

    public void read_long_array(int[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_long();
        }
    }

    public void read_ulong_array(int[] value, int offset, int length)
    {
        read_long_array(value, offset, length);
    }

    public void read_longlong_array(long[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_longlong();
        }
    }

    public void read_ulonglong_array(long[] value, int offset, int length)
    {
        read_longlong_array(value, offset, length);
    }

    public void read_float_array(float[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_float();
        }
    }

    public void read_double_array(double[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            value[offset + i] = read_double();
        }
    }

    // ---- object references, values

    /** The nil IOR is null; any other becomes a reference made by the ORB. */
    public org.omg.CORBA.Object read_Object()
    {
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((ORB) orb);
        ior.read(this);
        if (ior.isNil()) {
            return null;
        }
        // Only works when orb is a com.ibm.rmi.corba.ORB; any other ORB fails with a
        // ClassCastException.
        return ((com.ibm.rmi.corba.ORB) orb).iorToObject(ior);
    }

    public org.omg.CORBA.TypeCode read_TypeCode()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any read_any()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /**
     * Reads what CDROutputStream.write_value writes. An indirection to a value whose reading
     * has not ended (a Throwable whose cause is itself) throws IndirectionException, which the
     * value handler resolves.
     */
    @Override
    public Serializable read_value()
    {
        int tag = read_long();
        // The offset is taken after read_long so that any alignment padding is already skipped;
        // minus 4 gives the tag's own offset. This matches what write_value records.
        int tagOffset = get_offset() - 4;
        if (tag == 0) {
            return null;
        }
        // One map per stream, kept across calls, so an indirection may point to any value read
        // earlier from this stream.
        if (valuesRead == null) {
            valuesRead = new HashMap<>();
        }
        if (tag == CDROutputStream.INDIRECTION_TAG) {
            prepare(4);
            // The offset is relative to the indirection long itself: get_offset() is evaluated
            // before get4() moves pos. Example: a value tag at 16 and the long at 48 holding -32
            // give a target of 16.
            int target = get_offset() + get4();
            Object value = valuesRead.get(target);
            // The value refers to itself while its reading is still under way.
            if (value == IN_PROGRESS) {
                throw new IndirectionException(target);
            }
            // No value tag was read at that offset in this stream.
            if (value == null) {
                throw new MARSHAL("bad value indirection to offset " + target, 0,
                    CompletionStatus.COMPLETED_MAYBE);
            }
            return (Serializable) value;
        }
        // Accepts tags 0x7fffff00 to 0x7fffffff without the chunking bit 0x08. Bit 0x01 means a
        // code base follows; bits 0x06 say how the repository ids are given.
        if ((tag & 0xffffff00) != 0x7fffff00 || (tag & 0x08) != 0) {
            throw new MARSHAL("unsupported value tag 0x" + Integer.toHexString(tag), 0,
                CompletionStatus.COMPLETED_MAYBE);
        }
        if ((tag & 0x01) != 0) {
            read_string(); // code base URL, not used
        }
        String repositoryId;
        if ((tag & 0x06) == 0x02) {
            repositoryId = read_string();
        } else if ((tag & 0x06) == 0x06) {
            // A list of ids: only the first is used and the rest are read past. A count of 0 or 1
            // still reads exactly one id.
            int count = read_long();
            repositoryId = read_string();
            for (int i = 1; i < count; i++) {
                read_string();
            }
        } else {
            throw new MARSHAL("value without repository id", 0, CompletionStatus.COMPLETED_MAYBE);
        }
        // The marker goes in before the state is read, so a nested indirection back to this tag is
        // reported as IndirectionException, not as a bad offset.
        valuesRead.put(tagOffset, IN_PROGRESS);
        Serializable value;
        ValueHandler handler = CDROutputStream.ValueHandlerHolder.HANDLER;
        if (repositoryId.equals("IDL:omg.org/CORBA/WStringValue:1.0")) {
            // CDROutputStream writes a String as a boxed wstring under this id.
            value = read_wstring();
        } else {
            value = handler.readValue(this, tagOffset, classOf(repositoryId), repositoryId, null);
        }
        // Replaces the marker, so later indirections to this offset return the value.
        valuesRead.put(tagOffset, value);
        return value;
    }

    @Override
    public Serializable read_value(Class clz)
    {
        // The expected type is ignored; the tag and repository id say what is read.
        return read_value();
    }

    @Override
    public Serializable read_value(String repositoryId)
    {
        return read_value();
    }

    /** A union on a boolean: true then an object reference, false then a value. */
    @Override
    public Object read_abstract_interface()
    {
        return read_boolean() ? read_Object() : read_value();
    }

    @Override
    public Object read_abstract_interface(Class clz)
    {
        return read_abstract_interface();
    }

    // ---- helpers

    /** The class named by an RMI repository id ("RMI:name:hash[:suid]", '$' as \U0024). */
    private static Class<?> classOf(String repositoryId)
    {
        // The colon is searched for after "RMI:". A string too short for that yields -1 and fails
        // the check below.
        int colon = repositoryId.indexOf(':', 4);
        if (!repositoryId.startsWith("RMI:") || colon < 0) {
            throw new MARSHAL("not an RMI repository id: " + repositoryId, 0,
                CompletionStatus.COMPLETED_MAYBE);
        }
        String name = repositoryId.substring(4, colon);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            // "\U" with four hex digits is one char, e.g. "a\U0024b" becomes "a$b". An escape cut
            // short by the end of the name is copied as it stands.
            if (name.startsWith("\\U", i) && i + 6 <= name.length()) {
                sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                // 5 here plus the loop's increment passes all 6 chars of the escape.
                i += 5;
            } else {
                sb.append(name.charAt(i));
            }
        }
        String className = sb.toString();
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        try {
            // The context loader is tried first. With initialize false, static initializers do not
            // run while the class is looked up.
            return Class.forName(className, false, context != null ? context : CDRInputStream.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                // Only differs from the first try when a context loader was set.
                return Class.forName(className, false, CDRInputStream.class.getClassLoader());
            } catch (ClassNotFoundException e2) {
                MARSHAL m = new MARSHAL("class not found: " + className, 0, CompletionStatus.COMPLETED_MAYBE);
                m.initCause(e2);
                throw m;
            }
        }
    }

    /**
     * Aligns for a primitive of the given size and makes sure it is in [pos, end): if not, skips
     * to the end and moves to the next fragment.
     */
    private void prepare(int size)
    {
        while (true) {
            // The padding is counted from the logical offset, e.g. offset 5 and size 4 skip 3
            // bytes to offset 8. It is capped at end when the padding runs past the data.
            pos = Math.min(end, pos + Math.floorMod(-get_offset(), size));
            if (pos + size <= end) {
                return;
            }
            // A primitive is never split across fragments: the rest of this fragment is skipped
            // and alignment is redone against the next one.
            pos = end;
            nextOrFail();
        }
    }

    private void nextOrFail()
    {
        if (!nextFragment()) {
            throw new MARSHAL("end of data at offset " + get_offset(), 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    private byte[] readBytes(int length)
    {
        byte[] bytes = new byte[length];
        read_octet_array(bytes, 0, length);
        return bytes;
    }

    private int get4()
    {
        int b0 = buf[pos++] & 0xff;
        int b1 = buf[pos++] & 0xff;
        int b2 = buf[pos++] & 0xff;
        int b3 = buf[pos++] & 0xff;
        // Big-endian bytes 01 02 03 04 give 0x01020304; little-endian gives 0x04030201.
        return littleEndian ? (b3 << 24 | b2 << 16 | b1 << 8 | b0) : (b0 << 24 | b1 << 16 | b2 << 8 | b3);
    }
}
