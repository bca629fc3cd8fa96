package com.ibm.CORBA.iiop;

/**
 * The key of an object within its server.
 */
public class ObjectKey
{
    private final byte[] bytes;

    public ObjectKey(byte[] bytes)
    {
        // The array is kept as given, not copied, and getBytes returns that same array.
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }
}
