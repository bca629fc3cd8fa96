package com.ibm.rmi.iiop;

import com.ibm.rmi.util.buffer.ByteBuffer;

/**
 * Writes CDR encoded data (GIOP 1.0 to 1.2) into a ByteBuffer. Alignment is relative to the
 * message start: get_offset() = initialOffset + write offset in the buffer.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream
    implements com.ibm.CORBA.iiop.CDROutputStream
{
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

    public CDROutputStream(ORB orb)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public CDROutputStream(ORB orb, boolean bigEndian)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void setGIOPVersion(byte major, byte minor, boolean flag)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void setConnectionInfo(Connection connection)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Makes later writes send a fragment first when the buffer would pass size bytes. */
    public void setFragmentSize(int size)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Called before a write that would pass the fragment size; overridden by IIOPOutputStream. */
    protected void sendFragment()
    {
    }

    public void writeTo(java.io.OutputStream os) throws java.io.IOException
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_long(int value, boolean mayFragment)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public int get_offset()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public byte[] getBuffer()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void close()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void putEndian()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public byte[] toByteArray()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void releaseBuffer()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_boolean(boolean a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_char(char a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_wchar(char a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_octet(byte a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_short(short a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_ushort(short a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_long(int a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_ulong(int a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_longlong(long a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_ulonglong(long a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_float(float a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_double(double a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_string(java.lang.String a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_wstring(java.lang.String a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_boolean_array(boolean[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_char_array(char[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_wchar_array(char[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_octet_array(byte[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_short_array(short[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_ushort_array(short[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_long_array(int[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_ulong_array(int[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_longlong_array(long[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_ulonglong_array(long[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_float_array(float[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_double_array(double[] a0, int a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_Object(org.omg.CORBA.Object a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_TypeCode(org.omg.CORBA.TypeCode a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void write_any(org.omg.CORBA.Any a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

}
