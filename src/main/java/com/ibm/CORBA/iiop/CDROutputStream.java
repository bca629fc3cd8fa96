package com.ibm.CORBA.iiop;

/**
 * An output stream of CDR encoded data.
 */
public interface CDROutputStream
{
    /**
     * The byte-order flag opens an encapsulation, so it is written before any other data.
     */
    void putEndian();

    byte[] toByteArray();

    void releaseBuffer();
}
