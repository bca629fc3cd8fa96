package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.giop.GIOPClientLink;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

public class Connection
                implements
                    CDRConnection,
                    com.ibm.CORBA.iiop.PartnerVersion,
                    ORBConnection,
                    GIOPConnectionInfo
{
    private static final String CLASS = Connection.class.getName();
    private static final boolean NO_RESPONSE_EXPECTED = false;
    private static final boolean RESPONSE_EXPECTED = true;

    // Object to mark the end of fragmentation
    public final static Object END_FRAG = new Object();
    // Object to mark a cancelled request
    public final static Object CANCEL_REQUEST = new Object();

    // used for the modified LRU algorithm
    private static AtomicLong globalTimeCounter = new AtomicLong(0L);

    // Remembered so they can be used in traces in the
    // event that all buffers were actually released to the pool and
    // the transportConnection was removed.
    private int localPort = -1;
    private int remotePort = -1;
    private String remoteHost;
    private String localHost;

    // Flag that indicates we're in socket write code
    public volatile boolean inWriteBlock = false;

    // Flag that indicate the socket channel is stuck in the write code
    public volatile boolean stuckInWriteBlock = false;

    // Flag that indicates we had to give up writing after the tcpChannelWriteTimeout period
    public volatile boolean writeTimeoutOccured = false;

    /**
     * This flag ensures getRemoveToken returns removeToken at most once.
     */
    private AtomicBoolean tokenAddedInRemovalList = new AtomicBoolean(false);

    /**
     * Reference to the ORB. Used for serialization and calling requests.
     */
    protected ORB orb;

    /**
     * Timestamp of the least recently used time
     */
    protected volatile long timeStamp = 0;

    /**
     * Modified global LRU algorithm. For the connection, determine the
     * number of uses and number of switches and estimate the age on this base.
     */
    private long useCount = 0; // number of times we've been used
    private long switchCount = 0; // number of thread switches

    /**
     * ThreadLocal keeps tracks of the number of use counts per thread.
     */
    private ThreadLocal threadLocal = new ThreadLocal();

    // create Class specific object instead of global lock
    static private class CountLock {
    };

    /**
     * This guards useCount and switchCount, which are updated together.
     */
    private Object countMutex = new CountLock();

    /**
     * Flag indicating whether this is client or server side connection.
     */
    protected boolean isServer = false;

    /**
     * Hashtable of incoming fragments.
     */
    private final Hashtable fragments;

    /**
     * Hashtable of outgoing calls.
     */
    private final Hashtable out_calls = new Hashtable();

    /**
     * Count active request handling threads
     */
    protected int requestCount = 0;

    /*
     * Server side which created this Connection object.
     * Used to coordinate server shutdown and closure of Connections
     */
    protected ServerGIOP server;

    /**
     * These are set from the first received message.
     */
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 0;

    private boolean firstMessage = true;

    /**
     * The newConnection flag is true until the first sendMessage() is performed.
     * This flag protects against a Connection being closed before the first
     * remote invocation has been attempted.  ie. the Connection is busy if
     * we haven't yet finished the initial handshake.
     */
    private boolean newConnection = true;

    // Context flags
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;

    // Set of character encoding sets negotiated for connection
    private int tcsChar = 0;
    private int tcsWChar = 0;

    // IOR used as bytes to send as SENDING_CONTEXT
    private WsByteBuffer[] codeBaseServerIORBytes;
    private byte[] codeBaseServerIORByteArray;

    // IOR for code base corresponding to sending context sent to partner
    private IOR codeBaseServerIOR = null;

    // Code base delegate used to get fully value descriptors
    private FVDCodeBaseDelegate codeBaseDelegate = null;

    private final Object codeBaseServerIORLock = new Object();
    private class codeBaseServerIORByteArrayLock {
    }
    private final codeBaseServerIORByteArrayLock codeBaseByteArrayLock = new codeBaseServerIORByteArrayLock();

    private String connectionString = null;

    private State state;

    // Service contexts
    private ServiceContext[] requestContexts = null;
    private ServiceContext[] replyContexts = null;
    private ServiceContext[] connectionContexts = null;

    /**
     * InputStream used to read all messages from.
     */
     protected  InputStream inputStream;

    /**
     * Output used to send messages.
     */

     protected  OutputStream outputStream;

     protected  boolean versionIdSent = false;
    /**
     * Buffer size
     */

     byte[] buf;
     /**
      * Bytes in buf from startMsgOffset up to endDataOffset have been received but not yet
      * consumed. 0 <= startMsgOffset <= endDataOffset <= buf.length always holds.
      */
     private int startMsgOffset = 0;
     private int endDataOffset = 0;
     private int bytesAlreadyRead = 0;
     /**
      * The constructor replaces this default with the ORB's buffer size. Read-ahead into buf stops
      * at halfBufferSize.
      */
     private int bufferSize = 2*1024;
     private int halfBufferSize = bufferSize / 2;

    /**
     * Timeout for waiting for a response in milliseconds.
     */
    private final int requestTimeout;

    /**
     * Timeout for waiting for a response to a GIOP LocateRequest in milliseconds.
     */
    private final int locateTimeout;

    /**
     * Timeout for waiting for the next fragment in a series of GIOP Fragments
     * in milliseconds.
     */
    private int fragTimeout = 0;
    /**
     * This is true when fragTimeout is non-zero, and only then does getNextFragment enforce a
     * deadline.
     */
    private final boolean finiteFragTimeout;

    /**
     * Whether a user may interrupt a thread awaiting a response.
     */
    private final boolean allowUserInterrupt;

    private TransportConnection transportConnection=null;
    private Object removeToken;
    private  PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;

    /**
     * The addressing disposition to use for outgoing invocations.
     */
    private short addressingDisposition = 0;

    /**
     * Version of other party over this connection.
     * Initially unknown (-1).
     */
    private short partnerMajor = -1;
    private short partnerMinor = -1;
    private short partnerExtended = -1;

    /**
     * The stream format version used when writing custom marshaled data
     * sent over this connection.
     * version=0 means the actual value has not yet been determined.
     */
    private byte streamFormatVersion = 0;

    private final Object codesetLock = new Object();

    private final Object addrDispLock = new Object();

    private final Object replyContextsLock = new Object();

    // Marks the completion of the CodeSet Negotiation
    private boolean codeSetNegotiationCompleted = false;

    public Object getSocketWriteLock()
    {
        return socketWriteLock;
    }

    private MessageReader inputContext;
    private MessageWriter outputContext;
    private boolean processingInput = false;
    private boolean useCFW = false;
    private GIOPConnectionContext giopConnCtx;
    private CallLink callLink;
    private GIOPClientLink giopClientLink;
    private boolean fragHasCompleteMsgHdr = false;
    private boolean toReleaseCodeBaseServerIORBytes;

    // lock used to guard writes into the socket's output stream
    private Object socketWriteLock = new Object();


    public ORB getORB() {
        return orb;
    }

    public LinkedList getFragmentsList(int reqId) {
        // Returns null when no fragment list is registered for the id.
        return (LinkedList)fragments.get(reqId);
    }

    /**
     * Locates an object.
     * @exception SystemException if GIOP exception was returned.
     */
    public IOR locate(int reqId,
                      IOR ior,
                      IOR serverInterimIor,
                      byte major,
                      byte minor,
                      short addrDisp)
        {
        return _locate(reqId, ior, serverInterimIor, major, minor, addrDisp, 0);
    }

    private IOR _locate(int reqId,
                        IOR ior,
                        IOR serverInterimIor,
                        byte major,
                        byte minor,
                        short addrDisp,
                        int addressingRetries)
        {
        // Without CFW the message header is written into the stream here. With CFW it is only
        // attached to the stream.
        LocateRequestMessage msg = new LocateRequestMessage(reqId,
                                                            ior,
                                                            serverInterimIor,
                                                            major,
                                                            minor,
                                                            addrDisp);
        IIOPOutputStream ostream = (IIOPOutputStream) orb.newOutputStream(this,
                                                                          major,
                                                                          minor);
        if (!useCFW) {
            msg.write(ostream);
        }

        ostream.setMessage(msg);
        IIOPReader istream = this.send(ostream, false);

        LocateReplyMessage resp = (LocateReplyMessage) istream.getMessage();
        switch (resp.getLocateReplyStatus()) {
        case LocateReplyMessage.UNKNOWN_OBJECT:
            throw new OBJECT_NOT_EXIST
                ("LocateRequest " + reqId + " received LocateReply.UNKNOWN_OBJECT", 0x4942FC01, CompletionStatus.COMPLETED_NO);
        case LocateReplyMessage.OBJECT_HERE:
            // null means the object is reachable through the IOR given. A forward IOR is read from
            // the reply body.
            return null;
        case LocateReplyMessage.OBJECT_FORWARD:
            com.ibm.rmi.IOR forwardIor = new com.ibm.rmi.IOR(orb);
            forwardIor.read((CDRReader)istream);
            return forwardIor;
        case LocateReplyMessage.NEEDS_ADDRESSING_MODE:
          {
          // The request is retried once with the same id and the disposition the server asked for.
          // A second NEEDS_ADDRESSING_MODE reply raises INTERNAL.
          short location = resp.getAddressingDisposition();
          if(addressingRetries > 0)
            throw new INTERNAL("LocateRequest " + reqId + " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice", 0x4942F5B9, CompletionStatus.COMPLETED_NO);
          return _locate(reqId, ior, serverInterimIor,major,minor, location, addressingRetries+1);
          }
        case LocateReplyMessage.SYSTEM_EXCEPTION :
            SystemException sex = resp.getSystemException();
            throw sex;
        default:
            throw new INTERNAL("LocateRequest " + reqId + " received unknown LocateReply status: " + resp.getLocateReplyStatus(), 0x4942F585, CompletionStatus.COMPLETED_NO);

        }
    }

    // update connection statistics for LRU algorithm
    public void updateTimeStamp() {
        // Each connection has its own ThreadLocal, so there is one UseMeter per thread per
        // connection.
        UseMeter meter = (UseMeter)threadLocal.get();
        if (meter == null) {
            meter = new UseMeter();
            threadLocal.set(meter);
        }

        long oldSwitchCount = 0;
        long lastUse = meter.lastUse;


        // The counter is shared by all connections, so every stamp is unique and strictly
        // increasing, and it counts stamps rather than milliseconds.
        timeStamp = nextGlobalTimeStamp();

        long myUse;

        // A thread switch is counted when useCount has moved since this thread's last use, meaning
        // another thread used the connection in between. It is also counted on a thread's first
        // use, because lastUse starts at -1. For example, if A uses it (useCount 1), then B
        // (useCount 2, switch), then A again, lastUse 1 differs from 2 and another switch is
        // counted.
        synchronized (countMutex) {

            // update thread switch count
            if (lastUse != this.useCount) {
                oldSwitchCount = this.switchCount += 1;
            }

            // update number of uses
            myUse = this.useCount += 1;
        }

        // update myUse in the thread local meter
        meter.lastUse = myUse;
        // oldSwitchCount is non-zero only when a switch was just counted, so lastSwitch keeps the
        // switch count from this thread's last switching use.
        if (oldSwitchCount > 0) {
            meter.lastSwitch = oldSwitchCount;
        }
    }

    private static long nextGlobalTimeStamp() {
        return globalTimeCounter.incrementAndGet();
    }

    private static long getGlobalTimeStamp() {
        return globalTimeCounter.get();
    }

    /**
     * Tests the use record of this connection on the current thread.
     *
     * @return true if the current thread holds no use record for this connection
     */
    public boolean usedOnCurrentThread() {
        return threadLocal.get() == null;
    }

    /**
     * Returns the measure of suitability of this connection for the
     * currently running thread
     *
     * @return suitability
     */
    public long considerForCurrentThread() {
        if (Trc.isLoggable(1024L)) {
            Trc.begin(1024L, CLASS, "considerForCurrentThread:639");
        }
        long changeSwitches = 0, changeUses = 0;

        // get meter for current Thread
        UseMeter meter = (UseMeter) threadLocal.get();

        // store all attribute in local variables to work on them thread safe
        long age, useCount, switchCount;

        // The counts recorded at the current thread's last use are subtracted, so only activity
        // since then counts. For example, useCount 10 with meter.lastUse 7 leaves 3.
        if (meter != null) {
            // correct useCount by number of uses on current Thread
            changeUses -= meter.lastUse;
            // correct switchCount by number of thread switches on current Thread
            changeSwitches -= meter.lastSwitch;
        }
        synchronized (countMutex) {
            // correct useCount with balance of uses and maybe uses from current Thread
            useCount = changeUses + this.useCount;

            // avoid divide by zero
            if (useCount == 0) {
                // No other thread has used the connection since this thread last did, so the
                // largest possible value is returned.
                return Long.MAX_VALUE;
            }

            switchCount = changeSwitches + this.switchCount;
        }

        // Age is the number of stamps taken anywhere since this connection's last use. With age
        // 100, switchCount 4 and useCount 10 the suitability is 100 + 25 + 10 = 135.
        age = getGlobalTimeStamp() - this.timeStamp;

        // bonus switches and uses...
        long suitability = age + (age / switchCount) + (age / useCount);

        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, "suitability = " + suitability, CLASS, "considerForCurrentThread:673");
        }

        return suitability;
    }

    /**
     * Returns true if this connection is stale wrt the given one.
     * Default implementation is based on timestamp alone.
     *
     * @param obj
     *            ORBConnection
     * @return boolean
     */
    public boolean isMoreStaleThan(ORBConnection obj) {
        // fallback: always true
        if (obj == null) {
            return true;
        }

        // Stamps are unique, so of two distinct connections exactly one is more stale. The
        // argument must be a Connection, because it is cast.
        if (this.timeStamp < ((Connection)obj).timeStamp) {
            return true;
        }

        return false; // not stale
    }

    /**
     * After purge_calls removes the transport, the endpoint values remembered at that moment are
     * returned.
     */
    public synchronized  int getLocalPort() {
        if ( transportConnection != null) {
            return  transportConnection.getLocalPort();
        } else {
            return localPort;
        }


    }


    public synchronized    String getLocalHost() {
        if ( transportConnection != null) {
            return  transportConnection.getLocalHost();
        } else {
            return localHost;
        }
    }

    /**
     * Sets the state of this connection
     * @param state
     */
    private synchronized void setState(State state)
    {
        this.state = state;
        // notifyAll wakes threads in waitForStateChange, that is, callers of checkEstablished and
        // isClosed.
        notifyAll();
    }

    /**
     * Waits until the state of this connection changes
     *
     * @param state
     */
    private synchronized void waitForStateChange(State state)
    {
        while (this.state == state) {
            try {
                // Interrupts are swallowed, so only a state change ends the wait. The loop
                // re-checks after every wakeup.
                wait();
            }
            catch (InterruptedException ie) {
            }
        }
    }


    public void pmiInit() {
        if(orb !=null) {
             pmiServer=orb.getPMIServer();
        }
    }

    public void lsdInit() {
        if(orb !=null) {
             lsdPlugin=orb.getLSDPlugin();
        }
    }
    /**
     * Create new connection.
     * @param serverSide true if server side, false if not
     */
    public Connection(ORB orb, ServerGIOP server, boolean serverSide)
    {

        if( Trc.isLoggable(512L) )
        {
            Trc.begin(512L, CLASS, "<init>:795");
        }

        this.orb = (com.ibm.CORBA.iiop.ORB)orb;
        this.server = server;

        fragments = new Hashtable();

        bufferSize  = orb.getBufferSize();
        halfBufferSize = bufferSize / 2;

        this.buf = new byte[bufferSize];

        requestTimeout = orb.getRequestTimeout();
        locateTimeout = orb.getLocateRequestTimeout();
        fragTimeout = orb.getFragmentTimeout();
        // Fragment waits are bounded only when the ORB's fragment timeout is non-zero.
        finiteFragTimeout = 0 != fragTimeout;
        allowUserInterrupt = orb.getAllowUserInterrupt();

        addressingDisposition = orb.getAddressingDisposition();

        if (serverSide) {
            isServer = true;
        }

        //set correct initial state
        state = State.OPENING;

        pmiInit();

        lsdInit();

        //timestamp must be set so connection is considered more current than connection to start
        updateTimeStamp();

        if(Trc.isLoggable(512L))
            Trc.complete(512L, CLASS, "<init>:832");

    }

    /**
     * Persistent method which sets the Partner version for this connection from an external source.
     * Parameters are set once and then left.
     */

    public void setPartnerVersion(short major, short minor, short extended)
    {

        // The unlocked check is repeated under the lock. The first call with a major other than -1
        // wins, and -1 is never stored.
        if ((partnerMajor == -1) && (major != -1)) {
            synchronized(this) {
                if (partnerMajor == -1) {
                    partnerMajor    = major;
                    partnerMinor    = minor;
                    partnerExtended = extended;

                    // set flag if partner supports sending complete msg header
                    fragHasCompleteMsgHdr = PartnerVersionUtil.hasCompleteHeaderInFirstFragment(extended);

                    if (Trc.isLoggable(1024L))
                    {
                        Trc.info(1024L,
                                 "partnerVersion=0x",
                                 Trc.hex(major), ":", Trc.hex(minor), ":", Trc.hex(extended),
                                 CLASS, "setPartnerVersion:850");
                    }
                    return;
                }

            }
        }

        // Later differing versions are only traced, so the stored version never changes once set.
        if ( (partnerMajor != major) || (partnerMinor != minor) || (partnerExtended != extended) ) {
            if(Trc.isLoggable(1024L))  {
                Trc.info(1024L,
                         "PartnerVersion conflict: received 0x",
                         Trc.hex(major), ":", Trc.hex(minor), ":", Trc.hex(extended),
                         ". Already set to 0x",Trc.hex(partnerMajor), ":",
                         Trc.hex(partnerMinor), ":", Trc.hex(partnerExtended),
                         CLASS,"setPartnerVersion:865");
            }
        }
    }

    // Query for complete message header in first fragment
    public boolean partnerSendCompleteMsgHeader(){
        return fragHasCompleteMsgHdr;
    }


    /**
     * getPartnerVersion methods
     */

    public short getPartnerMajor()
    {
        // The fields are not volatile. While unset they are read under the lock, so values written
        // in setPartnerVersion's synchronized block become visible. Once set they never change.
        if(partnerMajor == -1) {
            synchronized(this) {
                return partnerMajor;
            }
        }
        return partnerMajor;
    }


    public short getPartnerMinor()
    {
        if(partnerMajor == -1) {
            synchronized(this) {
                return partnerMinor;
            }
        }
        return partnerMinor;
    }

    public short getPartnerExtended()
    {
        if(partnerMajor == -1) {
            synchronized(this) {
                return partnerExtended;
            }
        }
        return partnerExtended;
    }

    /**
     * getStreamFormatVersion methods
     */

    public byte getStreamFormatVersion()
    {
        return streamFormatVersion;
    }


    public void setStreamFormatVersion(byte sfv)
    {
        // since the stream format version determines how to read the
        // data, we can't allow it to be changed once we know or
        // we could have multiple thread messing things up
        if (streamFormatVersion == 0) {
            // Passing 0 leaves the version undetermined, so a later call can still set it.
            streamFormatVersion = sfv;
            if (Trc.isLoggable(512L))
                Trc.begin1(512L,"streamFormatVersion="+sfv,
                    CLASS,"setStreamFormatVersion:930");
        } else {
            if (streamFormatVersion != sfv) {
                if (Trc.isLoggable(1024L)) {
                    Trc.warn("StreamFormatVersion conflict: " +
                                    "received="+sfv +
                                    ", already set="+streamFormatVersion,
                                    CLASS, "setStreamFormatVersion:936");

                }
            }
        }
    }

    /**
     * Uses the ior to negotiate the code sets with the receiving partner
     * and adds the resulting CodeSets context to the list.
     *
     * Contexts are committed to persist on the iiop connection level.
     */

    private void addCodesetsContextIfPossible(ArrayList serviceContextList, IOR i) {
                // check for code set negotiation before sending out listener info in a service context
                // each connection should have this negotiated exactly once

        com.ibm.rmi.CodeSetComponentInfo cscInfo =
                (com.ibm.rmi.CodeSetComponentInfo)i.getCodeSetComponentInfo();

        if (cscInfo != null) {
            com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext csc =
                (CodeSetComponentInfo.CodeSetContext)
                orb.getCodeSetComponentInfo().negotiate(cscInfo);

            // if successful, use this information as actual communication
            // mechanism on the connection
            if (csc != null) {
                setCodeSets(csc.getCharCodeSet(), csc.getWCharCodeSet());
            }

            // now send out a context to the partner with the result of
            // this negotiation
            com.ibm.CORBA.iiop.CDROutputStream os = orb.newOutputStream();
            os.putEndian();
            csc.write(os);
            serviceContextList.add(com.ibm.CORBA.iiop.ORB.createServiceContext(
                                    org.omg.IOP.CodeSets.value, os.toByteArray()));
            // cleanup
            os.releaseBuffer();

            // CodeSet Negotiation has completed
            codeSetNegotiationCompleted = true;
            if (Trc.isLoggable(512L)) {
                Trc.info(512L,"CodeSet Negotiation Completed",
                        CLASS,"negotiateCodesets:974");
            }


        }
    }

    // doesn't take an IOR so doesn't negotiate codesets.
    private  void addInitialContexts(ArrayList serviceContextList, byte major, byte minor) {

       serviceContextList.add(orb.getPartnerServiceCtx());

       // Send stream format version for backward compatibility
       if (GIOPVersion.getGIOPVersion(major, minor).advertiseCustomMarshalStreamFormatVersion())
        {
            serviceContextList.add(orb.getStreamFormatVersionCtx());
         }
     }

     private void  addCodeBaseContext(ArrayList serviceContextList) {

         // put together the code base context with sending context info if we are
         // supposed to.
        if (orb.getCbSupported()) {
            IIOPOutputStream os = (IIOPOutputStream)orb.newOutputStream(this);
            os.putEndian();
            os.write_Object(orb.getCodeBaseServant(this));
            serviceContextList.add(com.ibm.CORBA.iiop.ORB.createServiceContext(
                                    org.omg.IOP.SendingContextRunTime.value, os.toByteArray()));
            
            // cleanup
            os.releaseBuffer();

         }
     }

     private void setConnectionContexts(ArrayList serviceContextList) {

         // then create the appropriate serviceContextList
         connectionContexts = new ServiceContext[serviceContextList.size()];
         // Replacing the set also drops the cached request contexts and the sent flag.
         serviceContextList.toArray(connectionContexts);
         postInitialRequestContexts = false;
         requestContexts = null;
     }

     public final synchronized ServiceContext[] getServiceContexts(IOR ior, byte major, byte minor) {


       // A bootstrap IOR gets only the partner context. Connection contexts are neither built nor
       // changed for it.
       if(ior.isBootstrap()) { // start with just a simple hello
            ServiceContext [] tmp = new ServiceContext[1];
            tmp[0] = orb.getPartnerServiceCtx();
            return tmp;
         }

        // connection level contexts need to be expanded first
       if (connectionContexts == null) {
           // Connection contexts, in order: partner version, stream format version when the GIOP
           // version advertises it, code sets when the IOR carries code set info, and code base
           // when supported.
           ArrayList serviceContextList = new ArrayList();
           addInitialContexts(serviceContextList, major, minor);
           addCodesetsContextIfPossible(serviceContextList, ior);
           addCodeBaseContext(serviceContextList);

           // now actually set the member contexts with what we've built
           setConnectionContexts(serviceContextList);
           return connectionContexts;  // if we just initialized, return right now

           // it's possible that we've initialized without a negotiable ior
           // at this point, one has appeared so updated the connection contexts.
       } else if (!codeSetNegotiationCompleted && ior.getCodeSetComponentInfo()!=null) {
           // If the contexts were first built from an IOR without code set info, the code set
           // context is appended once a negotiable IOR appears. setConnectionContexts clears the
           // sent flag so the larger set goes out again.
           ArrayList serviceContextList = new ArrayList(Arrays.asList(connectionContexts));
           addCodesetsContextIfPossible(serviceContextList, ior );
           setConnectionContexts(serviceContextList);
           return connectionContexts;
       }
       else if (!isPostInitialRequestContexts()) {
           // Until the initial contexts are marked as sent, every request carries the full
           // connection set.
           return connectionContexts;
       }

       if (requestContexts == null) { // once first is established, store everything away as requests
           // After that the request-level set is computed once and cached until the connection
           // contexts are rebuilt.
           if(orb.alwaysSendConnectionContexts())  {
               requestContexts = connectionContexts;
           }
           else {

               // see if the request level contexts can be cached
               if(!PartnerVersionUtil.requestContextsAreCached(partnerMajor,partnerMinor,partnerExtended)) {
                   // not cached by the partner so send the initial contexts all the time
                   ArrayList serviceContextList = new ArrayList();
                   // A partner that does not cache contexts gets only the partner and stream
                   // format contexts repeated, not code sets or code base.
                   addInitialContexts(serviceContextList, major, minor );
                   requestContexts = new ServiceContext[serviceContextList.size()];
                   serviceContextList.toArray(requestContexts);
               } else {
                   // they'll use connection contexts so we have an empty list as our subsequent
                   requestContexts = new ServiceContext[0];
               }
           }
       }
       return requestContexts;

     }

     /**
     * Get service context list for the reply
     *
     */
    public final ServiceContext[] getServiceContextReplyList()
    {

        // After the initial reply contexts have gone out, replies carry none unless the ORB always
        // sends them. The set is built once and is an empty array without code base support.
        if(!orb.alwaysSendConnectionContexts() && isPostInitialReplyContexts()) {
            return null;
        }

        synchronized (replyContextsLock){
              if (replyContexts == null) {

                 if (orb.getCbSupported()) {
                    // create a new reply service context with the code base IOR
                    replyContexts = new ServiceContext[1];
                    IIOPOutputStream os = (IIOPOutputStream)orb.newOutputStream(this);
                    os.putEndian();
                    os.write_Object(orb.getCodeBaseServant(this));
                    replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(
                         org.omg.IOP.SendingContextRunTime.value, os.toByteArray());

                    // cleanup
                    os.releaseBuffer();
               } else {
                    // we don't support callbacks so just return an empty list
                    replyContexts = new ServiceContext[0];
               }
            }
        }
     return replyContexts;

    }

    /**
     * Initialize the addressingDisposition policy
     */
    public void setAddressingDisposition(short location) {
        synchronized(addrDispLock) {
            addressingDisposition = location;
        }
    }

    public short getAddressingDisposition() {
            synchronized(addrDispLock){
                return addressingDisposition;
            }
    }

     // used to set and query whether we've sent these contexts yet
     public boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
     }

     public boolean isPostInitialReplyContexts() {
        return postInitialReplyContexts;
     }
     public void setPostInitialRequestContexts(){
        postInitialRequestContexts = true;
     }

     public void setPostInitialReplyContexts() {
        postInitialReplyContexts = true;
     }

     /**
     * GIOPConnectionInfo methods follow.
     */

    public void setCodeBaseRefBytes(WsByteBuffer[] codeBaseServerIORBytes,
                                    boolean toRelease)
    {

        // Only one form of the reference is kept at a time. Setting one clears the others and the
        // FVD delegate, so the delegate is rebuilt from the new reference.
        synchronized(codeBaseServerIORLock){
             this.codeBaseServerIORByteArray = null;
            this.codeBaseServerIORBytes = codeBaseServerIORBytes;
            this.toReleaseCodeBaseServerIORBytes = toRelease;
            this.codeBaseServerIOR         = null;
            this.codeBaseDelegate          = null;
        }
    }

    /**
    * Set the code base IOR using a byte[].
    */

    public void setCodeBaseRefByteArray(byte[] codeBaseServerIORByteArray)
    {
        synchronized(codeBaseServerIORLock){
            this.codeBaseServerIORByteArray = codeBaseServerIORByteArray;
            this.codeBaseServerIORBytes = null;
            this.codeBaseServerIOR         = null;
            this.codeBaseDelegate          = null;
        }
        // The notify happens after codeBaseServerIORLock is released. The waiter in
        // checkCodeBaseInformation holds only codeBaseByteArrayLock.
        synchronized(codeBaseByteArrayLock) {
           codeBaseByteArrayLock.notifyAll(); // in checkCodeBaseInformation we could be waiting to have this.codeBaseServerIORByteArray set above.
        }
    }

    public WsByteBuffer[] getCodeBaseRefBytes()
    {
        synchronized(codeBaseServerIORLock)
        {
            if(codeBaseServerIORBytes == null)
            {
                // Buffers derived from the IOR or the byte array are kept, so later calls return
                // the same array.
                if(codeBaseServerIORByteArray == null && codeBaseServerIOR != null)
                {
                    com.ibm.CORBA.iiop.CDROutputStream os = orb.newOutputStream();
                    codeBaseServerIOR.write(os);
                    codeBaseServerIORByteArray = os.toByteArray();
                    os.releaseBuffer();
                }
                if(codeBaseServerIORByteArray != null)
                {
                    codeBaseServerIORBytes = new WsByteBuffer[1];
                    codeBaseServerIORBytes[0] = WsByteBufferPoolManagerImpl.getRef().wrap(codeBaseServerIORByteArray);
                }
            }
            return codeBaseServerIORBytes;
        }
    }

    public void setCodeBaseRef(IOR ior)
    {
        synchronized(codeBaseServerIORLock){
            if (this.codeBaseServerIOR != null && !this.codeBaseServerIOR.isEquivalent(ior)) {
               if(Trc.isLoggable(1024L)) {
                  Trc.warn("codeBaseRef conflict: ", ior.stringify()," replacing ",
                          this.codeBaseServerIOR.stringify(), CLASS, "setCodeBaseRef:1267");
               }
            }
            this.codeBaseServerIORByteArray = null;
            // Previous pooled buffers go back to the pool only when setCodeBaseRefBytes was told
            // to release them.
            if(codeBaseServerIORBytes != null) {
                if (toReleaseCodeBaseServerIORBytes) {
                   WsByteBufferUtils.releaseBufferArray(this.codeBaseServerIORBytes);
                }
                codeBaseServerIORBytes = null;
            }
            this.codeBaseServerIOR         = ior;
            this.codeBaseDelegate          = null;
        }
    }

    /**
     * Get the code base IOR for this connection
     */
    public IOR getCodeBaseRef()
    {
        // wait before codeBaseServerIORLock is taken: setCodeBaseRefByteArray needs it to notify
        if ((this.codeBaseServerIOR == null) && (this.codeBaseServerIORBytes == null) && (this.codeBaseServerIORByteArray == null)) {
            // Without CFW this may block until setCodeBaseRefByteArray supplies bytes or the wait
            // times out. With CFW there is no wait.
            if(!useCFW)
              checkCodeBaseInformation();
        }
        synchronized(codeBaseServerIORLock){
          if ((this.codeBaseServerIOR == null)) {
            // When the channel context carries connection info from another object, its decoding
            // and cache are preferred over parsing here, and the result is written back at the
            // end.
            final GIOPConnectionInfo connInfo = giopConnCtx == null? null : giopConnCtx.getGIOPConnectionInfo();
            if ((connInfo != null) && (connInfo != this)) {
              if (this.codeBaseServerIORBytes == null) {
                this.codeBaseServerIORBytes = this.getCodeBaseRefBytes();
              }
              this.codeBaseServerIOR = connInfo.getCodeBaseRef(this.codeBaseServerIORBytes);
            }
            if ((this.codeBaseServerIOR == null)) {
              if ((this.codeBaseServerIORByteArray == null)) {
                // Otherwise the raw bytes are parsed. The byte array is derived from the pooled
                // buffers when only those are held.
                this.codeBaseServerIORByteArray =
                  WsByteBufferUtils.asByteArray(this.codeBaseServerIORBytes);
              }
              CDRInputStream is = (CDRInputStream)AccessController.doPrivileged(new PrivilegedAction() {
                      public Object run() {
                          return new CDRInputStream(orb, codeBaseServerIORByteArray, codeBaseServerIORByteArray.length);
                      }
                  });
              // The encapsulation starts with its byte-order flag, which must be consumed before
              // the IOR is read.
              is.consumeEndian();

              com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
              ior.read(is);

              if(Trc.isLoggable(512L))
                  Trc.info(512L, ior.stringify(),
                      CLASS, "getCodeBaseRef:1329");

              this.codeBaseServerIOR = ior;

              // cache it
              if (connInfo != null) {
                connInfo.cacheCodeBaseRef(ior, this.codeBaseServerIORBytes);
              }
            }

            /*
             * If the sending context supports request callbacks,
             * add the connection to the IOR profile.
             */
            Profile profile = codeBaseServerIOR.getProfile();
            // When the partner's version allows callbacks on the same connection, the code base
            // profile is bound to this connection. cleanUp clears that binding again.
            if (profile instanceof com.ibm.rmi.Profile && // check partner version at codebase ref
                PartnerVersionUtil.useSameConnectionForCallbacks(codeBaseServerIOR.getPartnerExtended())) {
                if (Trc.isLoggable(512L))
                    Trc.info(512L, "Adding Connection to codebase IOR profile",
                                CLASS, "getCodeBaseRef:1342");
                ((com.ibm.rmi.Profile)profile).setConnection(this);
            }
          }
            return this.codeBaseServerIOR;
         }
    }

    // Waits until the code base IOR bytes are set, or times out.
    private void checkCodeBaseInformation() {
        if(codeBaseServerIORByteArray == null) {
            // A notify or an interruption ends the wait early. MARSHAL is thrown only if the byte
            // array is still null afterwards.
            long requestTimeoutRef=requestTimeout;
            if(requestTimeout == 0L) {
                // requestTimeout 0 means no limit; use a fixed limit instead
                requestTimeoutRef = 180 * 1000;
            }
            synchronized(codeBaseByteArrayLock){
                    if(codeBaseServerIORByteArray == null) {
                        //Wait for the timeout to expire or receive a notify
                        if(Trc.isLoggable(1024L))
                            Trc.info(1024L, "codeBaseServerIORByteArray has not been set .. Begin waiting",
                                    CLASS, "checkCodeBaseInformation:1360");
                        try {
                            codeBaseByteArrayLock.wait(requestTimeoutRef);
                        } catch(InterruptedException ie) {
                        }

                    }
            }

            if(codeBaseServerIORByteArray == null) {

                //timeout or exception
                throw new MARSHAL("SENDING_RUNTIME_CONTEXT is not set .. Timed out after " + requestTimeoutRef +" ms");

            }
        }
    }

    /**
     * Implements GIOPConnectionInfo.
     */
    public IOR getCodeBaseRef(WsByteBuffer[] codeBaseRefBytes) {
        // The argument is ignored because this connection is its own source of the code base
        // reference.
        return getCodeBaseRef();
    }

    /**
     * Implements GIOPConnectionInfo.
     */
    public void cacheCodeBaseRef(IOR ior, WsByteBuffer[] codeBaseRefBytes) {
        setCodeBaseRef(ior);
    }

    // use the orb codesets to negotiate with the isc and then use those codesets locally
    // as the communication mechanism over this connection
    private com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext setCodeSets(
                                    com.ibm.CORBA.iiop.CodeSetComponentInfo cscInfo) {

        com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext csc =
            (CodeSetComponentInfo.CodeSetContext)
                orb.getCodeSetComponentInfo().negotiate(cscInfo);

        if (csc != null) {
            setCodeSets(csc.getCharCodeSet(), csc.getWCharCodeSet());
        }

        return csc;
    }

    /**
        * Sets character encoding sets to be used for char and wchar data in this connection
        */

    public void setCodeSets(int tcsC, int tcsW) {
        synchronized (codesetLock){
        // 0 means not negotiated. The first non-zero value sticks for char and wchar
        // independently, and conflicts are only traced.
        if (tcsChar == 0) {
            tcsChar = tcsC;
        } else {
            if ( tcsChar != tcsC ) {
                if (Trc.isLoggable(1024L))
                    Trc.warn("charSet conflict: received ", Trc.str(tcsC), " already set to ",
                    Trc.str(tcsChar), CLASS, "setCodeSets:1424");

            }

        }
        if (tcsWChar == 0){
            tcsWChar = tcsW;
        } else {
            if ( tcsWChar != tcsW ) {
                if (Trc.isLoggable(1024L))
                    Trc.warn("wcharSet conflict: received ", Trc.str(tcsW), " already set to ",
                    Trc.str(tcsWChar), CLASS, "setCodeSets:1431");

            }

        }}  //synchronized/codeset

}

    /**
        * Gets encoding used for character data
        */
    public int getCharCodeSet() {
        synchronized (codesetLock){
            return tcsChar;
        }
    }

    /**
        * Gets encoding used for wide character data
        */
    public int getWCharCodeSet() {
        synchronized (codesetLock){
            return tcsWChar;
        }
    }

    public CodeBase getFVDCodeBase(){
        synchronized(codeBaseServerIORLock){
            if ( codeBaseDelegate == null){
                // The delegate is built once per code base reference. The setters clear it when
                // the reference changes.
                codeBaseDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb,getCodeBaseRef());
            }
            return codeBaseDelegate;
        }
    }

    /**
     * CDRConnection methods follow.
     */


    /**
     * getInputStream
     * Returns this.inputStream set during conx setup.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP() {
        return server;
    }

    public boolean isVersionIdSent() {
        return this.versionIdSent;
    }

    public void setVersionIdSent() {
        this.versionIdSent = true;
    }


    /**
     * Converts raw bytes into input stream.
     *
     * @return IIOPInputStream
     */
    public
    IIOPInputStream
    createInputStream() throws Exception
    {
        if(Trc.isLoggable(1024L))
            Trc.begin( 1024L,
                       CLASS, "createInputStream:1509");

        // tmpbuf stays null while the whole message fits in buf. Otherwise it becomes an array of
        // the message's own that is returned to the caller.
        byte[] tmpbuf =  null;

        // The number of bytes accumulated between messages. Num bytes =>
        // endDataOffset - startMsgOffset
        bytesAlreadyRead = endDataOffset - startMsgOffset;
        Message msg = null;

        // If the number of bytes is less than the GIOP header's length (12 bytes)
        // then read enough bytes to check the header
        if (bytesAlreadyRead < Message.HEADER_SIZE) {

            // The header read below never writes past halfBufferSize. Once endDataOffset passes
            // 80% of that half, the unread tail moves to the start of a fresh array. For example,
            // with bufferSize 2048 the half is 1024 and the threshold is 819.2; with
            // startMsgOffset 890 and endDataOffset 900, the 10 pending bytes move to offsets
            // 0..10. A fresh array is used rather than shifting in place, so the array already
            // handed to earlier streams keeps its contents.
            byte[] messageBuf;
            int      totalBytesNeeded;

            // if advanced is 80% of halfBufferSize then copy existing data
            // to start of buffer

            if (endDataOffset > 0.80 * halfBufferSize) {

                // Store reference to the old data
                messageBuf = buf;

                // Create new buffer
                buf = new byte[bufferSize];

                // copy the old data back to the new buffer
                System.arraycopy(messageBuf, startMsgOffset, buf, 0, bytesAlreadyRead);

                // From here on messageBuf and buf are the same new array, which is the target of
                // the header read below.
                messageBuf = buf;

                // Update the offset pointers
                startMsgOffset  = 0;
                endDataOffset   = bytesAlreadyRead;

            } else {
                messageBuf = buf;
            }

            // Bytes still required = headerSize - alreadyReadBytes
            totalBytesNeeded = Message.HEADER_SIZE - bytesAlreadyRead;

            // This reads at least the missing header bytes and at most up to halfBufferSize, so
            // the start of the next message may be read ahead. With 5 bytes already present it
            // needs 7 more. Only when none of this message has arrived yet does the read first
            // wait for a single byte with the busy bit cleared.
            readMoreData(messageBuf, endDataOffset, totalBytesNeeded, halfBufferSize - endDataOffset, 0 == bytesAlreadyRead);
        }

        // Read the msg header
        try {
            msg = Message.createMessage(buf, startMsgOffset);

            if (msg.getGIOPMinor() > orb.getMaxGIOPMinor()) {
            // Send a MessageError back, then force
            // the exception to the caller which will close
            // the connection.

                throw new GIOPVersionException(msg.getGIOPMajor() + "." + msg.getGIOPMinor());
            }
        } catch (GIOPVersionException gve) {

            if (Trc.isLoggable(1024L))
                Trc.warn("Exception=" + gve,
                         CLASS,"createInputStream:1549");

            sendGIOPExceptionMessage(gve);

            throw gve;
        }

        int msgSize = msg.getSize();

        // Only the first received message fixes GIOPMajor and GIOPMinor. sendCloseConnection uses
        // them, so a connection that never received anything closes with 1.0.
        if (firstMessage) {
            GIOPMajor = msg.getGIOPMajor();
            GIOPMinor = msg.getGIOPMinor();
            firstMessage = false;

        }

        // The buffer needs to expand as not enough room for the current
        // message. The buffer referenced by buf is left unchanged for further
        // reads.
        if (startMsgOffset + msgSize > buf.length) {
            // The message would run past the end of buf, so it gets its own array. The first size
            // is min(msgSize, max(bufferSize, bytesAlreadyRead)), and readRemainingMessage grows
            // it. With bufferSize 2048 and msgSize 1500 this is 1500; with msgSize 10000 it starts
            // at 2048.
            tmpbuf = new byte[Math.min(msgSize, Math.max(bufferSize, bytesAlreadyRead))];
            System.arraycopy(buf, startMsgOffset, tmpbuf, 0, bytesAlreadyRead);
        }

        // Read the rest of the message
        if (msgSize > bytesAlreadyRead) {

            // If the read required the buffer to be extended then the following read
            // will read into tmpbuf, not into buf


            if (null == tmpbuf) {
                int bytesNeeded;

                // A message that ends below 80% of the half buffer is read with read-ahead up to
                // halfBufferSize. Otherwise exactly the remainder is read, so nothing beyond this
                // message lands in buf. For example, with a half of 1024, startMsgOffset 100 and
                // msgSize 300 the message ends at 400, so up to 1024 - endDataOffset bytes may be
                // read. In that case halfBufferSize - endDataOffset is never less than the bytes
                // still needed.
                if (startMsgOffset + msgSize > 0.80 * halfBufferSize) {
                    bytesNeeded = msgSize - bytesAlreadyRead;
                } else {
                    bytesNeeded = halfBufferSize - endDataOffset;
                }

                readMoreData(buf, endDataOffset, msgSize - bytesAlreadyRead, bytesNeeded, false );
            } else {

                // If the buffer has had to be expanded then use tmpbuf
                tmpbuf = readRemainingMessage(tmpbuf, bytesAlreadyRead, msgSize);
            }
        }

        // Create the appropriate input stream
        IIOPInputStream stream;

        // On the shared-buffer path startMsgOffset moves past this message. Read-ahead bytes of
        // the next message stay between startMsgOffset and endDataOffset for the next call.
        if (null == tmpbuf) {
            stream = createStreamObject(buf, startMsgOffset, msg);

            // Assume all messages read all their data; update
            // startMsgOffset to beyond current message.

            startMsgOffset = startMsgOffset + msgSize;
        } else {
            stream = createStreamObject(tmpbuf, 0, msg);
            // A message that did not fit left no bytes in buf beyond startMsgOffset, so that
            // region is marked empty and is reused by the next message.
            endDataOffset = startMsgOffset;
        }

        if(Trc.isLoggable(1024L))
            Trc.complete( 1024L,
                          CLASS, "createInputStream:1611");

        return stream;
    }

    public ServiceContext[] getConnectionServiceContexts (){
        return connectionContexts;
    }

    public ServiceContext[] getRequestServiceContexts (){
        return requestContexts;
    }

    public ServiceContext[] getReplyServiceContexts (){
        return replyContexts;
    }
    /**
     * Creates IIOPInputStream object.
     *
     * @param buffer buffer to read from
     * @param startMsgPointer Start of message in buf
     * @param msg the message type
     * @return IIOPInputStream
     */
    private
    IIOPInputStream
    createStreamObject(final byte[] buffer,
                       final int    startMsgPointer,
                       final Message msg)
                       throws Exception
    {

        final Connection conn = this;

        if(Trc.isLoggable(512L))
            Trc.begin(512L, CLASS, "createStreamObject:1639");

        switch (msg.getType()) {

        case Message.GIOPRequest:
            ((RequestMessage)msg).setOrb((com.ibm.CORBA.iiop.ORB)orb);
            try {
                IIOPInputStream serverRequest = (IIOPInputStream)AccessController.doPrivileged(new PrivilegedExceptionAction () {
                        public Object run() throws Exception {
                            return new ServerRequestImpl(conn, buffer, (RequestMessage)msg, startMsgPointer);
                        }
                    });

                if(Trc.isLoggable(512L))
                    Trc.complete(512L, CLASS, "createStreamObject:1662");

                return serverRequest;
            } catch(PrivilegedActionException ex) {
                throw ex.getException();
            }
        case Message.GIOPReply:
            try {
                IIOPInputStream clientResponse = (IIOPInputStream)AccessController.doPrivileged(new PrivilegedExceptionAction () {
                        public Object run() throws Exception {
                            return new ClientResponseImpl(conn, buffer, (ReplyMessage)msg, startMsgPointer);
                        }
                    });

                if(Trc.isLoggable(512L))
                    Trc.complete(512L, CLASS, "createStreamObject:1682");

                return clientResponse;
            } catch (PrivilegedActionException ex) {
                throw ex.getException();
            }
        case Message.GIOPFragment:
            break;

        case Message.GIOPLocateReply:
            break;

        case Message.GIOPLocateRequest:
            ((LocateRequestMessage)msg).setOrb((com.ibm.CORBA.iiop.ORB)orb);
            break;

        case Message.GIOPCancelRequest:
            break;

        case Message.GIOPCloseConnection:
            break;

        case Message.GIOPMessageError:
            break;

        default:
            if(Trc.isLoggable(512L))
                Trc.complete(512L, CLASS, "createStreamObject:1712");

            throw new INTERNAL("Bad GIOP message type:0x" + Integer.toHexString(msg.getType()), 0x4942F588, CompletionStatus.COMPLETED_NO);
        }

        try {
            IIOPInputStream fragment = (IIOPInputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws java.io.IOException  {
                        return new IIOPInputStream(conn, buffer, msg, startMsgPointer);
                    }
                });
            if(Trc.isLoggable(512L))
                Trc.complete(512L, CLASS, "createStreamObject:1707");

            return fragment;
        } catch(java.security.PrivilegedActionException pex) {
            throw (java.io.IOException) pex.getException();
        }
    }

    // Reads the rest of a message into buffer, growing it as data arrives
    // until it holds msgSize bytes.
    private byte[] readRemainingMessage(byte[] buffer, int bytesFilled, int msgSize) throws IOException
    {
        while (bytesFilled < msgSize) {
            if (bytesFilled == buffer.length) {
                // The buffer doubles while it is at most half of msgSize, then jumps straight to
                // msgSize. For example, with msgSize 10000 it grows 2048, 4096, 8192, 10000, and
                // it never ends larger than the message.
                int newLength = (buffer.length > msgSize / 2) ? msgSize : buffer.length * 2;
                buffer = Arrays.copyOf(buffer, newLength);
            }
            int bytesNeeded = buffer.length - bytesFilled;
            // Minimum and maximum are both bytesNeeded, so each pass fills the buffer exactly and
            // nothing past the message is read. The counters of buf are untouched because buffer
            // is not buf.
            readMoreData(buffer, bytesFilled, bytesNeeded, bytesNeeded, false);
            bytesFilled += bytesNeeded;
        }
        return buffer;
    }

     /**
     * readMoreData
     * read more data into the buffer.
     *
     * maxStartIndex is an offset into buffer, buffer[maxStartIndex] is the
     * first slot from which to write data
     *
     */
    private void readMoreData(byte[] buffer,
                              int maxStartIndex,
                              int totalRequired,
                              int maxRead,
                              boolean waitForMessageToCome) throws IOException
    {

        int bytesRead = 0;

        int bytesReadThisTime = 0;

        int socketErrorCount = 0;
        int interruptCount = 0;

        // When set, the first byte is read on its own with the busy bit cleared. The connection
        // then counts as idle while it blocks waiting for a new message.
        boolean waitingForFirstByte = waitForMessageToCome;

        do {

            try {
                // maxRead bounds the bytes taken from the stream. totalRequired only decides when
                // the loop may stop, so anything between the two is read-ahead.
                int startPosition = maxStartIndex + bytesRead;
                int bytesStillRequired = maxRead - bytesRead;

                if (waitingForFirstByte) {
                    try {
                        // processingInput is false only during this blocking single-byte read. The
                        // finally clause restores it even when the read throws, so isBusy and
                        // cleanUp see input in progress for the rest of the message.
                        setProcessingInput(false);

                        // read a single byte while waiting for a message to arrive
                        bytesReadThisTime = inputStream.read(buffer, startPosition, 1);

                    } finally {
                        setProcessingInput(true);
                    }
                } else {
                    bytesReadThisTime = inputStream.read(buffer,
                                                         startPosition,
                                                         bytesStillRequired
                                                         );
                }

                // Both failure counters count consecutive failures only, so any successful read
                // resets them.
                socketErrorCount  = 0;
                interruptCount  = 0;

            } catch (SocketTimeoutException se) {

                // This is a subclass of InterruptedIOException and must be caught before it. A
                // read timeout is never retried.
                throw se;

            } catch (InterruptedIOException ioe) {

                // Bytes that arrived before the interruption are kept through bytesTransferred.
                // The fifth interruption in a row is rethrown.
                interruptCount++;
                bytesReadThisTime = ioe.bytesTransferred;

                if (interruptCount >= 5) {
                    throw ioe;
                }
            } catch (SocketException se) {
                // retry a few times before giving up on the socket

                bytesReadThisTime = 0;

                // A socket error counts as zero bytes read. The fifth consecutive error is
                // rethrown.
                socketErrorCount++;

                if (socketErrorCount >= 5) {
                    throw se;
                }
            }

            // A negative count means end of stream. It surfaces as EOFException, which
            // doReaderWorkOnce purges without a warning trace.
            if (bytesReadThisTime < 0) {

                if(Trc.isLoggable(1024L))
                    Trc.info(1024L,
                             CLASS, "readMoreData:1773",
                             " Reached the end of the stream -- " + "ConnId:" + hashCode());

                throw(new EOFException("Reached the end of the stream"));
            }

            bytesRead+= bytesReadThisTime;

            // Once any byte has arrived, later reads ask for the full remaining size instead of
            // one byte.
            waitingForFirstByte = waitingForFirstByte && (0 == bytesRead);

        }
        while (bytesRead < totalRequired);


        // Offsets are advanced only for the shared buf. Reads into an array of a message's own
        // leave startMsgOffset, endDataOffset and bytesAlreadyRead alone.
        if (buffer == buf) {
            // Update endDataOffset and Cumulative totalled bytes read
            endDataOffset = endDataOffset  + bytesRead;
            bytesAlreadyRead = bytesAlreadyRead + bytesRead;
        }
    }

    // Sends a MessageError to the partner.
    public void sendGIOPExceptionMessage(GIOPVersionException ve){

        IIOPOutputStream os =
            (IIOPOutputStream)AccessController.doPrivileged(new PrivilegedAction() {
                  public Object run() {
                  return new IIOPOutputStream(
                                              orb,
                                                                          Connection.this);}});

              // The MessageError always carries major version 1 and the highest minor version the
              // ORB supports. It is sent one-way.
              MessageErrorMessage msg = new MessageErrorMessage((byte) 1, orb.getMaxGIOPMinor());

            os.setMessage(msg);

            if (!useCFW) {
                msg.write(os);
                }

            // Sent one-way, so no reply is awaited.
            send(os, true);

    }

    /**
     * Notify an openReply waiting on this connection he needs to wake up
     * for an error situation.
     */
    public void notifyErrorResponse(int reqId, Exception e)
    {
        OutCallDesc desc = (OutCallDesc)out_calls.get(reqId);
        CompletionStatus completed = CompletionStatus.COMPLETED_MAYBE;
        // COMPLETED_MAYBE because the request may already have reached the partner.
        desc.setResponse(
                         new COMM_FAILURE
                         ("notifyErrorResponse:1831, reason=" + e.getMessage() + ", state=" + state, 0x4942F306, completed)
                         );
    }

    public void processInput(IIOPInputStream is)
    {
        processInput((IIOPReader)is);
    }

    /**
     * Dispatches an incoming message.
     */
    public void processInput(IIOPReader is) {

        if(Trc.isLoggable(512L))
            Trc.begin(512L, CLASS, "processInput:1896");

        // The fragment list must be registered before dispatch, so fragments that the reader
        // thread reads after this message find it.
        handleFirstFragment(is);

        Message msg = (Message)is.getMessage();// assume is is not null
        int msgType = msg.getType();
        Integer reqId = msg.getRequestId();

        // requests release their CallLink once their work is done
        boolean skipDestroy = false;

        if(Trc.isLoggable(1024L))
            Trc.info(1024L, "messageType=" + msg.getTypeName(),
                     CLASS, "processInput:1907");

        switch (msgType) {
        case Message.GIOPRequest:
        case Message.GIOPLocateRequest:
            skipDestroy = true;
            // With a work queue the request runs on a pool thread. Otherwise it runs inline on the
            // reader thread, which then reads nothing else until it finishes.
            if(orb.useWorkQueue()){
                // must happen before requestBegins is called
                WorkUnitImpl wImpl = new WorkUnitImpl(server.getRequestHandler(), this, is);
                orb.getThreadPool().startWorkerThread(wImpl);
            }else {
                // An inline request is counted so that isBusy and cleanUp see it. The finally
                // clause keeps requestCount balanced when doWork throws.
                requestBegins();
                try {
                    doWork(server.getRequestHandler(), is);
                } finally {
                    requestEnds();
                }
            }
            break;
        case Message.GIOPCancelRequest:
            {
                LinkedList llist = (LinkedList)fragments.get(reqId);
                if (llist != null) {
                    synchronized (llist) {
                        // The cancel goes to the front so the next getNextFragment sees it before
                        // any fragments already queued.
                        llist.addFirst(CANCEL_REQUEST);
                        llist.notify();
                    }
                }
            }
            break;
        case Message.GIOPReply:
        case Message.GIOPLocateReply:
            {
                OutCallDesc desc = (OutCallDesc)out_calls.get(reqId);

                if (null != desc && !desc.isResponseSet()) {
                    // response to this request should be handled as the complete stream
                    desc.setResponse(is);
                }
                // else this reply is the first part of multiple, and so the exception should
                // be pushed onto the queue
                else {
                    LinkedList llist = (LinkedList)fragments.get(reqId);
                    if (llist != null) {
                        synchronized (llist) {
                            // A user exception id (a String) or a system exception goes to the
                            // front of the list. getNextFragment turns the String into UNKNOWN and
                            // throws the system exception. Other statuses only wake the reader.
                            if (msgType == Message.GIOPReply) {
                                ReplyMessage rm = (ReplyMessage)msg;
                                switch (rm.getReplyStatus()) {
                                    case ReplyMessage.USER_EXCEPTION:
                                        llist.addFirst(rm.getExceptionId());
                                        break;
                                    case ReplyMessage.SYSTEM_EXCEPTION:
                                        llist.addFirst(rm.getSystemException());
                                    default:
                                        // do nothing
                                }
                            } else { // a GIOPLocateReply
                                LocateReplyMessage lrm = (LocateReplyMessage)msg;
                                switch (lrm.getLocateReplyStatus()) {
                                case LocateReplyMessage.SYSTEM_EXCEPTION:
                                    llist.addFirst(lrm.getSystemException());
                                default:
                                    // do nothing
                                }
                            }
                            llist.notify();
                        }
                    }
                }
            }
            break;
        case Message.GIOPFragment:
            {
                LinkedList fragList = (LinkedList)fragments.get(reqId);

                if (fragList != null) {
                    synchronized (fragList) {
                        fragList.add(is);

                        // has this fragment completed the complete stream?
                        if (!msg.isFragmentToFollow()) {
                            // The last fragment appends END_FRAG and unregisters the list, so any
                            // later fragment with this request id is ignored as orphaned.
                            fragList.add(END_FRAG);
                            fragments.remove(reqId);
                        }
                        fragList.notify();
                    }
                } else {
                    if(Trc.isLoggable(512L))
                        Trc.info(512L, "Ignoring orphaned fragment (reqId=",
                                 Trc.str(reqId), ")", CLASS,"processInput:2021");
                }
            }
            break;
        case Message.GIOPCloseConnection:
            // The partner's CloseConnection is treated as a rebind, so pending calls fail with
            // COMPLETED_NO.
            purge_calls(Reason.CONN_REBIND);
            break;
        case Message.GIOPMessageError:
        default:
            // A MessageError or an unrecognised message type aborts every pending call with
            // COMPLETED_MAYBE.
            purge_calls(Reason.CONN_ABORT);
            break;
        }

        //close local GIOPConnection using CallLink
        if (useCFW && !skipDestroy) {
            callLink.destroy(null);
        }

        if(Trc.isLoggable(512L))
            Trc.complete( 512L,
                          CLASS, "processInput:2039");
    }

        /**
         * If a message is followed by fragments, registers the list
         * that collects the following fragments.
        */
    public void handleFirstFragment(IIOPReader is){

       Message msg = (Message)is.getMessage();
       Integer reqId = msg.getRequestId();

       if (msg.isFragmentToFollow()) {
               // A reply starts a fragment list only when processInput will hand it to a caller
               // that is still waiting. A Fragment never starts a list of its own.
               switch (msg.getType()) {
                   case Message.GIOPReply :
                   case Message.GIOPLocateReply : {
                       OutCallDesc desc = (OutCallDesc)out_calls.get(reqId);
                       if (desc != null && !desc.isResponseSet())
                           break;
                       return;
                   }
                   case Message.GIOPFragment :
                       return;
               }

               LinkedList list = new LinkedList();
               // Lists are keyed by request id, so a later message that reuses an id replaces the
               // earlier list.
               fragments.put(reqId, list);

               // The list is attached to the stream so that its reader pulls the following
               // fragments through getNextFragment.
               if (is instanceof IIOPInputStream) {
                 ((IIOPInputStream)is).setFragmentsList(list);
               }

               if(Trc.isLoggable(512L))
                   Trc.info(512L, "request Id ="+reqId.toString(),
                            CLASS,"handleFirstFragment:1828");
           }
    }

    /**
     * Purge out calls.
     * Called by ServerGIOP to clean-up.
     */
    public void purge_calls() {
        purge_calls(Reason.FAILING);
    }

    /**
     * Purge out calls for the reason specified.
     * The reason will determine a few things such as the response exception
     * spec.
     *
     * @param reason the reason
     */
    private synchronized void purge_calls(Reason reason) {

        if(Trc.isLoggable(1024L))
            Trc.begin2(1024L, reason, state,
                       CLASS, "purge_calls:2099");

                // Once the connection is aborted, has received a close or is closed, no failure is
                // delivered again and the state only moves to CLOSED. FAILING, which send sets
                // just before purging, is not in this set, so that purge proceeds.
                if(state == State.ABORT ||
                   state == State.CLOSE_RECVD ||
                   state == State.CLOSED) {

            if(state != State.CLOSED)
                setState(State.CLOSED);

            if(Trc.isLoggable(1024L))
                Trc.complete( 1024L,
                              CLASS, "purge_calls:2116");

            return;
        }

        CompletionStatus
            completed;

        int
            minor;

        // CONN_REBIND means the partner sent CloseConnection, so outstanding calls fail with
        // COMPLETED_NO and may be retried. Every other reason gives COMPLETED_MAYBE, with a
        // distinct minor code after a write timeout.
        if (reason == Reason.CONN_REBIND) {
            setState(State.CLOSE_RECVD);
            completed = CompletionStatus.COMPLETED_NO;
            minor = 0x4942F305;
        }
        else {
            setState(State.ABORT);
            completed = CompletionStatus.COMPLETED_MAYBE;
            if(writeTimeoutOccured)
                minor = 0x4942FB05;
            else
                minor =  0x4942F306;
        }

        COMM_FAILURE failure =
            new COMM_FAILURE("purge_calls:2141 " + reason + ", " + state, minor, completed);

        // With CFW the outstanding calls and fragment lists are not failed here.
        if(!useCFW) {
        Enumeration calls = out_calls.elements();

        while (calls.hasMoreElements()) {
            OutCallDesc call = (OutCallDesc)calls.nextElement();
            // Each waiting sender gets the failure as its response, which ends its loop in
            // getCallStream.
            call.setResponse(failure);
        }

        Enumeration fragenum = fragments.elements();
        while (fragenum.hasMoreElements()) {
            LinkedList fragList = (LinkedList)fragenum.nextElement();
            synchronized (fragList){
                Object fragItem = null;
                // A reader blocked in getNextFragment gets the failure at the head of its list and
                // throws it. A list whose last item is END_FRAG is not given the failure.
                if(!(fragList.isEmpty()))
                    fragItem = fragList.removeLast();
                if (fragItem != END_FRAG) {
                    // notify other threads that this connection has died
                    fragList.addFirst(failure);
                    fragList.notify();
                }
            }
        }
        out_calls.clear();
        }

        // The endpoints are copied before the transport is removed, so getLocalPort, getRemoteHost
        // and the other getters still answer for traces afterwards.
        if ( transportConnection != null ) {
            localPort = transportConnection.getLocalPort();
            remotePort = transportConnection.getRemotePort();
            remoteHost= transportConnection.getRemoteHost();
            localHost = transportConnection.getLocalHost();
            transportConnection.removeConnection();
        }


        // Every purge that gets this far ends in CLOSED and wakes threads in waitForStateChange.
        setState(State.CLOSED);

        if(Trc.isLoggable(1024L))
            Trc.complete( 1024L,
                            CLASS, "purge_calls:2202");

    }

    /**
     * Sets this connection's streams and transport connection.
     */
    public void setStreams(InputStream i, OutputStream o,
                           TransportConnection transportConnection )
    {
        if (Trc.isLoggable(1024L))
        {
            Trc.info(1024L, "setting streams into "+this
                     + ", transport conn params:"
                     + transportConnection.getConnectionParameterString(),
                     CLASS, "setStreams:2223");
        }



        this.inputStream = i;
        this.outputStream = o;
        this.transportConnection = transportConnection;

        // Reaching ESTABLISHED releases threads blocked in checkEstablished or isClosed.
        setState(State.ESTABLISHED);
    }

    public void setContext(TransportConnection tc, GIOPConnectionContext context)
    {
       useCFW = true;
       giopConnCtx = context;
       inputContext = (MessageReader)context.getReadInterface();
       outputContext = (MessageWriter)context.getWriteInterface();

       setStreams(inputContext, outputContext, tc);
    }

    public void setContext(TransportConnection tc, GIOPConnectionContext context,
                           GIOPConnectionProfile profile) {
        // The partner version and code sets come from the profile before the streams are set, so
        // they are in place when the state becomes ESTABLISHED.
        setPartnerVersion(PartnerVersionUtil.unpackMajor(profile.getPartnerVersion()),
                      PartnerVersionUtil.unpackMinor(profile.getPartnerVersion()),
                      profile.getPartnerExtended());
        com.ibm.CORBA.iiop.CodeSetComponentInfo cscInfo = profile.getCodeSetComponentInfo();


        if (cscInfo != null) {
            setCodeSets(cscInfo);
        }
        setContext(tc, context);
    }

    public void setContext(CallLink callLink, TransportConnection tc,
                           GIOPConnectionContext context)
    {
        this.callLink = callLink;
        // This variant inherits code sets, partner version and stream format version from the
        // upstream connection.
        setGIOPConnectionInfo(context.getGIOPConnectionInfo());
        setContext(tc, context);
    }

    /**
     * This connection will continue to use any code sets and version
     * that have been negotiated by an upstream connection.
     */
    private void setGIOPConnectionInfo(GIOPConnectionInfo giopConnInfo)
        {
        // Get the connection code sets so we don't have to renegotiate.
        setCodeSets(giopConnInfo.getCharCodeSet(),
                    giopConnInfo.getWCharCodeSet());

        // Get the connection software version so we don't have to
        // renegotiate until new profile info is received.
        setPartnerVersion(giopConnInfo.getPartnerMajor(),
                          giopConnInfo.getPartnerMinor(),
                          giopConnInfo.getPartnerExtended());

        // Get the connection stream format version so we don't have to
        // reinitialize until new profile info is received.
        setStreamFormatVersion(giopConnInfo.getStreamFormatVersion());
    }

    /**
     * For constructing IOR.
     */
    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo(){
       return orb.getCodeSetComponentInfo();
    }

    /**
     * Used by InputStream to throw an exception and clean up connection on
     * error.
     */
    public void abortConnection() {
        setState(State.ABORT);
    }

    /**
     * Sends a request and waits for its reply.
     */
    public IIOPReader invoke(IIOPOutputStream is)
        throws SystemException
    {
        return send(is, false);
    }

    /**
     * The write functionality.
     *
     */

    private void write(IIOPOutputStream ostream, boolean byteBufferOkToUse) throws IOException {
        // preWrite runs before both paths. Without CFW the stream is flushed so the message leaves
        // now.
        this.transportConnection.preWrite(byteBufferOkToUse);
        if (useCFW) {
            ostream.writeTo(callLink, giopConnCtx);
        } else {
            ostream.writeTo(outputStream);
            outputStream.flush();
        }
    }

    /**
     * Sends IIOPOutputStream, either request or response
     *
     * @param oneWay true if no reply is awaited
     */

    public
    IIOPReader
    send(IIOPOutputStream ostream, boolean oneWay)
    {
        IIOPReader ret = null;
        // Any send ends the new-connection status that isBusy counts as busy.
        newConnection = false;
        OutCallDesc desc = null;

        Message msg = (Message)ostream.getMessage();
        int reqId = msg.getRequestId();
        Integer reqIdInt = reqId;
        int msgType = msg.getType();

        if(Trc.isLoggable(1024L)) {
            Trc.begin1(1024L,
                       "reqID=" + reqId + " type=" + msg.getTypeName(),
                       CLASS, "send:2363");

        }

        // A Fragment continues the call registered for its first message. Any other message
        // registers a fresh descriptor before writing, so a reply read on another thread finds a
        // waiter. A reused request id replaces the earlier descriptor.
        if (msgType == Message.GIOPFragment) {
            desc = (OutCallDesc)out_calls.get(reqIdInt);
        } else {
            desc = new OutCallDesc();
            out_calls.put(reqIdInt, desc);
        }

        try {
            try {
                checkEstablished();
                // The byteBufferOkToUse flag passed to preWrite is true only for two-way sends.
                write(ostream, !oneWay);

                ostream.lastFragSent();
            } catch (Exception ex) {
                // A write timeout becomes NO_RESPONSE with COMPLETED_NO, and the connection is not
                // purged here.
                if(ex instanceof IIOPOutputStream.SocketWriteTimeOutException){
                         NO_RESPONSE noResponse =
                          new NO_RESPONSE(ex.getMessage(), 0x4942FB05, CompletionStatus.COMPLETED_NO);
                        noResponse.initCause(ex.getCause());
                        throw noResponse;
                    }
                else if ((ex instanceof java.net.SocketException) || (ex instanceof TRANSIENT)) {
                     // A socket error or TRANSIENT after a write timeout becomes COMM_FAILURE
                     // without a purge. Any other failure falls through to the purge below, which
                     // also fails every other outstanding call on this connection.
                     if(writeTimeoutOccured) {
                              COMM_FAILURE commFailure =
                                    new COMM_FAILURE(
                                    "Error sending fragment to remote host = "+ getRemoteHost() + " port = " + getRemotePort(),
                                     0x4942FB05,
                                     CompletionStatus.COMPLETED_NO);
                            commFailure.initCause(ex);
                            throw commFailure;
                     }

                }

                // FAILING is set first because purge_calls returns early only for ABORT,
                // CLOSE_RECVD and CLOSED.
                setState(State.FAILING);
                purge_calls(Reason.CONN_ABORT);
                COMM_FAILURE commFailure =
                       new COMM_FAILURE(ex.toString(), 0x4942F310, CompletionStatus.COMPLETED_NO);
                commFailure.initCause(ex);
                throw commFailure;
            }

            if (oneWay) {
                if(Trc.isLoggable(1024L))
                    Trc.complete( 1024L,
                                  "reqID=" + reqId + ":one-way",
                                  CLASS,"send:2410");
                // For a one-way send the descriptor is still removed by the finally clause, and
                // nothing is awaited.
                return null;
            }

            if (null != transportConnection) {
                transportConnection.preReply();
            }

            ret = getCallStream(desc, msg, reqId);
        }
        finally {
            // The descriptor is always unregistered, including after a timeout or failure, so a
            // late reply finds no waiter.
            out_calls.remove(reqIdInt);
        }

        // with CFW the channel has already read the reply
        if(false == useCFW){
        // Without CFW, a reply followed by fragments has its body read here, and that may block
        // for further fragments.
        Message replyMsg = (Message)ret.getMessage();
        if (replyMsg.isFragmentToFollow()) {
            replyMsg.read((CDRReader)ret);

            if (ret.isFirstFragment()) {
                ret.logCommTrace();
            }
        }
       }
        if(Trc.isLoggable(1024L))
          Trc.complete( 1024L,
                        "reqID=" + reqId + " type=" + msg.getTypeName(),
                        CLASS,"send:2441");
        return ret;
    }

    // Waits for the response to the given call, honouring the request or locate timeout.
    private IIOPReader getCallStream(OutCallDesc desc, Message msg, int reqId) {
        Object resp = null;

        //find the correct timeout to use based on the type of message we are dealing with.
        int timeout;
        boolean timeoutSet;
        // A LocateRequest waits up to locateTimeout and any other message up to requestTimeout, in
        // milliseconds. A value of 0 sets no deadline here.
        if (msg instanceof LocateRequestMessage) {
            timeout = locateTimeout;
            timeoutSet = locateTimeout != 0;
        }
        else {
            timeout = requestTimeout;
            timeoutSet= requestTimeout != 0;
        }
        // Time at which to stop waiting for a response if timeoutSet is true.
        long totalTime = 0;
        // Time left to wait for a response
        long waitTime;
        if (timeoutSet) {
            // The deadline is fixed once and each wait uses only the time left, so wakeups never
            // extend it. For example, with a timeout of 30000 and a wakeup at 12000, the next wait
            // is 18000.
            totalTime = System.currentTimeMillis() + timeout;
        }
        waitTime = timeout;

        while ((resp = desc.getResponse()) == null) {

            try {
                desc.waitForResponse(waitTime);
            } catch (InterruptedException ie) {
                // With allowUserInterrupt the interruption becomes a NO_RESPONSE response and ends
                // the loop. Otherwise it is traced and waiting continues.
                if(allowUserInterrupt){

                    NO_RESPONSE noResponse =
                            new NO_RESPONSE("Request " + reqId + " interrupted by user", 0x4942FB03, CompletionStatus.COMPLETED_MAYBE);
                    desc.setResponse(noResponse);
                    continue;

                }

                if(Trc.isLoggable(1024L))
                    Trc.warn(ie, CLASS, "getCallStream:2479");
            }

            if (timeoutSet) {
                waitTime = totalTime - System.currentTimeMillis();
                if (waitTime <= 0) {

                    NO_RESPONSE noResponse =
                            new NO_RESPONSE("Request " + reqId + " timed out", 0x4942FB01, CompletionStatus.COMPLETED_MAYBE);
                    // Setting the response ends the loop. The result is COMPLETED_MAYBE because
                    // the request was already written.
                    desc.setResponse(noResponse);

                }
            }
        }
        // is it an exception ?
        if (resp instanceof SystemException) {
            //close local GIOPConnection using CallLink
            if (useCFW) {
                // With CFW the channel's record of the request is finished before the exception is
                // thrown.
                giopConnCtx.finishRequest(reqId);
            }
            SystemException ce = (SystemException) resp;
            Trc.ffdc(ce, CLASS, "getCallStream:2503");
            throw ce;
        }
        return (IIOPReader)resp;
    }

    public void sendFragment(IIOPOutputStream ostream, int reqId, int messageType, boolean stillFragments)
                             throws Exception
    {

        // the connection may have been cached, so reset newConnection
        newConnection = false;

        OutCallDesc call = null;

        try {
            checkEstablished();
            synchronized (this) {

                switch (messageType) {
                case Message.GIOPRequest:
                case Message.GIOPLocateRequest:

                    // If stillFragments is true, the call attached to the stream is reused. If it
                    // is false, a new descriptor is registered and attached.
                    if(stillFragments) {
                        call = ostream.getCall();
                    }
                    else {
                        call = new OutCallDesc();
                        out_calls.put(reqId,call);
                        ostream.setCall(call);
                    }

                    // Once an exception has been delivered to the call, for example by a purge,
                    // further fragments are not written.
                    SystemException sysex = call.getResponseException();
                    if (sysex != null) {
                        Trc.ffdc(sysex, CLASS, "sendFragment:2254");
                        throw sysex;
                    }
                    break;
                case Message.GIOPCancelRequest:
                    // A cancel unregisters the call before the cancel message is written.
                    out_calls.remove(reqId);
                    break;
                }
            }

             // The write happens outside the lock on this connection.
             write(ostream, false);
             return;
        }

        catch (Exception ex) {
            if(Trc.isLoggable(1024L))
                Trc.warn(ex, CLASS, "sendFragment:2563");

            // On any failure the call is unregistered. Unlike send, nothing here purges the
            // connection.
            out_calls.remove(reqId);
            if(ex instanceof IIOPOutputStream.SocketWriteTimeOutException){
                NO_RESPONSE noResponse =
                      new NO_RESPONSE(ex.getMessage(), 0x4942FB05, CompletionStatus.COMPLETED_NO);
                    noResponse.initCause(ex.getCause());
                    throw noResponse;
                }
            else if ((ex instanceof java.net.SocketException) || (ex instanceof TRANSIENT))  {
                if(writeTimeoutOccured) {
                          COMM_FAILURE commFailure =
                                new COMM_FAILURE(
                                "Error sending fragment to remote host = "+ getRemoteHost() + " port = " + getRemotePort(),
                                 0x4942FB05,
                                 CompletionStatus.COMPLETED_NO);
                        commFailure.initCause(ex);
                        throw commFailure;
                 }
               else {
                          COMM_FAILURE commFailure =
                                new COMM_FAILURE(
                                "Error sending fragment to remote host = "+ getRemoteHost() + " port = " + getRemotePort(),
                                 0x4942F310,
                                 CompletionStatus.COMPLETED_NO);
                        commFailure.initCause(ex);
                        throw commFailure;
                 }
             }

            throw ex;
        }
    }


    public void sendReply(com.ibm.CORBA.iiop.CDROutputStream ostream) throws Exception  {

        checkEstablished();
        try {
            write((IIOPOutputStream)ostream, false);
            return;
        } catch (Exception ex) {

            Trc.ffdc(ex, CLASS, "sendReply:2615");

            // COMPLETED_YES because the request has already been executed. Any failure after a
            // recorded write timeout uses the write-timeout minor code.
            if((ex instanceof IIOPOutputStream.SocketWriteTimeOutException) || (writeTimeoutOccured)) {
                COMM_FAILURE commFailure =
                    new COMM_FAILURE(
                       "Error sending fragment to remote host = "+ getRemoteHost() + " port = " + getRemotePort(),
                        0x4942FB05,
                        CompletionStatus.COMPLETED_YES);
                commFailure.initCause(ex);
                throw commFailure;
            }
            throw ex;
        }
    }

    public IIOPInputStream getNextFragment(int reqId, LinkedList request){

        // The deadline counts from entry and is enforced only when fragTimeout is non-zero. With
        // 0, wait(0) waits until notified.
        long endTime = System.currentTimeMillis() + fragTimeout;
        Integer reqIdInt = reqId;


        if(request == null) {
                throw new MARSHAL(
                                   "Request " + reqId + ":read beyond end of data. No fragments available.", 0x4942F8C1, CompletionStatus.COMPLETED_MAYBE);
        }

        if (Thread.interrupted() && allowUserInterrupt) {

            fragments.remove(reqIdInt);

            throw new NO_RESPONSE("Request " + reqId + " interrupted by user", 0x4942FB03, CompletionStatus.COMPLETED_MAYBE);
        }

        synchronized (request){
            long timeToWait = fragTimeout;

            while(request.isEmpty()){
                try {
                    // A wait ends on notify from processInput or purge_calls, on interruption, or
                    // when timeToWait expires.
                    request.wait(timeToWait);
                } catch(InterruptedException ie){
                        if(allowUserInterrupt){

                                fragments.remove(reqIdInt);

                                throw new NO_RESPONSE("Request " + reqId + " interrupted by user", 0x4942FB03, CompletionStatus.COMPLETED_MAYBE);

                        } else if(Trc.isLoggable(1024L))  {

                            Trc.warn(ie,CLASS,"getNextFragment:2679");
                        }
                   }

                   if(finiteFragTimeout){
                        timeToWait = endTime - System.currentTimeMillis();
                        if(timeToWait <= 0) {

                                fragments.remove(reqIdInt);

                                throw new NO_RESPONSE("Request " + reqId + ":fragment timed out", 0x4942FB02, CompletionStatus.COMPLETED_MAYBE);
                        }
                   }
              }//while req loop

              // The head item decides the outcome: a cancel, a system exception, a user exception
              // id (String), or the next fragment. Each error path unregisters the list so that
              // later fragments are ignored.
              Object stream = request.removeFirst();

             if(stream == CANCEL_REQUEST){
                // remove all references to this call from the fragments table
                fragments.remove(reqIdInt);

                throw new CancelRequestException();

              }
             if(stream instanceof SystemException ) {
                 //Clean up table if an exceptions occurs
                fragments.remove(reqIdInt);
                throw (SystemException)stream;
            }

            if (stream instanceof String) {
                // remove all references to this call from the fragments table
                fragments.remove(reqIdInt);
                throw new UNKNOWN((String)stream,0x4942FE9E, CompletionStatus.COMPLETED_MAYBE);
            }

             return (IIOPInputStream)stream;
        }
    }

    // No longer supported; always throws INTERNAL.
    public String getImplementation(String idlDesc){

        INTERNAL internal =
                new INTERNAL(CLASS + "." + "getImplementation" + " no longer in use", 0x4942F5C0, CompletionStatus.COMPLETED_MAYBE);
        Trc.ffdc(internal, CLASS, "getImplementation:2721");


        throw internal;

    }

    // No longer supported; always throws INTERNAL.
    public FullValueDescription getFVD(String interfaceId){

        INTERNAL internal =
                new INTERNAL(CLASS + "." + "getFVD" + " no longer in use", 0x4942F5C1, CompletionStatus.COMPLETED_MAYBE);
        Trc.ffdc(internal, CLASS, "getFVD:2732");


        throw internal;
    }

    // No longer supported; always throws INTERNAL.
    public String[] getBases(String interfaceId){

        INTERNAL internal =
                new INTERNAL(CLASS + "." + "getBases" + " no longer in use", 0x4942F5C2, CompletionStatus.COMPLETED_MAYBE);
        Trc.ffdc(internal, CLASS, "getBases:2742");

        throw internal;
    }

    private void sendCloseConnection() {
        // This uses the GIOP version of the first received message, or 1.0 if none arrived. Write
        // failures are traced only.
        Message msg = new Message(GIOPMajor, GIOPMinor);
        msg.setType(Message.GIOPCloseConnection);

        IIOPOutputStream os =
            (IIOPOutputStream)orb.newOutputStream(this, GIOPMajor, GIOPMinor);
        if (!useCFW) {

            msg.write(os);
        }

        os.setMessage(msg);
        try {
            write(os, false);
        } catch (IOException e) {
            Trc.ffdc(e, CLASS, "sendCloseConnection:2767");
        }
    }

    /**
     * Used to check whether the connection is in use; if it is busy a new
     * connection will probably be chosen.
     **/
    public boolean isBusy(){
        if(useCFW){
            // With CFW the channel connection alone decides whether this connection is busy.
            if (((GIOPConnection) giopConnCtx).isBusy()) {
                return true;
            }
            return false;

        } else {
            if ((isProcessingInput()
                 || (requestCount > 0)
                 || (out_calls.size() > 0)
                 || (newConnection))){
            // note: newConnection is necessary because of thread timing scenarios.
                return true;
            }
            return false;
          }

    } // end isBusy
    /**
     * Close the Logical Connection
     * @exception Exception connection is busy
     */
    public synchronized void cleanUp()
        throws Exception
    {
        if(Trc.isLoggable(512L))
            Trc.info(512L,
                     "cleaning up " + this, CLASS, "cleanUp:2813");

            // Unlike isBusy, newConnection is not checked, so a connection that never sent
            // anything can be cleaned up.
            if (isProcessingInput() ||
                (requestCount > 0)  ||
                (out_calls.size() > 0)) {
                throw new Exception("Connection is busy");
            }


            try {
                // Only the server side sends CloseConnection, and a failed send is ignored. The
                // purge always runs, and CLOSE_SENT does not stop it, so pending calls fail with
                // COMPLETED_NO.
                if (isServer) {
                    sendCloseConnection();
                    setState(State.CLOSE_SENT);
                }
            } catch(Exception sys) {
                Trc.ffdc(sys, CLASS, "cleanUp:2827");
                // send close failed; ignore
            } finally{
                // make sure the connection gets cleaned up
                purge_calls(Reason.CONN_REBIND);
            }


            // release the connection reference held by the code base IOR profile
            if ((codeBaseServerIOR != null) &&
                (codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile)) {
                ((com.ibm.rmi.Profile)codeBaseServerIOR.getProfile()).setConnection(null);
            }

            // The cached contexts are dropped, so a rebuilt set would be negotiated afresh.
            codeBaseServerIOR = null;
            requestContexts = null;
            replyContexts = null;
            connectionContexts = null;
    }

    // the requestCount is used in cleanup to determine if the connection can
    // be closed.

    public synchronized void requestBegins() {
        if(Trc.isLoggable(512L))
            Trc.info(512L, CLASS, "requestBegins:2857");

        if(pmiServer != null)
            pmiServer.newRequest();
        requestCount++;
    }

    public synchronized void requestEnds() {
        if(Trc.isLoggable(512L))
            Trc.info(512L, CLASS, "requestEnds:2874");

        if(pmiServer != null)
            pmiServer.requestCompleted();
        requestCount--;
    }

    /**
     * Returns 'true' is the connection has been closed/aborted
     * else, returns 'false'.
     */
    public boolean isClosed() {

        // This blocks while the connection is OPENING. Every state other than ESTABLISHED counts
        // as closed.
        waitForStateChange(State.OPENING);
        return state != State.ESTABLISHED;

    }


    /*
     * Server side handling of a request
     */
    public void doWork(RequestHandler handler, IIOPReader stream) {
        IIOPOutputStream ostream = null;

        try{
            ostream = respondTo(handler, stream);
        }finally{

            // This runs even when respondTo throws. processInput skipped destroying the CallLink
            // for requests, so it is destroyed here.
            Message msg = (Message) stream.getMessage();

            Integer reqId = msg.getRequestId();
        // clean up
            if (fragments.containsKey(reqId)) {
                if(Trc.isLoggable(1024L))
                    Trc.info(1024L, "Cleaning up fragments for request ID: ",
                         Trc.str(reqId), CLASS, "doWork:2911");
                fragments.remove(reqId);
            }

            // Reset the buffer and close the output stream after the send
            if (ostream != null) {
                ostream.releaseBuffer();
                ostream.close();
            }

            // close local GIOPConnection using CallLink
            if (useCFW) {
                callLink.destroy(null);
            }
        }
    }

    public IIOPOutputStream respondTo(RequestHandler handler, IIOPReader is) {

        Integer reqId = ((Message)is.getMessage()).getRequestId();
        if(Trc.isLoggable(512L))
          Trc.begin1(512L, this, CLASS, "respondTo:2940");

        IIOPOutputStream ostream=null;
        Message msg = (Message)is.getMessage();

        if (!useCFW) {
          // The rest of a fragmented request is read before dispatch. A cancel during that read
          // returns null, so no reply is sent.
          if (msg.getType() == Message.GIOPFragment || msg.isFragmentToFollow()) {
              try {
                  msg.read((CDRReader)is);
                  if (is.isFirstFragment()) {
                      is.logCommTrace();
                  }
              } catch (CancelRequestException e) {
                  if(Trc.isLoggable(512L))
                      Trc.complete(512L,
                                   "REQUEST CANCELLED : " + Trc.str(reqId), CLASS, "respondTo:2959");
                  return ostream;
              }
          }
    }

        newConnection = false;

        if(Trc.isLoggable(512L))
            Trc.info(512L, "msgType=", Trc.str(msg.getType()), CLASS, "respondTo:2977");

        switch (msg.getType()) {

        case Message.GIOPRequest:
            final ServerRequestReader srequest = (ServerRequestReader)is;
            // On a closed connection a two-way request is dropped. A one-way request is still
            // processed because no reply is needed.
            if (isClosed() && !srequest.isOneWay()) {
                if(Trc.isLoggable(512L)) {
                    Trc.complete(512L,
                                 "Abandon respondTo for Request ID : " + Trc.str(reqId) +
                                 "- connection is closed", CLASS, "respondTo:2987");
                }
                return ostream;
            }
            // now ask interceptor action.
            srequest.runInterceptors();

            // A request that needs re-addressing is answered with this connection's disposition
            // without calling the handler.
            if (((RequestMessage)msg).needsReAddressing()) {
                ostream = (IIOPOutputStream)srequest.createNeedsAddressingMode(addressingDisposition);
                break;
            }

            try {

                    // consult the location service unless an exception is already pending
                    if (!srequest.hasException() && lsdPlugin != null) {
                        IOR activeServantIOR;

                        if (lsdPlugin instanceof LSDPlugin_02) {
                            activeServantIOR = ((LSDPlugin_02) lsdPlugin).getDirectIOR(((RequestMessage)msg).getObjectKeyObject(),
                                                                                       transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                        } else {
                            activeServantIOR = lsdPlugin.getDirectIOR(((RequestMessage)msg).getObjectKeyObject().getBytes(),
                                                                      transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                        }
                        if (activeServantIOR != null) {
                            final IOR activeIOR = activeServantIOR;
                            final ReplyMessage reply = new ReplyMessage(null, msg.getRequestId(),
                                                                        ReplyMessage.LOCATION_FORWARD,
                                                                        msg.getGIOPMajor(), msg.getGIOPMinor());
                            ServerResponseImpl response =
                                (ServerResponseImpl)AccessController.doPrivileged(new PrivilegedAction(){
                                        public Object run(){
                                            return new ServerResponseImpl(srequest, reply, activeIOR, true);
                                        }});
                            ostream = response;
                            break;
                        }
                    }

                    if(Trc.isLoggable(512L))
                        Trc.info(512L,
                                 "Dispatching request to request handler",
                                 " - i.e. the ORB", CLASS, "respondTo:3051");

                    try {
                        ostream = (IIOPOutputStream)handler.process(srequest);

                        if(Trc.isLoggable(512L))
                            Trc.info(512L, "Request handler returned ",
                                     ostream, CLASS, "respondTo:3056");

                    } catch(Throwable t) {
                        if(Trc.isLoggable(1024L))
                            Trc.warn("Request handler threw ", t, CLASS, "respondTo:3060");
                        // The rethrow reaches the handlers below, which turn it into an exception
                        // reply.
                        throw t;
                    }

                    if (srequest.isOneWay()) {
                        if(Trc.isLoggable(512L))
                            Trc.complete(512L,
                                         "Request is one-way",
                                         CLASS, "respondTo:3067");

                        return ostream;
                    }

                break;
            } catch (CancelRequestException e) {
                // For a cancelled request only a dummy response is built, and nothing is sent.
                srequest.createDummyExceptionResponse(new TRANSIENT("Request Cancelled", 0x4F4D0003, CompletionStatus.COMPLETED_NO));
                if(Trc.isLoggable(512L))
                    Trc.complete(512L, "REQUEST CANCELLED", CLASS, "respondTo:3083");
                return ostream;
            } catch (SystemException se) {
                if(Trc.isLoggable(1024L))
                    Trc.warn(se,CLASS,"respondTo:3089");
                try {
                    ostream = (IIOPOutputStream)srequest.createSystemExceptionResponse(se);
                } catch (Exception e) {
                    if(Trc.isLoggable(1024L))
                        Trc.warn(se,CLASS,"respondTo:3095");
                    return ostream;
                }
                break;
            } catch (ThreadDeath td) {
                // ThreadDeath propagates. Any other Throwable becomes UNKNOWN with COMPLETED_NO.
                throw td;
            } catch (Throwable t) {
                Trc.ffdc(t, CLASS, "respondTo:3104");

                SystemException se = new UNKNOWN(t.toString(), 0x4942FE83, CompletionStatus.COMPLETED_NO);
                se.initCause(t);
                try {
                    ostream = (IIOPOutputStream)srequest.createSystemExceptionResponse(se);
                } catch (Exception ex) {
                    if(Trc.isLoggable(1024L))
                        Trc.warn(t,CLASS,"respondTo:3119");
                    return ostream;
                }
                break;
            }

        case Message.GIOPLocateRequest:

            if(isClosed()){
              if(Trc.isLoggable(512L))
                 Trc.complete(512L, "Abandon respondTo for Request ID : " + Trc.str(reqId)+ " - connection is closed",
                              CLASS, "respondTo:3133");

                 return ostream;
            }

            ostream = doLocateRequestWork(handler, is,  msg);
            break;

        case Message.GIOPCancelRequest:

            if (Trc.isLoggable(512L))
                Trc.complete(512L, "Received GIOPCancelRequest",
                             CLASS, "respondTo:3145");
            return ostream;

        default:

            if(Trc.isLoggable(512L))
                Trc.complete(512L,
                             "Unexpected Message type: ", Trc.str(msg.getType()), CLASS,
                             "respondTo:3158");
            return ostream;
        }

        try {
            // After the send, when the partner caches request contexts and this reply carried the
            // initial contexts, later replies omit them.
            sendReply(ostream);
            if ( ( ostream instanceof ServerResponseImpl ) &&
                    PartnerVersionUtil.requestContextsAreCached(partnerMajor,partnerMinor,partnerExtended)) {
                ServerResponseImpl sri = (ServerResponseImpl)ostream;
                if (sri.replyHasInitialContexts() ){
                    setPostInitialReplyContexts();
                }
            }
        } catch (Exception exc) {
            if(Trc.isLoggable(1024L))
                Trc.warn(exc,CLASS,"respondTo:3180");
            // A failed reply send is traced and not propagated.
            return ostream;
            }

       if(Trc.isLoggable(512L))
        Trc.complete(512L,
                     CLASS, "respondTo:3185");

        return ostream;
    }
/**
 * This private method handles locate requests.
 *
 */
    private IIOPOutputStream doLocateRequestWork(final RequestHandler handler, final IIOPReader request, final Message message){

        IIOPOutputStream ostream = null;//return var

         IOR remoteIor = null; //needs to be set as a result of locate()
         final LocateRequestMessage lmsg = (LocateRequestMessage)message;
         LocateReplyMessage outMessage;
         int requestId = message.getRequestId();
         SystemException exc = null;

            // For re-addressing, the reply body is this connection's addressing disposition.
            if(lmsg.needsReAddressing()) {
                outMessage = new LocateReplyMessage(requestId, LocateReplyMessage.NEEDS_ADDRESSING_MODE, message.getGIOPMajor(), message.getGIOPMinor());
             } else {
                try {
                //check location service first, if it is present

                if(lsdPlugin != null) {
                  if (lsdPlugin instanceof LSDPlugin_02) {
                    remoteIor =  ((LSDPlugin_02) lsdPlugin).getDirectIOR(lmsg.getObjectKeyObject(),
                                                                         transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                  } else {
                    remoteIor = lsdPlugin.getDirectIOR(lmsg.getObjectKeyObject().getBytes(),
                                                       transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                  }
                }
                // The location service is asked first, then the handler. A null from both means
                // OBJECT_HERE.
                if (remoteIor == null) {
                   remoteIor = handler.locate(lmsg.getObjectKeyObject());
                }

                if(remoteIor == null){
                        outMessage = new LocateReplyMessage(requestId, LocateReplyMessage.OBJECT_HERE, message.getGIOPMajor(), message.getGIOPMinor());
                    } else
                        outMessage = new LocateReplyMessage(requestId, LocateReplyMessage.OBJECT_FORWARD, message.getGIOPMajor(), message.getGIOPMinor());

            } catch (Exception sysExc){
                Trc.ffdc(sysExc, CLASS, "doLocateRequestWork:3253");
                // SYSTEM_EXCEPTION is reported only for GIOP 1.2 and later. Older versions and
                // non-system exceptions get UNKNOWN_OBJECT.
                if(sysExc instanceof SystemException && !message.preGIOP12()) {
                            exc = (SystemException)sysExc;
                            outMessage = new LocateReplyMessage(requestId, LocateReplyMessage.SYSTEM_EXCEPTION, message.getGIOPMajor(), message.getGIOPMinor());
                 } else {
                        outMessage = new LocateReplyMessage(requestId, LocateReplyMessage.UNKNOWN_OBJECT, message.getGIOPMajor(), message.getGIOPMinor());
                  }
                }
            }

            ostream =
                (IIOPOutputStream)AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() { return new IIOPOutputStream(request.getConnection().getORB(), request.getConnection(),
                                                                      lmsg.getGIOPMajor(), lmsg.getGIOPMinor()); }
                });
            if (!useCFW) {
                outMessage.write(ostream);
            }
           ostream.setMessage(outMessage);

            // The body is the exception, the disposition or the forward IOR. OBJECT_HERE and
            // UNKNOWN_OBJECT replies have no body.
            if (exc != null) {
                Utility.writeSystemException(exc, ostream);

            } else if(lmsg.needsReAddressing()) {
                 ostream.write_short(addressingDisposition);
            } else if ( remoteIor != null) {
              remoteIor.write(ostream);
            }
            return ostream;
    }

    /**
     * Reads and processes one incoming message.
     */
    public void doReaderWorkOnce() throws Exception
    {
        try {
            // create the input stream
            IIOPInputStream conn_inputStream = null;
            try
              {
                conn_inputStream = createInputStream();
              }
            catch (IOException ioex)
              {
                // End of stream is expected when the partner closes, so it is not warned about.
                // Any IOException purges with CONN_ABORT and nothing is dispatched.
                if (!(ioex instanceof EOFException))
                  {
                    if(Trc.isLoggable(1024L))
                                          Trc.warn(ioex,CLASS,"doReaderWorkOnce:3334 -- ConnId: "+hashCode());
                  }
                 purge_calls(Reason.CONN_ABORT);
              }


            if (conn_inputStream != null) {
                processInput(conn_inputStream);
            }
        }
        catch(ThreadDeath td) {
            if(Trc.isLoggable(1024L))
                Trc.info(1024L,
                                 td.toString(), td, CLASS, "doReaderWorkOnce:3346");
            // Failures of the purge are swallowed so that the original error propagates.
            try {
                purge_calls(Reason.CONN_ABORT);
            } catch (Throwable t) {
            }
            throw td;
        } catch(Error e) {
            if(Trc.isLoggable(1024L))
                Trc.info(1024L,
                                     e.toString(), e, CLASS, "doReaderWorkOnce:3362");
                try {
                    purge_calls(Reason.CONN_ABORT);
                } catch (Throwable t) {
                }
            throw e;
        }
        catch(Exception ex) {
            if(Trc.isLoggable(1024L))
                Trc.warn(ex, CLASS, "doReaderWorkOnce:3375");

            try {
                purge_calls(Reason.CONN_ABORT);
            } catch (Throwable t) {
            }

            throw ex;
        }
    }

    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getName());
        sb.append('@');
        sb.append(Integer.toHexString(this.hashCode()));

        sb.append(": timeStamp=").append( timeStamp);
        sb.append(", isServer=").append(isServer);
        sb.append(", ").append( state);

        sb.append(", transportConnection: ").append(this.transportConnection);

        return sb.toString();
    }

    /**
     * Used when doing CDRConnection operations to make sure we are connected.
     */
    public void checkEstablished() {
        // This waits until the state leaves OPENING. Any other state except ESTABLISHED gives
        // TRANSIENT with COMPLETED_NO, with a distinct minor code after a write timeout.
        waitForStateChange(State.OPENING);
        if(state != State.ESTABLISHED) {

           if (writeTimeoutOccured) {
               throw new TRANSIENT("Connection state: " + state  +  " remote host =" +getRemoteHost() + getRemotePort(),
                                0x4942FB05, CompletionStatus.COMPLETED_NO);
            }
           else {
               throw new TRANSIENT("Connection state: " + state  +  " remote host =" +getRemoteHost() + " port = " + getRemotePort(),
                                0x4942F307, CompletionStatus.COMPLETED_NO);
            }

        }
    }

    /**
     * Get transport connection associated with this connection.
     */
    public TransportConnection
    getTransportConnection()
    {
        checkEstablished();
        return transportConnection;
    }


   /**
     * Get the connection parameter string of the transport connection.
     */
    public String
    getConnectionParameterString()
    {
        checkEstablished();
        String params = "";

        if(transportConnection != null) {
            params = transportConnection.getConnectionParameterString();
        }
        return params;
    }

    /**
     * Get underlying connection data such as socket object, or
     * socket channel.
     */
    public Object getConnectionData()
    {
        checkEstablished();
        if(transportConnection != null) {
            return transportConnection.getConnectionData();
        }
        return null;
    }

   /**
     * Returns the remove token if it was not returned when the method was called before.  Else returns null
     *
     * @return Object remove token
     */
    public Object getRemoveToken() {
          // compareAndSet hands the token out at most once across all threads. Every later call
          // gets null.
          if (tokenAddedInRemovalList.compareAndSet(false, true))
          {
             return removeToken;
       }
       else {
          return null;
       }
    }

    public void setRemoveToken(Object token) {
        removeToken = token;
    }

    private String getConnectionString() {
        // lazy creation
        if (connectionString == null) {
            // This is built once and cached. The first call may block or throw in
            // checkEstablished.
            connectionString = new StringBuilder()
                .append("P=").append(ORB.orbLoadTime).append(":")
                .append("O=").append(orb.thisInstanceNumber).append(":")
                .append(getConnectionParameterString())
                .toString();
        }

        return connectionString;
    }

    /**
     * Busy Bit
     */
    private synchronized boolean isProcessingInput() {
        return processingInput;
    }

    private synchronized void setProcessingInput(boolean processingInput) {
        this.processingInput = processingInput;
    }
        /**
    * Use record local to a thread and connection, used by the
    * modified LRU algorithm.
    */
    static private class UseMeter {

        // thread switch count of last use
        long lastSwitch = -1;

        // use count of last use
        long lastUse = -1;
    }

    /**
     * States are singletons compared by identity. The number in the name appears only in traces.
     */
    public static class State
    {
        public static final State OPENING         = new State( "OPENING (1)"         );
        public static final State ESTABLISHED     = new State( "ESTABLISHED (2)"     );
        public static final State CLOSE_SENT      = new State( "CLOSE_SENT (3)"      );
        public static final State CLOSE_RECVD     = new State( "CLOSE_RECVD (4)"     );
        public static final State ABORT           = new State( "ABORT (5)"           );
        public static final State FAILING         = new State( "FAILING (6)"         );
        public static final State CLOSED          = new State( "CLOSED (7)"          );

        private final String    type;

        private State(String _type)
        {
            this.type = "State: " + _type;
        }

        public String toString() {
            return type;
        }
    }

    /**
     * Reasons are singletons compared by identity. The reason decides the completion status and
     * minor code in purge_calls.
     */
    public static class Reason
    {
        public static final Reason CONN_ABORT       = new Reason( "CONN_ABORT (1)" );
        public static final Reason CONN_REBIND      = new Reason( "CONN_REBIND (2)" );
        public static final Reason FAILING          = new Reason( "FAILING (6)" );

        private final String    type;

        private Reason(String _type)
        {
            this.type = "Reason: " + _type;
        }

        public String toString() {
            return type;
        }
    }



    public GIOPClientLink getGiopClientLink() {
        return giopClientLink;
    }

    public GIOPConnectionContext getGiopConnCtx() {
        return giopConnCtx;
    }

    /**
     * Returns the socket of the transport connection, if it uses one.
     */
    public Socket
    getSocket()
    {
        try {
            // Only transports that are a SocketConnection have a socket. Others throw
            // UnsupportedOperationException.
            return ((SocketConnection)transportConnection).getSocket();
        }
        catch (ClassCastException cce) {
            com.ibm.CORBA.ras.Trc.ffdc(
                "Cannot get socket from transportConnection = " + this.transportConnection, CLASS, "getSocket:3510");
            throw new UnsupportedOperationException(
                "transport does not use sockets");
        }
    }

    Hashtable getFragmentsTable() {
        return fragments;
    }

    Hashtable getOutCallsTable() {
        return out_calls;
    }

    public int getRemotePort()
    {
        if ( transportConnection!= null) {
           return transportConnection.getRemotePort();

        } else {
           return remotePort;
        }
   }

    public String getRemoteHost()
    {
        if ( transportConnection != null) {
            return transportConnection.getRemoteHost();

        } else {
            return remoteHost;
        }
   }


}
