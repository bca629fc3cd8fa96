package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.SystemException;

/**
 * A reply read by a client: its status as the ReplyMessage read it, then the results (or the
 * user exception, or the forward IOR) that the stub reads from the stream.
 */
public class ClientResponseImpl extends IIOPInputStream implements ClientResponse, ClientResponseReader
{
    /**
     * The ReplyMessage already holds the parsed status, system exception, exception id and service
     * contexts, so those getters never read from this stream.
     */
    private final ReplyMessage reply;
    private IOR forwardedIOR;

    public ClientResponseImpl(Connection conn, byte[] buffer, ReplyMessage msg, int startMsgOffset)
    {
        super(conn, buffer, msg, startMsgOffset);
        this.reply = msg;
    }

    public int getRequestId()
    {
        return reply.getRequestId();
    }

    public boolean isLocationForward()
    {
        int status = reply.getReplyStatus();
        return status == ReplyMessage.LOCATION_FORWARD || status == ReplyMessage.LOCATION_FORWARD_PERM;
    }

    /** The IOR a LOCATION_FORWARD reply carries (read from the body on first call). */
    public IOR getForwardedIOR()
    {
        // The IOR is read from the body only once and then cached, because a second read would
        // take bytes past it. It stays null for any reply that is not a forward.
        if (forwardedIOR == null && isLocationForward()) {
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((ORB) orb);
            ior.read(this);
            forwardedIOR = ior;
        }
        return forwardedIOR;
    }

    public boolean isSystemException()
    {
        return reply.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION;
    }

    public SystemException getSystemException()
    {
        return reply.getSystemException();
    }

    public boolean isUserException()
    {
        return reply.getReplyStatus() == ReplyMessage.USER_EXCEPTION;
    }

    /** The user exception's repository id; it stays in the stream for the stub's helper. */
    public String peekUserExceptionId()
    {
        return reply.getExceptionId();
    }

    public ServiceContext getServiceContext(int id)
    {
        // The first context with a matching id wins; the result is null when none matches.
        for (ServiceContext sc : getServiceContextList()) {
            if (sc.getId() == id) {
                return sc;
            }
        }
        return null;
    }

    public ServiceContext[] getServiceContextList()
    {
        ServiceContext[] contexts = reply.getServiceContexts();
        // A reply without contexts gives an empty array, so callers can loop over it without a
        // null check.
        return contexts == null ? new ServiceContext[0] : contexts;
    }

    public boolean isNeedsAddressingMode()
    {
        return reply.getReplyStatus() == ReplyMessage.NEEDS_ADDRESSING_MODE;
    }

    public short getAddressingDisposition()
    {
        return reply.getAddressingDisposition();
    }
}
