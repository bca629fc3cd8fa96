package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A reply written by a server: the Reply message header (with the reply service contexts until
 * the connection is past its initial contexts), the forward IOR of a LOCATION_FORWARD, then what
 * the servant writes. A fragmentable GIOP 1.2 reply goes out in fragments past the fragment size.
 */
public class ServerResponseImpl extends IIOPOutputStream
{
    private boolean initialContexts;

    /**
     * The reply to request; forwardIOR (or null) is written as the body; fragmentable says whether
     * the reply may be sent in fragments.
     */
    public ServerResponseImpl(ServerRequestReader request, ReplyMessage reply, IOR forwardIOR, boolean fragmentable)
    {
        // connectionOf casts, so request must be an IIOPInputStream.
        super(connectionOf(request).getORB(), connectionOf(request), reply.getGIOPMajor(), reply.getGIOPMinor());
        ORB orb = conn.getORB();
        List<ServiceContext> contexts = new ArrayList<>();
        if (reply.getServiceContexts() != null) {
            contexts.addAll(Arrays.asList(reply.getServiceContexts()));
        }
        // The partner context and the connection's reply list go on every reply when the ORB says
        // so; otherwise they go only until the connection is past its initial reply contexts.
        if (orb.alwaysSendConnectionContexts() || !conn.isPostInitialReplyContexts()) {
            contexts.add(orb.getPartnerServiceCtx());
            ServiceContext[] replyContexts = conn.getServiceContextReplyList();
            if (replyContexts != null) {
                contexts.addAll(Arrays.asList(replyContexts));
            }
            initialContexts = true;
        }
        // Must be set before the header is written below.
        reply.setServiceContexts(contexts.toArray(new ServiceContext[0]));
        setMessage(reply);
        if (!orb.useChannelFramework()) {
            reply.write(this);
        } else {
            // the message context puts the header before the body: the body starts at its length
            initialOffset = reply.headerLength();
        }
        // Written right after the header, so the forward IOR is the body of a LOCATION_FORWARD.
        if (forwardIOR != null) {
            forwardIOR.write(this);
        }
        // Fragments only for GIOP 1.2, when allowed and the ORB's size is positive; otherwise the
        // reply is one message.
        if (fragmentable && !reply.preGIOP12() && orb.getFragmentSize() > 0) {
            setFragmentSize(orb.getFragmentSize());
        }
    }

    /** Whether this reply carries the initial reply contexts. */
    public boolean replyHasInitialContexts()
    {
        return initialContexts;
    }

    private static Connection connectionOf(ServerRequestReader request)
    {
        return ((IIOPInputStream) request).getConnection();
    }
}
