package com.ibm.rmi.iiop;

/**
 * Thrown when a message comes with a GIOP version this ORB does not speak.
 */
public class GIOPVersionException extends Exception
{
    public GIOPVersionException(String version)
    {
        // The version text is put into the message exactly as the caller gave it.
        super("Unsupported GIOP version " + version);
    }
}
