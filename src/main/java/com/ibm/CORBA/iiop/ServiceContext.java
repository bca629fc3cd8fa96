package com.ibm.CORBA.iiop;

/**
 * A GIOP service context: an id and its encapsulated data.
 */
public class ServiceContext
{
    private final int id;
    private final byte[] data;

    public ServiceContext(int id, byte[] data)
    {
        this.id = id;
        // The data is kept as given, not copied, and getContextData returns that same array.
        this.data = data;
    }

    public int getId()
    {
        return id;
    }

    public byte[] getContextData()
    {
        return data;
    }
}
