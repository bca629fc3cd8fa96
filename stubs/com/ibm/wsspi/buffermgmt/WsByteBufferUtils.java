/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.wsspi.buffermgmt;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for buffer arrays.
 */
public final class WsByteBufferUtils
{
    private WsByteBufferUtils()
    {
    }

    public static void releaseBufferArray(WsByteBuffer[] buffers)
    {
        // wrapped arrays hold no pooled memory
    }

    public static byte[] asByteArray(WsByteBuffer[] buffers)
    {
        if (buffers == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (WsByteBuffer b : buffers) out.write(b.array(), 0, b.array().length);
        return out.toByteArray();
    }
}
