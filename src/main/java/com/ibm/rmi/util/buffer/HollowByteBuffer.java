package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.Connection;

import java.io.OutputStream;

/**
 * A buffer that drops everything written to it.
 */
public class HollowByteBuffer extends ByteBuffer
{
    public static final HollowByteBuffer INSTANCE = new HollowByteBuffer();

    private HollowByteBuffer()
    {
        super(0);
    }
}
