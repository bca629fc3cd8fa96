package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.util.Arrays;

import org.omg.CORBA.SystemException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A request written by a client: the Request message header, then the arguments the stub writes.
 * GIOP 1.2 requests go out in fragments when they pass the ORB's fragment size. invoke() sends it
 * and waits for the reply; reInvoke() sends the same arguments to another target.
 */
public class ClientRequestImpl extends IIOPOutputStream implements ClientRequest
{
    private final com.ibm.CORBA.iiop.ORB iiopOrb;
    private final String operation;
    private final boolean oneWay;
    private final org.omg.CORBA.Object self;
    private IOR target;
    private ServiceContext[] serviceContexts;
    /** Buffer offset of the first argument byte (after the header). */
    private int bodyStart;
    /** The message as sent by invoke(), kept for reInvoke(). */
    private byte[] sent;
    private boolean marshalComplete;
    private boolean fragmentable;
    private SystemException cachedException;
    private ForwardRequest cachedForward;
    private ClientRequestInfoImpl info;
    private int retryCount;
    private IOR retryIOR;
    private long marshalStartTime;

    /** A request on conn for operation on target, in GIOP major.minor; runs the send_request interceptors. */
    public ClientRequestImpl(com.ibm.CORBA.iiop.ORB orb, Connection conn, IOR target, String operation,
                             boolean oneWay, byte major, byte minor, org.omg.CORBA.Object self)
    {
        super(orb, conn, major, minor);
        this.iiopOrb = orb;
        this.target = target;
        this.operation = operation;
        this.oneWay = oneWay;
        this.self = self;
        // begin() comes first so the interceptors see the request id, header and service contexts.
        begin(conn, 0);
        sendRequest();
    }

    /** A new request id and header for conn; principalLength pads a GIOP 1.0/1.1 header. */
    private void begin(Connection conn, int principalLength)
    {
        // Fragmenting is off while the header is written, so the header is never split; it is set
        // again at the end of begin().
        setFragmentSize(0);
        setConnection(conn);
        serviceContexts = conn.getServiceContexts(target, giopMajor, giopMinor);
        RequestMessage m = new RequestMessage(target, serviceContexts, iiopOrb.nextRequestId(), !oneWay, operation,
                                              giopMajor, giopMinor, conn.getAddressingDisposition());
        m.principalLength = principalLength;
        setMessage(m);
        // With the channel framework no header is written here, and bodyStart is the write offset
        // as it stands.
        if (!iiopOrb.useChannelFramework()) {
            m.write(this);
        }
        bodyStart = byteBuf.getWriteOffset();
        // Only GIOP 1.2 and later requests fragment.
        fragmentable = !m.preGIOP12() && iiopOrb.getFragmentSize() > 0;
        setFragmentSize(fragmentable ? iiopOrb.getFragmentSize() : 0);
    }

    /** Runs the send_request interceptors; a SystemException or ForwardRequest is kept for throwCachedException(). */
    private void sendRequest()
    {
        InterceptorManager im = iiopOrb.getInterceptorManager();
        if (im.haveClientInterceptors()) {
            try {
                im.iterateSendRequest(getClientRequestInfo());
            } catch (SystemException e) {
                cachedException = e;
            } catch (ForwardRequest e) {
                cachedForward = e;
            }
        }
    }

    public void throwCachedException() throws ForwardRequest
    {
        if (cachedException != null) {
            throw cachedException;
        }
        if (cachedForward != null) {
            throw cachedForward;
        }
    }

    public boolean isMarshalComplete()
    {
        return marshalComplete;
    }

    public boolean isFragmentable()
    {
        return fragmentable;
    }

    public ClientRequestInfoImpl getClientRequestInfo()
    {
        if (info == null) {
            info = new ClientRequestInfoImpl(this, self);
        }
        return info;
    }

    /** Sends the request; the reply, or null for a oneway request. */
    public ClientResponse invoke()
    {
        marshalComplete = true;
        // Once the first fragment has gone, the buffer no longer holds the whole message, so it is
        // not kept.
        if (!isFirstFragSent()) {
            sent = getBuffer();
        }
        return (ClientResponse) conn.send(this, oneWay);
    }

    /** Sends the arguments already written to ior: new connection, request id and header, same body. */
    public void reInvoke(IOR ior)
    {
        // The body is copied out before the buffer is reset and bodyStart is moved.
        byte[] body = Arrays.copyOfRange(sent, bodyStart, sent.length);
        int oldBodyStart = bodyStart;
        target = ior;
        Connection c = iiopOrb.getClientGIOP().getConnection(ior);
        byteBuf.reset();
        begin(c, 0);
        // The body's bytes were aligned for the old bodyStart, so the new one must differ from it
        // by a multiple of 8. Example: old 60, new 57 gives 3 bytes of principal padding.
        if (msg.preGIOP12() && (bodyStart - oldBodyStart) % 8 != 0) {
            // GIOP 1.0/1.1 bodies are not aligned on 8: pad the principal so the body keeps its alignment
            byteBuf.reset();
            begin(c, Math.floorMod(oldBodyStart - bodyStart, 8));
        }
        byteBuf.write(body, 0, body.length);
        // Clears the per-send state so the new header and body go out as a fresh message.
        firstFragSent = false;
        lastFragSent = false;
        requestCancelled = false;
        firstMsgType = -1;
        call = null;
        cachedException = null;
        cachedForward = null;
        info = null;
        // The send_request interceptors run again for the new target.
        sendRequest();
    }

    public boolean isOneWay()
    {
        return oneWay;
    }

    public int getRequestId()
    {
        return msg.getRequestId();
    }

    public String getOperation()
    {
        return operation;
    }

    /** The request service contexts sent. */
    public ServiceContext[] getServiceContexts()
    {
        return serviceContexts;
    }

    public IOR getTarget()
    {
        return target;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void incRetryCount()
    {
        retryCount++;
    }

    public void setRetryCount(int count)
    {
        retryCount = count;
    }

    public IOR getRetryIOR()
    {
        return retryIOR;
    }

    public void setRetryIOR(IOR ior)
    {
        retryIOR = ior;
    }

    public long getMarshalStartTime()
    {
        return marshalStartTime;
    }

    public void setMarshalStartTime(long time)
    {
        marshalStartTime = time;
    }
}
