/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.giop;

/**
 * Delivers whole GIOP messages read from a channel, fragments joined.
 */
public abstract class MessageReader extends java.io.InputStream
{
}
