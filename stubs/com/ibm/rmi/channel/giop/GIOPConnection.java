/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * A GIOP connection over a socket.
 */
public class GIOPConnection implements GIOPConnectionContext
{
    public boolean isBusy() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void finishRequest(int requestId) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void writeMessage(CallLink callLink, GIOPMessageContext msgContext, int timeout) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public VirtualConnection writeMessage(CallLink callLink, GIOPMessageContext msgContext,
                                          GIOPWriteCompletedCallback callback, boolean bufferRequired,
                                          int timeoutValue) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public GIOPConnectionInfo getGIOPConnectionInfo() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public Object getReadInterface() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public Object getWriteInterface() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
