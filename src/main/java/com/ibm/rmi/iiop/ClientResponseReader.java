package com.ibm.rmi.iiop;

/**
 * What a client learns from a reply beyond its status.
 */
public interface ClientResponseReader
{
    /**
     * True when the reply asks for the target in another addressing disposition.
     */
    boolean isNeedsAddressingMode();

    short getAddressingDisposition();
}
