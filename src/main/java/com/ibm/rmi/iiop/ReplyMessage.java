package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;

/**
 * GIOP Reply: request id, reply status and service contexts (GIOP 1.2: body aligned on 8). Reading
 * also takes from the body what the status says: the system exception, the user exception id
 * (left in the stream for the stub) or the addressing disposition wanted.
 */
public class ReplyMessage extends Message
{
    public static final int NO_EXCEPTION = 0;
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;
    public static final int LOCATION_FORWARD_PERM = 4;
    public static final int NEEDS_ADDRESSING_MODE = 5;

    private int replyStatus;
    private ServiceContext[] serviceContexts;
    private String exceptionId;
    private SystemException systemException;
    private short addressingDisposition;

    /** A reply; serviceContexts is a ServiceContext[] or null (set later with setServiceContexts). */
    public ReplyMessage(Object serviceContexts, int requestId, int replyStatus, byte major, byte minor)
    {
        super(major, minor);
        setType(GIOPReply);
        this.serviceContexts = (ServiceContext[]) serviceContexts;
        this.requestId = requestId;
        this.replyStatus = replyStatus;
    }

    public int getReplyStatus()
    {
        return replyStatus;
    }

    public String getExceptionId()
    {
        return exceptionId;
    }

    public SystemException getSystemException()
    {
        return systemException;
    }

    short getAddressingDisposition()
    {
        return addressingDisposition;
    }

    ServiceContext[] getServiceContexts()
    {
        return serviceContexts;
    }

    void setServiceContexts(ServiceContext[] serviceContexts)
    {
        this.serviceContexts = serviceContexts;
    }

    @Override
    protected void readHeader(CDRInputStream in)
    {
        // GIOP 1.0 and 1.1 put the service contexts first; 1.2 puts them after request id and
        // status and then aligns the body on 8. writeHeader must keep the same order for each
        // version.
        if (preGIOP12()) {
            serviceContexts = readServiceContexts(in);
            readRequestIdOnce(in);
            replyStatus = in.read_ulong();
        } else {
            readRequestIdOnce(in);
            replyStatus = in.read_ulong();
            serviceContexts = readServiceContexts(in);
            alignBody(in);
        }
        // The status decides what else is taken from the body; NO_EXCEPTION and both
        // LOCATION_FORWARD statuses leave the body untouched for the caller.
        switch (replyStatus) {
        case USER_EXCEPTION:
            // Only peeked: the stub reads the id again when it unmarshals the user exception.
            exceptionId = peekString(in);
            break;
        case SYSTEM_EXCEPTION:
            // Consumed here, so the stream is left past the system exception.
            systemException = Utility.readSystemException(in);
            break;
        case NEEDS_ADDRESSING_MODE:
            addressingDisposition = in.read_short();
            break;
        default:
            break;
        }
    }

    @Override
    protected void writeHeader(CDROutputStream os)
    {
        if (preGIOP12()) {
            writeServiceContexts(os, serviceContexts);
            os.write_ulong(requestId);
            os.write_ulong(replyStatus);
        } else {
            os.write_ulong(requestId);
            os.write_ulong(replyStatus);
            writeServiceContexts(os, serviceContexts);
            // Must match the alignBody in readHeader, or the two sides would disagree on where the
            // body starts.
            alignBody(os);
        }
    }

    /** Reads a string and puts the stream back where it was (within the current fragment). */
    private static String peekString(CDRInputStream in)
    {
        byte[] buf = in.buf;
        // Every position field is saved, not only pos, so the stream is exactly as it was before
        // read_string.
        int pos = in.pos, end = in.end, msgStart = in.msgStart, initialOffset = in.initialOffset;
        String s = in.read_string();
        in.buf = buf;
        in.pos = pos;
        in.end = end;
        in.msgStart = msgStart;
        in.initialOffset = initialOffset;
        return s;
    }
}
