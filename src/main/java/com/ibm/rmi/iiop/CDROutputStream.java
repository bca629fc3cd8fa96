package com.ibm.rmi.iiop;

import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.rmi.CORBA.ValueHandler;

/**
 * Writes CDR encoded data (GIOP 1.0 to 1.2) into a ByteBuffer. Alignment is relative to the
 * message start: get_offset() = initialOffset + write offset in the buffer. Concrete, so that
 * encapsulations can be written without an ORB; IIOPOutputStream adds the message handling.
 */
public class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream
    implements com.ibm.CORBA.iiop.CDROutputStream
{
    /** Char code set UTF-8 (the other one used here is ISO-8859-1). */
    static final int UTF_8 = 0x05010001;
    /** Value tag of a value with a single repository id, not chunked. */
    static final int VALUE_TAG = 0x7fffff02;
    /**
     * -1: followed by the relative offset of a value written earlier.
     */
    static final int INDIRECTION_TAG = 0xffffffff;

    protected org.omg.CORBA.ORB orb;
    protected ByteBuffer byteBuf;
    protected int initialOffset;
    protected boolean startNewChunk;
    protected boolean littleEndian;
    protected byte giopMajor = 1;
    protected byte giopMinor = 2;
    protected Connection connection;
    /** Bytes at which the buffer is sent as a fragment; 0 never fragments. */
    protected int fragmentSize;

    /** True while sendFragment() runs, so the fragment header it writes does not fragment. */
    private boolean inSendFragment;
    /** Logical offsets of the values written so far, for indirections. */
    private Map<Object, Integer> valueOffsets;

    public CDROutputStream(ORB orb)
    {
        // Big-endian unless asked otherwise.
        this(orb, true);
    }

    public CDROutputStream(ORB orb, boolean bigEndian)
    {
        this.orb = orb;
        this.littleEndian = !bigEndian;
        this.byteBuf = new ByteBuffer(1024);
    }

    public void setGIOPVersion(byte major, byte minor, boolean flag)
    {
        giopMajor = major;
        giopMinor = minor;
    }

    public void setConnectionInfo(Connection connection)
    {
        this.connection = connection;
    }

    /** Makes later writes send a fragment first when the buffer would pass size bytes. */
    public void setFragmentSize(int size)
    {
        fragmentSize = size;
    }

    /** Called before a write that would pass the fragment size; overridden by IIOPOutputStream. */
    protected void sendFragment()
    {
    }

    @Override
    public org.omg.CORBA.ORB orb()
    {
        return orb;
    }

    /** Writes the buffer to os and empties it. */
    public void writeTo(java.io.OutputStream os) throws java.io.IOException
    {
        byteBuf.flushTo(os);
    }

    /** write_long; with mayFragment false the fragment size is not checked first. */
    public void write_long(int value, boolean mayFragment)
    {
        if (mayFragment) {
            write_long(value);
        } else {
            // Pads and writes even past fragmentSize, so the value stays in the current buffer.
            pad(padding(4));
            put4(value);
        }
    }

    public int get_offset()
    {
        return initialOffset + byteBuf.getWriteOffset();
    }

    public byte[] getBuffer()
    {
        return byteBuf.toByteArray();
    }

    public void close()
    {
        releaseBuffer();
    }

    /** Writes the byte order octet that starts an encapsulation. */
    public void putEndian()
    {
        write_boolean(littleEndian);
    }

    public byte[] toByteArray()
    {
        return byteBuf.toByteArray();
    }

    public void releaseBuffer()
    {
        // The recorded value offsets refer to the dropped bytes, so they go too.
        byteBuf = new ByteBuffer(0);
        valueOffsets = null;
    }

    /** An input stream over the bytes written so far. */
    @Override
    public org.omg.CORBA.portable.InputStream create_input_stream()
    {
        byte[] data = getBuffer();
        // The reader counts offset 0 at the first byte, so its alignment matches the writer's only
        // when initialOffset is a multiple of 8.
        return new CDRInputStream((ORB) orb, data, 0, data.length, littleEndian);
    }

    // ---- primitives

    public void write_boolean(boolean value)
    {
        write_octet(value ? (byte) 1 : (byte) 0);
    }

    public void write_char(char value)
    {
        // Only the low 8 bits of the char are written.
        write_octet((byte) value);
    }

    public void write_wchar(char value)
    {
        if (giopMinor >= 2) {
            // GIOP 1.2: length octet 2, then the UTF-16 code unit high byte first, with no BOM.
            write_octet((byte) 2);
            write_octet_array(new byte[] {(byte) (value >>> 8), (byte) value}, 0, 2);
        } else {
            write_ushort((short) value);
        }
    }

    public void write_octet(byte value)
    {
        // Alignment 1 adds no padding, but the octet may still start a new fragment.
        prepare(1, 1);
        byteBuf.write(value);
    }

    public void write_short(short value)
    {
        prepare(2, 2);
        put2(value);
    }

    public void write_ushort(short value)
    {
        write_short(value);
    }

    public void write_long(int value)
    {
        prepare(4, 4);
        put4(value);
    }

    public void write_ulong(int value)
    {
        write_long(value);
    }

    public void write_longlong(long value)
    {
        prepare(8, 8);
        // One prepare(8, 8) covers both halves, so a fragment never splits the value. The low half
        // goes first in little-endian order.
        if (littleEndian) {
            put4((int) value);
            put4((int) (value >>> 32));
        } else {
            put4((int) (value >>> 32));
            put4((int) value);
        }
    }

    public void write_ulonglong(long value)
    {
        write_longlong(value);
    }

    public void write_float(float value)
    {
        write_long(Float.floatToIntBits(value));
    }

    public void write_double(double value)
    {
        write_longlong(Double.doubleToLongBits(value));
    }

    /** ulong length including the terminating NUL, then the bytes in the char code set. */
    public void write_string(String value)
    {
        byte[] bytes = value.getBytes(charCodeSet());
        // +1 for the terminating NUL: "ab" is written as length 3.
        write_ulong(bytes.length + 1);
        write_octet_array(bytes, 0, bytes.length);
        write_octet((byte) 0);
    }

    /**
     * GIOP 1.2: ulong octet length, then UTF-16 big-endian without BOM or terminator.
     * GIOP 1.0/1.1: ulong char count including the terminator, 2 bytes each.
     */
    public void write_wstring(String value)
    {
        if (giopMinor >= 2) {
            // The count is in octets: "ab" is written as 4, with no BOM and no terminator.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_16BE);
            write_ulong(bytes.length);
            write_octet_array(bytes, 0, bytes.length);
        } else {
            // The count is in chars including the terminator: "ab" is written as 3 chars.
            write_ulong(value.length() + 1);
            for (int i = 0; i < value.length(); i++) {
                write_ushort((short) value.charAt(i));
            }
            write_ushort((short) 0);
        }
    }

    // ---- arrays

    public void write_boolean_array(boolean[] value, int offset, int length)
    {
        // Packed into one byte array so the whole array goes through write_octet_array's fragment
        // splitting.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = value[offset + i] ? (byte) 1 : (byte) 0;
        }
        write_octet_array(bytes, 0, length);
    }

    public void write_char_array(char[] value, int offset, int length)
    {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) value[offset + i];
        }
        write_octet_array(bytes, 0, length);
    }

    public void write_wchar_array(char[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            write_wchar(value[offset + i]);
        }
    }

    /** Written in pieces when fragmenting, each up to the fragment size. */
    public void write_octet_array(byte[] value, int offset, int length)
    {
        while (length > 0) {
            int n = length;
            // While sendFragment() writes its header, nothing is split or fragmented again.
            if (fragmentSize > 0 && !inSendFragment) {
                if (byteBuf.getWriteOffset() >= fragmentSize) {
                    fragment();
                }
                // At least one byte per pass, so the loop ends even if the write offset is still
                // at fragmentSize after fragment(). Example: size 1024, offset 1000, 100 bytes: 24
                // bytes now, the rest after the next fragment.
                n = Math.min(length, Math.max(1, fragmentSize - byteBuf.getWriteOffset()));
            }
            byteBuf.write(value, offset, n);
            offset += n;
            length -= n;
        }
    }

    public void write_short_array(short[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            write_short(value[offset + i]);
        }
    }

    public void write_ushort_array(short[] value, int offset, int length)
    {
        write_short_array(value, offset, length);
    }

    public void write_long_array(int[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            write_long(value[offset + i]);
        }
    }

    public void write_ulong_array(int[] value, int offset, int length)
    {
        write_long_array(value, offset, length);
    }

    public void write_longlong_array(long[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            write_longlong(value[offset + i]);
        }
    }

    public void write_ulonglong_array(long[] value, int offset, int length)
    {
        write_longlong_array(value, offset, length);
    }

    public void write_float_array(float[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            write_float(value[offset + i]);
        }
    }

    public void write_double_array(double[] value, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            write_double(value[offset + i]);
        }
    }

    // ---- object references, values

    /** A nil reference is the nil IOR (empty type id, no profiles); others go through the ORB. */
    public void write_Object(org.omg.CORBA.Object value)
    {
        if (value == null) {
            // The nil IOR is an empty type id and 0 profiles, which read_Object turns back into
            // null.
            write_string("");
            write_ulong(0);
        } else {
            ((com.ibm.rmi.corba.ORB) orb).objectToIOR(value).write(this);
        }
    }

    public void write_TypeCode(org.omg.CORBA.TypeCode value)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_any(org.omg.CORBA.Any value)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /**
     * Null tag 0; indirection to a value already written in this stream; else tag 0x7fffff02,
     * the RMI repository id and the value's state from the value handler (a String is a boxed
     * wstring).
     */
    @Override
    public void write_value(Serializable value)
    {
        if (value == null) {
            write_long(0);
            return;
        }
        if (valueOffsets == null) {
            valueOffsets = new IdentityHashMap<>();
        }
        Integer earlier = valueOffsets.get(value);
        // Values are matched by identity, not equals(), so only the same object is written as an
        // indirection.
        if (earlier != null) {
            write_long(INDIRECTION_TAG);
            // Aligned first, so get_offset() is the offset of the long itself. Example: a value at
            // 16 and the long at 48 give -32.
            prepare(4, 4);
            put4(earlier - get_offset());
            return;
        }
        ValueHandler handler = ValueHandlerHolder.HANDLER;
        // Padding, and any fragment, come before the offset is recorded, so the recorded offset is
        // where the tag itself lands.
        prepare(4, 4);
        // Recorded before the state is written, so a value that reaches itself is written as an
        // indirection.
        valueOffsets.put(value, get_offset());
        put4(VALUE_TAG);
        write_string(handler.getRMIRepositoryID(value.getClass()));
        if (value instanceof String) {
            // read_value reads a wstring back when the repository id is the WStringValue one.
            write_wstring((String) value);
        } else {
            handler.writeValue(this, value);
        }
    }

    @Override
    public void write_value(Serializable value, Class clz)
    {
        write_value(value);
    }

    @Override
    public void write_value(Serializable value, String repositoryId)
    {
        write_value(value);
    }

    /** A union on a boolean: true then an object reference, false then a value. */
    @Override
    public void write_abstract_interface(Object value)
    {
        if (value instanceof org.omg.CORBA.Object) {
            write_boolean(true);
            write_Object((org.omg.CORBA.Object) value);
        } else {
            write_boolean(false);
            write_value((Serializable) value);
        }
    }

    /** The value handler, created once when first needed. */
    static final class ValueHandlerHolder
    {
        /**
         * The holder class is only initialized on first use of HANDLER, and the JVM does that
         * once.
         */
        static final ValueHandler HANDLER = javax.rmi.CORBA.Util.createValueHandler();
    }

    // ---- helpers

    /** The char code set of the connection: UTF-8 when negotiated, else ISO-8859-1. */
    private Charset charCodeSet()
    {
        return connection != null && connection.getCharCodeSet() == UTF_8
            ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    private int padding(int alignment)
    {
        // Bytes up to the next multiple: offset 13 with alignment 8 gives 3.
        return Math.floorMod(-get_offset(), alignment);
    }

    private void pad(int count)
    {
        for (int i = 0; i < count; i++) {
            byteBuf.write((byte) 0);
        }
    }

    /**
     * Aligns for a primitive of the given size, first sending a fragment when the padding and
     * the value would make the buffer pass the fragment size.
     */
    private void prepare(int alignment, int size)
    {
        int padding = padding(alignment);
        // The padding and the value are checked together, so a primitive never straddles
        // fragments.
        if (fragmentSize > 0 && !inSendFragment
            && byteBuf.getWriteOffset() + padding + size > fragmentSize) {
            fragment();
            // A fragment changes the offset, so the padding is worked out again.
            padding = padding(alignment);
        }
        pad(padding);
    }

    /** Pads until the offset is a multiple of 8, then sends the buffer as a fragment. */
    private void fragment()
    {
        // The data sent ends on a multiple of 8, so what follows starts aligned for any primitive.
        pad(padding(8));
        inSendFragment = true;
        // The finally clears the flag even if sending fails, so later writes can fragment again.
        try {
            sendFragment();
        } finally {
            inSendFragment = false;
        }
    }

    private void put2(short value)
    {
        if (littleEndian) {
            byteBuf.write((byte) value);
            byteBuf.write((byte) (value >>> 8));
        } else {
            byteBuf.write((byte) (value >>> 8));
            byteBuf.write((byte) value);
        }
    }

    private void put4(int value)
    {
        if (littleEndian) {
            // 0x01020304 is written as 04 03 02 01 little-endian and 01 02 03 04 big-endian.
            byteBuf.write((byte) value);
            byteBuf.write((byte) (value >>> 8));
            byteBuf.write((byte) (value >>> 16));
            byteBuf.write((byte) (value >>> 24));
        } else {
            byteBuf.write((byte) (value >>> 24));
            byteBuf.write((byte) (value >>> 16));
            byteBuf.write((byte) (value >>> 8));
            byteBuf.write((byte) value);
        }
    }
}
