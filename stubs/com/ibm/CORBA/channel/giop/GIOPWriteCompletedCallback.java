/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * Told when an asynchronous write has completed.
 */
public interface GIOPWriteCompletedCallback
{
    /** The message has been written on the connection vc. */
    void complete(VirtualConnection vc);
}
