/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.CORBA.channel.orb;

/**
 * The link of one call to its channel.
 */
public interface CallLink
{
    void destroy(Object reason);
}
