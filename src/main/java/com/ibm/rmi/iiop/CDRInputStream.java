package com.ibm.rmi.iiop;

/**
 * Reads CDR encoded data (GIOP 1.0 to 1.2), in either byte order. Alignment is relative to the
 * message start: get_offset() = initialOffset + (pos - msgStart).
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
    implements com.ibm.CORBA.iiop.CDRInputStream, CDRReader
{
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

    public CDRInputStream(ORB orb, byte[] buffer, int length)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Reads buffer[offset .. offset + length), the logical offset 0 being at offset. */
    protected CDRInputStream(ORB orb, byte[] buffer, int offset, int length, boolean littleEndian)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /**
     * Moves to the next fragment when the data runs out: sets buf, pos, end, msgStart and
     * initialOffset so that the logical offset goes on. False when there is none.
     */
    protected boolean nextFragment()
    {
        return false;
    }

    public int get_offset()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void consumeEndian()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void setGIOPVersion(byte major, byte minor, boolean flag)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean read_boolean()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public char read_char()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public char read_wchar()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public byte read_octet()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public short read_short()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public short read_ushort()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public int read_long()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public int read_ulong()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public long read_longlong()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public long read_ulonglong()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public float read_float()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public double read_double()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public java.lang.String read_string()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public java.lang.String read_wstring()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_boolean_array(boolean[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_char_array(char[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_wchar_array(char[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_octet_array(byte[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_short_array(short[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_ushort_array(short[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_long_array(int[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_ulong_array(int[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_longlong_array(long[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_ulonglong_array(long[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_float_array(float[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void read_double_array(double[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object read_Object()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode read_TypeCode()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any read_any()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

}
