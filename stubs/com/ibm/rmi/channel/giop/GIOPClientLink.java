/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.giop;

/**
 * The client end of a GIOP channel.
 */
public interface GIOPClientLink
{
}
