/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.wsspi.channel.framework;

/**
 * A connection of the channel framework.
 */
public interface VirtualConnection
{
}
