package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.IOP.CodeSets;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A request read by a server, from which the servant reads its arguments; it is also the
 * servant's ResponseHandler, whose replies are ServerResponseImpl streams. Before dispatch,
 * runInterceptors() takes the connection settings the client sent (code sets, partner version,
 * code base, stream format version) and runs the server interceptors.
 */
public class ServerRequestImpl extends IIOPInputStream implements ServerRequestReader, ResponseHandler
{
    /**
     * Service context id of the partner version context, whose encapsulation holds a ushort then a
     * ulong.
     */
    private static final int PARTNER_VERSION = 0x49424D12;

    private final RequestMessage request;
    /** The exception an interceptor left: a SystemException or a ForwardRequest. */
    private Exception pendingException;

    public ServerRequestImpl(Connection conn, byte[] buffer, RequestMessage msg, int startMsgOffset)
    {
        super(conn, buffer, msg, startMsgOffset);
        this.request = msg;
    }

    public ObjectKey getObjectKeyObject()
    {
        return request.getObjectKeyObject();
    }

    public String getOperation()
    {
        return request.getOperation();
    }

    public int getRequestId()
    {
        return request.getRequestId();
    }

    public ServiceContext[] getServiceContextList()
    {
        ServiceContext[] contexts = request.getServiceContexts();
        // Never null: an empty array when the request had no contexts, so callers can loop without
        // a check.
        return contexts == null ? new ServiceContext[0] : contexts;
    }

    public boolean isOneWay()
    {
        return !request.isResponseExpected();
    }

    /**
     * Takes the request's service contexts into the connection, then runs the server interceptors;
     * a SystemException or ForwardRequest from them becomes the pending exception.
     */
    public void runInterceptors()
    {
        // Runs first, so the connection already holds the client's code sets and versions when the
        // interceptors run.
        consumeServiceContexts();
        try {
            ((ORB) orb).getInterceptorManager().iterateReceiveRequest(new ServerRequestInfoImpl(this));
        } catch (SystemException | ForwardRequest e) {
            pendingException = e;
        }
    }

    public boolean hasException()
    {
        return pendingException != null;
    }

    /** The reply for the pending exception: a system exception, or LOCATION_FORWARD for a ForwardRequest. */
    public OutputStream createPendingExceptionResponse()
    {
        // Call only when hasException() is true. Anything but a ForwardRequest is cast to
        // SystemException.
        if (pendingException instanceof ForwardRequest) {
            ReplyMessage reply = reply(null, ReplyMessage.LOCATION_FORWARD);
            return new ServerResponseImpl(this, reply, ((ORB) orb).objectToIOR(((ForwardRequest) pendingException).forward),
                                          true);
        }
        return createSystemExceptionResponse((SystemException) pendingException);
    }

    public OutputStream createReply()
    {
        return new ServerResponseImpl(this, reply(null, ReplyMessage.NO_EXCEPTION), null, true);
    }

    /** The reply for a user exception: the servant writes the exception (id first) into it. */
    public OutputStream createExceptionReply()
    {
        return new ServerResponseImpl(this, reply(null, ReplyMessage.USER_EXCEPTION), null, true);
    }

    public ServerResponseImpl createNeedsAddressingMode(short addressingDisposition)
    {
        ServerResponseImpl response = new ServerResponseImpl(this, reply(null, ReplyMessage.NEEDS_ADDRESSING_MODE),
                                                             null, false);
        response.write_short(addressingDisposition);
        return response;
    }

    /** The reply for ex; a cause (a servant's Java exception) goes along as UnknownExceptionInfo. */
    public ServerResponseImpl createSystemExceptionResponse(SystemException ex)
    {
        ServiceContext[] contexts = null;
        if (ex.getCause() != null) {
            // The cause is written in its own stream, byte order first, as a service context
            // encapsulation needs.
            IIOPOutputStream os = (IIOPOutputStream) ((ORB) orb).newOutputStream(getConnection(), giopMajor, giopMinor);
            os.putEndian();
            os.write_value(ex.getCause());
            contexts = new ServiceContext[] { new ServiceContext(UnknownExceptionInfo.value, os.toByteArray()) };
            // The context data is taken before the buffer is released; keep this order.
            os.releaseBuffer();
        }
        ServerResponseImpl response = new ServerResponseImpl(this, reply(contexts, ReplyMessage.SYSTEM_EXCEPTION),
                                                             null, true);
        // The exception follows the header as the reply body.
        Utility.writeSystemException(ex, response);
        return response;
    }

    /** A cancelled request gets no reply: ex is only kept as the request's outcome. */
    public void createDummyExceptionResponse(SystemException ex)
    {
        // Replaces any pending exception, so hasException() becomes true.
        pendingException = ex;
    }

    private ReplyMessage reply(ServiceContext[] contexts, int status)
    {
        return new ReplyMessage(contexts, request.getRequestId(), status, giopMajor, giopMinor);
    }

    private void consumeServiceContexts()
    {
        Connection conn = getConnection();
        for (ServiceContext sc : getServiceContextList()) {
            byte[] data = sc.getContextData();
            switch (sc.getId()) {
            case CodeSets.value: {
                com.ibm.rmi.CodeSetComponentInfo.CodeSetContext csc =
                    com.ibm.rmi.CodeSetComponentInfo.CodeSetContext.read(encapsulation(data));
                conn.setCodeSets(csc.getCharCodeSet(), csc.getWCharCodeSet());
                break;
            }
            case SendingContextRunTime.value:
                // The code base reference is kept as raw bytes; it is not decoded here.
                conn.setCodeBaseRefByteArray(data);
                break;
            case RMICustomMaxStreamFormat.value:
                // After the byte-order octet, the first octet is the stream format version.
                conn.setStreamFormatVersion(encapsulation(data).read_octet());
                break;
            case PARTNER_VERSION: {
                CDRInputStream in = encapsulation(data);
                // The ushort comes before the ulong; the reads must keep this order.
                short extended = in.read_ushort();
                int version = in.read_ulong();
                // Version 0 means the ORB11 partner with minor 0; otherwise major and minor are
                // unpacked from the one ulong.
                if (version == 0) {
                    conn.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, extended);
                } else {
                    conn.setPartnerVersion(PartnerVersionUtil.unpackMajor(version),
                                           PartnerVersionUtil.unpackMinor(version), extended);
                }
                break;
            }
            // Other context ids are ignored here.
            default:
                break;
            }
        }
    }

    private CDRInputStream encapsulation(byte[] data)
    {
        // Reads the whole array; consumeEndian takes the leading byte-order octet so the rest is
        // read in the sender's order.
        CDRInputStream in = new CDRInputStream((ORB) orb, data, data.length);
        in.consumeEndian();
        return in;
    }
}
