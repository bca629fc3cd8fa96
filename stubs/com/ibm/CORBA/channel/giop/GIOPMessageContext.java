/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.CORBA.channel.giop;

/**
 * A whole GIOP message ready to be written.
 */
public interface GIOPMessageContext
{
    int getRequestId();

    void release();
}
