package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;

/**
 * GIOP Request: request id, whether a response is expected, the target, the operation and the
 * service contexts, in the GIOP 1.0, 1.1 or 1.2 layout (1.2: TargetAddress, body aligned on 8).
 */
public class RequestMessage extends Message
{
    private boolean responseExpected;
    private String operation;
    private ServiceContext[] serviceContexts;
    /** Length of the (unused) GIOP 1.0/1.1 principal; lets a new header keep the body's alignment. */
    int principalLength;

    /** A request read from the wire; read() fills it. */
    public RequestMessage(byte major, byte minor)
    {
        super(major, minor);
        setType(GIOPRequest);
    }

    /** A request to send to target, addressed in the disposition given. */
    RequestMessage(IOR target, ServiceContext[] serviceContexts, int requestId, boolean responseExpected,
                          String operation, byte major, byte minor, short disposition)
    {
        this(major, minor);
        this.target = target;
        // The cast needs a non-null target whose profile is a com.ibm.rmi.Profile; anything else
        // throws.
        this.objectKey = ((com.ibm.rmi.Profile) target.getProfile()).getObjectKey();
        this.serviceContexts = serviceContexts;
        this.requestId = requestId;
        this.responseExpected = responseExpected;
        this.operation = operation;
        this.disposition = disposition;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
    }

    public boolean needsReAddressing()
    {
        return targetNeedsReAddressing();
    }

    public ObjectKey getObjectKeyObject()
    {
        // A new ObjectKey on every call.
        return new ObjectKey(objectKey);
    }

    boolean isResponseExpected()
    {
        return responseExpected;
    }

    String getOperation()
    {
        return operation;
    }

    ServiceContext[] getServiceContexts()
    {
        return serviceContexts;
    }

    @Override
    protected void readHeader(CDRInputStream in)
    {
        // The field order differs by version; readHeader and writeHeader must follow the same
        // layout.
        if (preGIOP12()) {
            serviceContexts = readServiceContexts(in);
            readRequestIdOnce(in);
            responseExpected = in.read_boolean();
            // GIOP 1.1 has three reserved octets after the response flag; 1.0 has none.
            if (getGIOPMinor() == 1) {
                in.read_octet_array(new byte[3], 0, 3);
            }
            readTarget(in);
            operation = in.read_string();
            readOctets(in); // principal
        } else {
            readRequestIdOnce(in);
            // Only bit 0 of the GIOP 1.2 response flags is taken as "response expected".
            responseExpected = (in.read_octet() & 1) != 0;
            in.read_octet_array(new byte[3], 0, 3);
            readTarget(in);
            operation = in.read_string();
            serviceContexts = readServiceContexts(in);
            alignBody(in);
        }
    }

    @Override
    protected void writeHeader(CDROutputStream os)
    {
        if (preGIOP12()) {
            writeServiceContexts(os, serviceContexts);
            os.write_ulong(requestId);
            os.write_boolean(responseExpected);
            if (getGIOPMinor() == 1) {
                os.write_octet_array(new byte[3], 0, 3);
            }
            writeTarget(os);
            os.write_string(operation);
            // Zero-filled principal; with principalLength never set it is empty.
            writeOctets(os, new byte[principalLength]);
        } else {
            os.write_ulong(requestId);
            // Writes 3 (both low bits) when a response is expected and 0 for a oneway; readHeader
            // checks only bit 0.
            os.write_octet((byte) (responseExpected ? 3 : 0));
            // Three reserved octets, matching the read in readHeader.
            os.write_octet_array(new byte[3], 0, 3);
            writeTarget(os);
            os.write_string(operation);
            writeServiceContexts(os, serviceContexts);
            alignBody(os);
        }
    }
}
