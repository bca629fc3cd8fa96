package com.ibm.rmi.iiop;

import com.ibm.rmi.util.Utility;

import org.omg.CORBA.SystemException;

/**
 * GIOP LocateReply: request id and locate status (GIOP 1.2: body aligned on 8). Reading also takes
 * the system exception or the addressing disposition from the body; a forward IOR is left in the
 * stream for the caller.
 */
public class LocateReplyMessage extends Message
{
    public static final int UNKNOWN_OBJECT = 0;
    public static final int OBJECT_HERE = 1;
    public static final int OBJECT_FORWARD = 2;
    public static final int SYSTEM_EXCEPTION = 4;
    public static final int NEEDS_ADDRESSING_MODE = 5;

    private int locateStatus;
    private short addressingDisposition;
    private SystemException systemException;

    public LocateReplyMessage(int requestId, int locateStatus, byte major, byte minor)
    {
        super(major, minor);
        setType(GIOPLocateReply);
        this.requestId = requestId;
        this.locateStatus = locateStatus;
    }

    public int getLocateReplyStatus()
    {
        return locateStatus;
    }

    public short getAddressingDisposition()
    {
        return addressingDisposition;
    }

    public SystemException getSystemException()
    {
        return systemException;
    }

    @Override
    protected void readHeader(CDRInputStream in)
    {
        // When fragments follow, IIOPInputStream may have read the id already.
        readRequestIdOnce(in);
        locateStatus = in.read_ulong();
        if (!preGIOP12()) {
            // In GIOP 1.2 the body starts on a multiple of 8. Padding is skipped only while data
            // is left.
            alignBody(in);
        }
        // Only these two statuses carry data that is read here. An OBJECT_FORWARD IOR stays in the
        // stream for the caller.
        if (locateStatus == SYSTEM_EXCEPTION) {
            systemException = Utility.readSystemException(in);
        } else if (locateStatus == NEEDS_ADDRESSING_MODE) {
            addressingDisposition = in.read_short();
        }
    }

    @Override
    protected void writeHeader(CDROutputStream os)
    {
        // Only the id, the status and the 1.2 padding are written here. Nothing after them is
        // written by this method.
        os.write_ulong(requestId);
        os.write_ulong(locateStatus);
        if (!preGIOP12()) {
            alignBody(os);
        }
    }
}
