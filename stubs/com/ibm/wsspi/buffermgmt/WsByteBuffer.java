/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.wsspi.buffermgmt;

/**
 * A buffer of the channel framework.
 */
public interface WsByteBuffer
{
    byte[] array();
}
