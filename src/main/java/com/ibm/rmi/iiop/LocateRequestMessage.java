package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

/**
 * GIOP LocateRequest: request id and target (GIOP 1.2 TargetAddress, else the object key).
 */
public class LocateRequestMessage extends Message
{
    /**
     * A locate request for ior, addressed in the disposition given. serverInterimIor is not used
     * (the target is always ior).
     */
    public LocateRequestMessage(int requestId, IOR ior, IOR serverInterimIor, byte major, byte minor,
                                short addressingDisposition)
    {
        this(major, minor);
        this.requestId = requestId;
        this.target = ior;
        // The key is taken from the IOR's profile. writeTarget sends it for GIOP 1.0/1.1 and for
        // disposition 0.
        this.objectKey = ((com.ibm.rmi.Profile) ior.getProfile()).getObjectKey();
        // writeTarget uses this value: 0 sends the key, 1 sends the first profile, and any other
        // value sends the whole IOR.
        this.disposition = addressingDisposition;
    }

    /** A locate request read from the wire. */
    LocateRequestMessage(byte major, byte minor)
    {
        super(major, minor);
        setType(GIOPLocateRequest);
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb)
    {
        // targetNeedsReAddressing compares against this ORB's disposition. While it is null, the
        // answer is always false.
        this.orb = orb;
    }

    public boolean needsReAddressing()
    {
        return targetNeedsReAddressing();
    }

    public ObjectKey getObjectKeyObject()
    {
        // Each call wraps the same key bytes in a new ObjectKey.
        return new ObjectKey(objectKey);
    }

    @Override
    protected void readHeader(CDRInputStream in)
    {
        readRequestIdOnce(in);
        readTarget(in);
    }

    @Override
    protected void writeHeader(CDROutputStream os)
    {
        os.write_ulong(requestId);
        writeTarget(os);
    }
}
