package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ORB as seen by connections and streams: their settings, request ids, the service contexts
 * this ORB sends, its code sets, its code base object and the worker threads.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
{
    public static long orbLoadTime = System.currentTimeMillis();
    private static int instanceCount;
    public int thisInstanceNumber;

    /** Service context id of the partner version. */
    private static final int PARTNER_VERSION_CONTEXT = 0x49424D12;
    /** The stream format version this ORB writes custom marshalled values in. */
    private static final byte STREAM_FORMAT_VERSION = 2;

    /** Settings read by set_parameters in the concrete ORB (DESIGN 3). */
    protected int bufferSize = 2048;
    protected int requestTimeout;
    protected int locateRequestTimeout;
    protected int fragmentTimeout;
    protected boolean allowUserInterrupt;
    protected short addressingDisposition;
    protected int socketWriteTimeout;
    protected boolean commTrace;
    protected byte maxGIOPMinor = 2;
    protected boolean alwaysSendConnectionContexts;
    protected boolean cbSupported;
    protected boolean useWorkQueue = true;
    /**
     * Outgoing GIOP 1.2 messages are split at 1024 bytes unless set otherwise.
     */
    protected int fragmentSize = 1024;
    protected PMIPlugin pmiServer;
    protected LSDPlugin lsdPlugin;

    private final AtomicInteger requestIds = new AtomicInteger();
    private final com.ibm.rmi.CodeSetComponentInfo codeSets = new com.ibm.rmi.CodeSetComponentInfo();
    private ServiceContext partnerCtx;
    private ServiceContext streamFormatCtx;
    private org.omg.CORBA.Object codeBaseServant;
    /** Made on first use; guarded by this ORB's lock. */
    protected ThreadPool threadPool;

    protected ORB()
    {
        // The counter is class-wide and guarded by the class lock, so instance numbers are unique
        // across ORBs, starting at 1.
        synchronized (ORB.class) {
            thisInstanceNumber = ++instanceCount;
        }
    }

    public int getBufferSize() { return bufferSize; }
    public int getRequestTimeout() { return requestTimeout; }
    public int getLocateRequestTimeout() { return locateRequestTimeout; }
    public int getFragmentTimeout() { return fragmentTimeout; }
    public boolean getAllowUserInterrupt() { return allowUserInterrupt; }
    public short getAddressingDisposition() { return addressingDisposition; }
    public PMIPlugin getPMIServer() { return pmiServer; }
    public LSDPlugin getLSDPlugin() { return lsdPlugin; }
    public int getSocketWriteTimeout() { return socketWriteTimeout; }
    public boolean CommTraceIsEnabled() { return commTrace; }
    public byte getMaxGIOPMinor() { return maxGIOPMinor; }
    public boolean alwaysSendConnectionContexts() { return alwaysSendConnectionContexts; }
    public boolean getCbSupported() { return cbSupported; }
    public boolean useWorkQueue() { return useWorkQueue; }

    /** Bytes at which outgoing GIOP 1.2 messages are fragmented; 0 never fragments. */
    public int getFragmentSize() { return fragmentSize; }

    /** The next request id of this ORB. */
    public int nextRequestId()
    {
        // Ids start at 1 and stay unique across threads. After Integer.MAX_VALUE they wrap to
        // negative values.
        return requestIds.incrementAndGet();
    }

    /** An encapsulation stream. */
    public CDROutputStream newOutputStream()
    {
        return new IIOPOutputStream(this, true);
    }

    public CDROutputStream newOutputStream(Connection conn)
    {
        return new IIOPOutputStream(this, conn);
    }

    public CDROutputStream newOutputStream(Connection conn, byte major, byte minor)
    {
        return new IIOPOutputStream(this, conn, major, minor);
    }

    /**
     * Partner version context: ushort extended value, then ulong major << 16 | minor, the order in
     * which ClientDelegate.consumeServiceContexts reads it.
     */
    public synchronized ServiceContext getPartnerServiceCtx()
    {
        // The context is built once under this ORB's lock and the same instance is returned on
        // every call.
        if (partnerCtx == null) {
            IIOPOutputStream os = new IIOPOutputStream(this, true);
            // The data is an encapsulation, so it starts with the byte order, before the fields
            // the reader expects.
            os.putEndian();
            os.write_ushort(PartnerVersionUtil.EXTENDED);
            os.write_ulong(PartnerVersionUtil.pack(PartnerVersionUtil.MAJOR, PartnerVersionUtil.MINOR));
            partnerCtx = new ServiceContext(PARTNER_VERSION_CONTEXT, os.toByteArray());
            os.releaseBuffer();
        }
        return partnerCtx;
    }

    /** Stream format version context: one octet, the version. */
    public synchronized ServiceContext getStreamFormatVersionCtx()
    {
        if (streamFormatCtx == null) {
            IIOPOutputStream os = new IIOPOutputStream(this, true);
            // The same encapsulation layout: the byte order first, then the single version octet.
            os.putEndian();
            os.write_octet(STREAM_FORMAT_VERSION);
            streamFormatCtx = new ServiceContext(org.omg.IOP.RMICustomMaxStreamFormat.value, os.toByteArray());
            os.releaseBuffer();
        }
        return streamFormatCtx;
    }

    /** This ORB's SendingContext run time, connected to this ORB on first use. */
    public synchronized org.omg.CORBA.Object getCodeBaseServant(Connection conn)
    {
        if (codeBaseServant == null) {
            // The field is set only after connect returns, so a failed connect leaves it null and
            // the next call tries again.
            org.omg.CORBA.Object cb = javax.rmi.CORBA.Util.createValueHandler().getRunTimeCodeBase();
            connect(cb);
            codeBaseServant = cb;
        }
        return codeBaseServant;
    }

    public com.ibm.rmi.CodeSetComponentInfo getCodeSetComponentInfo()
    {
        return codeSets;
    }

    public synchronized ThreadPool getThreadPool()
    {
        if (threadPool == null) {
            // Made on first use under this ORB's lock, so all callers share one pool.
            threadPool = new ThreadPool();
        }
        return threadPool;
    }
}
