/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.ws.buffermgmt.impl;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * Hands out buffers; here it only wraps arrays.
 */
public final class WsByteBufferPoolManagerImpl
{
    private static final WsByteBufferPoolManagerImpl REF = new WsByteBufferPoolManagerImpl();

    public static WsByteBufferPoolManagerImpl getRef()
    {
        return REF;
    }

    public WsByteBuffer wrap(byte[] data)
    {
        return () -> data;
    }
}
