package com.ibm.CORBA.iiop;

/**
 * Location service plug-in: gives the IOR an object key is served at, or null.
 */
public interface LSDPlugin
{
    /**
     * Returns null when no direct IOR is known for the key.
     */
    IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort);
}
