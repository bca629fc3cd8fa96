package com.ibm.rmi.util;

/**
 * A GIOP version.
 */
public final class GIOPVersion
{
    private final byte major;
    private final byte minor;

    private GIOPVersion(byte major, byte minor)
    {
        this.major = major;
        this.minor = minor;
    }

    public static GIOPVersion getGIOPVersion(byte major, byte minor)
    {
        // Each call makes a new instance, so compare versions by their fields, not with ==.
        return new GIOPVersion(major, minor);
    }

    /**
     * The stream format version of custom marshalled values is advertised from GIOP 1.2 on.
     */
    public boolean advertiseCustomMarshalStreamFormatVersion()
    {
        // For example 1.1 gives false, and 1.2 and 2.0 give true. The bytes are signed, so a major
        // of 0x80 or above is negative and counts as older than 1.
        return major > 1 || (major == 1 && minor >= 2);
    }
}
