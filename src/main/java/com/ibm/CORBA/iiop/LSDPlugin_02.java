package com.ibm.CORBA.iiop;

/**
 * Location service plug-in taking the object key object.
 */
public interface LSDPlugin_02 extends LSDPlugin
{
    /**
     * Same as the byte-array form, but takes the ObjectKey object.
     */
    IOR getDirectIOR(ObjectKey objectKey, String remoteHost, int remotePort);
}
