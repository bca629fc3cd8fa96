package com.ibm.rmi.util;

/**
 * Rules on the version of the ORB at the other end of a connection. The version is packed as
 * major << 16 | minor; the extended value is a set of feature bits.
 */
public final class PartnerVersionUtil
{
    /** The partner caches the request contexts sent first on a connection. */
    public static final short REQUEST_CONTEXTS_CACHED = 0x0001;
    /** The partner sends the complete message header in the first fragment. */
    public static final short COMPLETE_HEADER_IN_FIRST_FRAGMENT = 0x0002;
    /** The partner calls back on the connection the call came in on. */
    public static final short SAME_CONNECTION_FOR_CALLBACKS = 0x0004;

    /** This ORB's own version and features. */
    public static final short MAJOR = 2;
    public static final short MINOR = 0;
    public static final short EXTENDED =
        REQUEST_CONTEXTS_CACHED | COMPLETE_HEADER_IN_FIRST_FRAGMENT | SAME_CONNECTION_FOR_CALLBACKS;

    private PartnerVersionUtil()
    {
    }

    public static int pack(short major, short minor)
    {
        // minor is masked so that a negative minor does not spread sign bits over the major. For
        // example pack(2, 0) = 0x00020000 and pack(1, -1) = 0x0001ffff.
        return (major << 16) | (minor & 0xffff);
    }

    public static short unpackMajor(int packedVersion)
    {
        // The unsigned shift keeps the major's bits only; 0x0001ffff unpacks to major 1 and minor
        // -1.
        return (short) (packedVersion >>> 16);
    }

    public static short unpackMinor(int packedVersion)
    {
        return (short) (packedVersion & 0xffff);
    }

    /** The major version of the oldest partner, one that sends 0. */
    public static short getORB11()
    {
        return 1;
    }

    public static boolean useOldRepID(short major, short minor)
    {
        // Only majors 0 and 1 give true; negative majors give false, and minor is not consulted.
        return major >= 0 && major < MAJOR;
    }

    public static boolean requestContextsAreCached(short major, short minor, short extended)
    {
        // An extended value of -1 means no features even though all of its bits are set. A major
        // below MAJOR never counts as caching, whatever its bits.
        return major >= MAJOR && extended != -1 && (extended & REQUEST_CONTEXTS_CACHED) != 0;
    }

    public static boolean hasCompleteHeaderInFirstFragment(short extended)
    {
        return extended != -1 && (extended & COMPLETE_HEADER_IN_FIRST_FRAGMENT) != 0;
    }

    public static boolean useSameConnectionForCallbacks(short extended)
    {
        return extended != -1 && (extended & SAME_CONNECTION_FOR_CALLBACKS) != 0;
    }
}
