/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.orb.CallLink;

/**
 * The call link of a client request.
 */
public class ORBClientCallLink implements CallLink
{
    public void setRequestId(int requestId) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void destroy(Object reason) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
