/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.giop;

/**
 * Writes to a channel.
 */
public abstract class MessageWriter extends java.io.OutputStream
{
}
