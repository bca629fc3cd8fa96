package com.ibm.CORBA.iiop;

/**
 * An input stream of CDR encoded data.
 */
public interface CDRInputStream
{
    /**
     * A CDR encapsulation opens with its byte-order flag, so this comes before any other read.
     */
    void consumeEndian();

    java.io.Serializable read_value();

    short read_ushort();

    int read_ulong();
}
