/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.CORBA.channel.giop;

/**
 * Told when an asynchronous write has completed.
 */
public interface GIOPWriteCompletedCallback
{
}
