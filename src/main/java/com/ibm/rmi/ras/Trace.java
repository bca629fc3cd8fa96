package com.ibm.rmi.ras;

import com.ibm.CORBA.transport.TransportConnection;

/**
 * The communication trace: hex dumps of messages.
 */
public final class Trace
{
    public static void dump(String title, boolean requestSent, boolean outgoing, byte[] data, int length, int offset,
                            TransportConnection transportConnection) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
