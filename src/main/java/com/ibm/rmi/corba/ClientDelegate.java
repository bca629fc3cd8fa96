package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * This is the client-side stub delegate. It delegates the stub calls to the
 * underlying protocol-dependent implementation.
 */
public class ClientDelegate
        extends ClientSubcontract
        implements com.ibm.CORBA.iiop.ClientSubcontract {
    private static final String CLASS = ClientDelegate.class.getName();

    protected ORB orb;
    protected IOR ior;
    /**
     * The IOR used for invocations. It is updated by locate(ClientGIOP, IOR)
     * and when a relocation is reported during an invocation.
     */
    protected IOR locatedIOR;
    private int suidRetry;

    // Helper object which claims WLM related functions for this object
    private WLMPlugin WLMClient = null;
    private CurrentImpl piCurrent;

    // Flag to indicate if Locate request message should be sent
    private boolean needLocateRequest = false;
    // If the IOR is direct then there is no point sending locate request.
    // This flag is updated once the locate request has been performed
    // successfully. I.e. if orb's locate request mode is true.
    private boolean isDirect = false;

    // obj.equals will compare strings with == then will compare with .equals
    // so putting a string into a vector should be safe.
    private static Vector isACache = new Vector();
    // arrays of lists of indices corresponding to positions in above Vector
    private int[] isATrues = new int[10];
    private int numTrues = 0;
    private int[] isAFalses = new int[10];
    private int numFalses = 0;
    private Object syncObjectTrue = new Object();
    private Object syncObjectFalse = new Object();

    /** the PMI plugin */
    private PMIPlugin pmiServer;

    /** Requests waiting to be remarshalled, keyed by the invoking thread. */
    private Hashtable threadCache = new Hashtable(1);

    private int requestRetriesCount = 0;
    private int requestRetriesDelay = 0;

    private final String traceThis = super.toString();

    // States of the failover loop in _createRequest_WLM().
    private static final int REQUEST = 0;
    private static final int HANDLE_EXCEPTION = 1;
    private static final int END = 2;

    // Mechanism to save the first exception that occurs so that we
    // can rethrow it in the event we fail over
    // and get another exception.
    private Throwable initial_Cause = null;

    /**
     * Returns the connection representation of this ClientDelegate.
     * 
     * @return IOR - the Internet inter-orb protocol (IIOP) interoperable object
     *         reference
     */
    public IOR marshal() {
        return ior;
    }

    /**
     * Converts the ORB-independent marshalled representation into a re-usable
     * form that is specific to this protocol.
     * 
     * @param ior - the Internet inter-orb protocol (IIOP) interoperable object
     *            reference
     */
    public void unmarshal(IOR ior) {
        this.ior = ior;
        this.locatedIOR = ior;
        // turn-off location-request until we have a target ORB
        isDirect = false;

        if (Trc.isLoggable(1024L)) {
            Trc.info(1024L, "ior and locatedIOR=",
                    (ior == null ? null : ior.stringify()), ior, traceThis,
                    "unmarshal:278");
        }
    }

    /**
     * Returns the initial interoperable object reference stored in the
     * connection representation of this ClientDelegate.
     * 
     * @return IOR
     */
    public IOR getInitialIOR() {
        return ior;
    }

    /**
     * @return the IOR used for invocations; with WLM the one held by PICurrent,
     *         if any.
     */
    public final IOR locatedIOR() {
        IOR ior = null;
        if (null != WLMClient) {
            ior = piCurrent.getIOR(this);
            if (Trc.isLoggable(1024L)) {
                Trc.info(1024L, "<piCurrent.getIOR", ior, traceThis,
                        "locatedIOR:305");
            }
        }
        if (ior == null) {
            ior = locatedIOR;
        }
        return ior;
    }

    /**
     * Initialize the client delegate. This will occur just after
     * unmarshalling/constructing the delegate.
     * 
     * @param orb - ORB for this delegate
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
        if (Trc.isLoggable(512L)) {
            Trc.begin(512L, CLASS, "setOrb (ORB):330");
        }
        if (ior != null) {
            if (WLMClient == null) {
                WLMClient = orb.getWLMPlugin(); // get plugin iswlmenabled
                if (WLMClient != null) {
                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, ">WLMClient.initialize",
                                traceThis, "setOrb (ORB):344");
                    }
                    // client tells plugin to initialize itself
                    if (WLMClient.initialize(this, ior)) {
                        // get current interceptor
                        piCurrent = orb
                                .getInterceptorManager().getPICurrent();
                    } else {
                        WLMClient = null;
                    }
                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, "<WLMClient.initialize",
                                piCurrent, traceThis, "setOrb (ORB):355");
                    }
                }
            } else {
                if (Trc.isLoggable(512L)) {
                    Trc.info(512L, "WLMClient already initialized",
                            traceThis, "setOrb (ORB):366");
                }
            }
            if (!isDirect) {
                needLocateRequest = orb.getLocateRequest();
            }
        }
        this.pmiServer = orb.getPMIServer();
        setRetries();
        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, traceThis, "setOrb (ORB):381");
        }
    }

    // Reads the request retry settings from the ORB.
    private final void setRetries() {
        this.requestRetriesCount = orb.getRequestRetriesCount();
        this.requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * Invoke method on server
     * 
     * @param request - the client request
     * 
     * @return ClientResponse - the client response on the client delegate
     * @exception RemarshalException
     */
    public ClientResponse invoke(ClientRequest request)
            throws RemarshalException {

        // Exception raised by the invocation, passed on to the interceptors.
        Throwable e = null;

        ClientResponse response = null;
        ClientRequestImpl impl = (ClientRequestImpl) request;
        boolean remarshal = false;

        if (Trc.isLoggable(512L)) {
            Trc.begin(512L, traceThis, "invoke:415");
        }
        while (true) {
            IOR ior = null;
            e = null;
            try {
                try {
                    // Flush prior save system exceptions, so interceptors do
                    // not need to be called again.
                    impl.throwCachedException();
                    response = request.invoke();
                } catch (Throwable t) { // Catch anything, we will throw it in the
                                        // end.
                    e = t;
                    Trc.ffdc(t, traceThis, "invoke:429");
                    // ThreadDeath is rethrown at once so that a stopping thread is not held in the
                    // retry loop.
                    if (t instanceof ThreadDeath) {
                        throw (ThreadDeath) t;
                    }
                }

                // Pass exception to interceptors (either thrown out of ORB or as
                // ForwardRequest if LOCATION_FORWARD).
                intercept(request, response, e);

                // A oneway request has no reply, so the loop ends here with a null response even
                // if a forward or exception was seen.
                if (request.isOneWay() == true) {
                    if (WLMClient != null) {
                        // Get target IOR from PICurrent
                        ior = piCurrent.getIOR(this);
                        if (Trc.isLoggable(512L)) {
                            Trc.info(512L, ">WLMClient.postInvoke", ior,
                                    traceThis, "invoke:442");
                        }
                        WLMClient.postInvoke(this, ior);
                    }
                    if (Trc.isLoggable(512L)) {
                        Trc.complete(512L, "one-way", traceThis, "invoke:447");
                    }
                    return null;
                }

                //Consume, and add request service contexts that we receive.
                consumeServiceContexts(response);

                if (orb.useChannelFramework() == false) {
                    try {
                        Connection connection = ((IIOPInputStream) response)
                                .getConnection();
                        if (connection != null
                                && connection.isPostInitialRequestContexts() == false) { // not
                            // yet
                            // stored
                            if ((response.isLocationForward() == false)
                                    && (((ClientResponseReader) response)
                                            .isNeedsAddressingMode() == false)
                                    && ((response.isSystemException() == false) || (response
                                            .getSystemException().completed == CompletionStatus.COMPLETED_YES))
                                    && (this.ior.isBootstrap() == false)) { 
                                connection.setPostInitialRequestContexts();
                            }
                        } // connection and RequestContexts.
                    } catch (Throwable t) {
                        Trc.ffdc(t, traceThis, "invoke:476");
                        if (t instanceof ThreadDeath) {
                            throw (ThreadDeath) t;
                        }
                    }
                }

                // Each branch below that sets ior to a non-null value causes another attempt;
                // leaving ior null ends the loop.
                if (response.isLocationForward()) {
                    // Location forward, true if retry.
                    ior = response.getForwardedIOR();
                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, "isLocationForward to",
                                (ior == null ? null : ior.stringify()), ior,
                                traceThis, "invoke:489");
                    }

                    // With WLM the new target is held per request in PICurrent rather than in
                    // locatedIOR, so the shared field is not changed.
                    if (WLMClient != null) {
                        // tell PICurrent about the new target; the next time
                        // locatedIOR() is called it will get the new target
                        if (Trc.isLoggable(512L)) {
                            Trc.info(512L, ">piCurrent.setIOR", traceThis,
                                    "invoke:493");
                        }
                        piCurrent.setIOR(this, ior);
                    } else {
                        locatedIOR = ior;
                    }
                } else if (((ClientResponseReader) response).isNeedsAddressingMode()) {
                    // Retry if addressing mode can be changed.
                    ((IIOPInputStream) response).getConnection()
                            .setAddressingDisposition(
                                    ((ClientResponseReader) response)
                                            .getAddressingDisposition());

                    // A changed addressing disposition needs the request marshalled again, so the
                    // stub is always asked to remarshal.
                    remarshal = true;
                    ior = locatedIOR();
                    // does not set IOR, as this will be the same.

                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, "isNeedsAddressingMode", ior,
                                traceThis, "invoke:508");
                    }
                } else if (response.isSystemException()) {
                    SystemException ex = response.getSystemException();
                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, "isSystemException", ex.toString(),
                                traceThis, "invoke:513");
                    }

                    if (WLMClient == null) {
                        // Only loop if count is set and below active retry count.
                        if ((request.getRetryCount() < requestRetriesCount)
                                && (exceptionIsRetryable(ex))) {
                            request.incRetryCount();
                            // initially, locatedIOR may be null due to temporary
                            // failures, lazy evaluation
                            ior = this.ior;

                            // A locate request is only re-armed when the target was not found to
                            // be direct.
                            if (this.ior != null && !isDirect) {
                                needLocateRequest = orb.getLocateRequest();
                            }
                            if (requestRetriesDelay > 0) {
                                if (Trc.isLoggable(512L)) {
                                    Trc.info(512L, "Sleeping: Delay("
                                            + requestRetriesDelay
                                            + ")", traceThis, "invoke:566");
                                }
                                _CDSleep(requestRetriesDelay);
                            }
                        } // request count, communication exception
                    } else { // WLM plugin present
                        IOR targetIOR = piCurrent.getIOR(this);
                        if (Trc.isLoggable(512L)) {
                            Trc.info(512L, ">WLMClient.handleRemoteException",
                                    targetIOR, traceThis, "invoke:520");
                        }
                        try {
                            ior = WLMClient.handleRemoteException(this, targetIOR,
                                    ex);
                        } catch (Exception locateEx) {
                            if (Trc.isLoggable(512L)) {
                                Trc.info(512L, locateEx, traceThis,
                                        "invoke:528");
                            }
                            if (Trc.isLoggable(512L)) {
                                Trc.complete(512L, traceThis, "invoke:530");
                            }
                            // When the plugin itself fails, the original response with its system
                            // exception is handed back rather than the plugin's failure.
                            return response;
                        }
                        if (Trc.isLoggable(512L)) {
                            Trc.info(512L,
                                    "<WLMClient.handleRemoteException",
                                    (ior == null ? null : ior.stringify()), ior,
                                    traceThis, "invoke:538");
                        }
                        // A null target from the plugin means no failover is possible, so the
                        // response is returned as it came.
                        if (ior == null) {
                            if (Trc.isLoggable(512L)) {
                                Trc.complete(512L, traceThis, "invoke:542");
                            }
                            return response;
                        }
                        if (Trc.isLoggable(512L)) {
                            Trc.info(512L, ">piCurrent.setIOR", ior,
                                    traceThis, "invoke:547");
                        }
                        piCurrent.setIOR(this, ior);
                    } // WLM plugin
                }

            } catch (ForwardRequest fwrex) {
                // ForwardRequest thrown by interceptor or
                // weve been passed an Exception by a request interceptor
                // which wants us to do a ForwardRequest.
                if (Trc.isLoggable(1024L)) {
                    Trc.warn(fwrex.toString(), traceThis, "invoke:576");
                }
                ior = orb.objectToIOR(fwrex.forward);
                if (Trc.isLoggable(512L)) {
                    Trc.info(512L, "ForwardRequest to",
                            ior == null ? null : ior.stringify(), ior, traceThis,
                            "invoke:583");
                }
            } catch (SystemException sex) {
                // Some request interceptor has thrown a SystemException.
                if (Trc.isLoggable(1024L)) {
                    Trc.warn(sex, CLASS, "invoke:587");
                }

                // Retry a COMM_FAILURE with minor code 0x4942F310 while the
                // retry count allows it, otherwise handle as any other
                // exception.
                if ((request.getRetryCount() < this.requestRetriesCount)
                        && (sex instanceof COMM_FAILURE)
                        && (((COMM_FAILURE) sex).minor == 0x4942F310)) {
                    request.incRetryCount();
                    ior = this.ior;

                } else { // rethrown if no WLM plugin
                    if (WLMClient == null) {
                        throw sex;
                    }
                    IOR targetIOR = piCurrent.getIOR(this);
                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, ">WLMClient.handleRemoteException",
                                targetIOR, traceThis, "invoke:601");
                    }
                    ior = WLMClient.handleRemoteException(this, targetIOR, sex);
                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, "<WLMClient.handleRemoteException",
                                (ior == null ? null : ior.stringify()), ior,
                                traceThis, "invoke:610");
                    }
                    // The interceptor's exception is rethrown when the plugin offers no other
                    // target.
                    if (ior == null) {
                        throw sex;
                    }
                    piCurrent.setIOR(this, ior);
                }
            }

            // End of try / catch block for request.invoke()
            if (ior == null) {

                // Normal exit, after successful invocation.
                if (WLMClient != null) {
                    ior = piCurrent.getIOR(this);
                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, ">WLMClient.postInvoke", ior,
                                traceThis, "invoke:663");
                    }
                    WLMClient.postInvoke(this, ior);
                }
                if (Trc.isLoggable(1024L)) {
                    Trc.complete(1024L, traceThis, "invoke:668");
                }
                return response;
            }

            // The request has to be remarshalled by the stub if a locate
            // request is pending, the addressing mode changed, marshalling is
            // not complete or the first fragment has already been sent;
            // otherwise it is reinvoked on the new target here.
            if (needLocateRequest || remarshal
                    || (impl.isMarshalComplete() == false)
                    || (impl.isFragmentable() == true
                            && impl.isFirstFragSent() == true)) {
                // Save IOR, as the client retry count may be exhausted.
                request.setRetryIOR(ior);
                // The request is parked under the current thread so that the stub's next
                // createRequest on the same thread can carry over its retry count and retry IOR.
                threadCache.put(Thread.currentThread(), request);
                // The stub must catch this and call createRequest again; that call takes the
                // parked request out of threadCache.
                throw new RemarshalException();
            } else {
                // Reinvoking on the new target loops back, so the next pass runs the interceptors
                // and the retry checks again.
                request.reInvoke(ior);
            }
        }
    } // invoke(ClientRequest)

    /**
     * Invoke a remote method.
     * 
     * @param that
     * @param request
     * @return InputStream
     * @exception org.omg.CORBA.portable.ApplicationException
     * @exception org.omg.CORBA.portable.RemarshalException
     */
    public InputStream invoke(org.omg.CORBA.Object that, OutputStream request)
            throws ApplicationException, RemarshalException {
        // NOTE that System Exceptions must be thrown right away.
        if (Trc.isLoggable(1024L)) {
            Trc.begin2(1024L, (that == null ? null : that.getClass()),
                    (request == null ? null : request.getClass()), traceThis,
                    "invoke:704");
        }
        ClientResponse response = invoke((ClientRequest) request);

        // PMI: update marshalling time
        if (pmiServer != null) {
            long now = System.currentTimeMillis();
            pmiServer.postRequestMarshalling(now
                    - ((ClientRequest) request).getMarshalStartTime());
        }

        //
        // On a oneway, there is no response. Just return null.
        //
        if (((ClientRequest) request).isOneWay()) {
            if (Trc.isLoggable(512L)) {
                Trc.complete(512L, "one-way", traceThis, "invoke:720");
            }

            // Nobody else is left to release the buffer of a oneway request.
            ((ClientRequestImpl) request).releaseBuffer();

            return null;
        }

        if (response.isSystemException()) {
            SystemException se = response.getSystemException();
            Trc.ffdc("Received below SystemException ", traceThis, "invoke:731");
            Trc.ffdc(se, traceThis, "invoke:732");

            ServiceContext sc = response.getServiceContext(org.omg.IOP.UnknownExceptionInfo.value);
            if (sc != null) {
                // extract the Throwable from the service context
                byte[] buffer = sc.getContextData();
                Connection connection = null;
                try {
                    connection = ((IIOPInputStream) response).getConnection();
                } catch (Throwable t) {
                    Trc.ffdc(t, traceThis, "invoke:746");
                    if (t instanceof ThreadDeath) {
                        throw (ThreadDeath) t;
                    }
                }
                CDRInputStream in = com.ibm.CORBA.iiop.ORB
                        .createCDRInputStream((com.ibm.CORBA.iiop.ORB) orb,
                                buffer, buffer.length, connection);
                ((com.ibm.rmi.iiop.CDRInputStream) in).setGIOPVersion(
                        response.getGIOPMajor(), response.getGIOPMinor(), true);

                in.consumeEndian();
                Throwable ex = null;
                try {
                    ex = (Throwable) in.read_value();
                    if (ex != null) {
                        Trc.ffdc(ex, traceThis, "invoke:767");
                    }
                    // SystemException detail message may contain information
                    // about the exception that should be set to the exception
                    // that is to be thrown.
                    String msg = se.getMessage();
                    // An empty or null message leaves the carried exception's own message in
                    // place.
                    if (msg != null && msg.length() > 0) {
                        // When ex is null the reflective set fails, which is logged and ignored,
                        // and UnknownException is still thrown.
                        setDetailMessage(ex, msg);
                    }
                } catch (ThreadDeath death) {
                    Trc.ffdc(death, traceThis, "invoke:780");
                    throw death;
                } catch (Throwable t) {
                    Trc.ffdc(t, traceThis, "invoke:784");
                    // a bad response is reported as the system exception
                    throw se;
                }

                throw new UnknownException(ex);
            }

            // A MARSHAL with minor code 0 from a partner that needs old
            // repository ids is remarshalled once.
            if (se instanceof MARSHAL && se.minor == 0 && suidRetry < 2) {
                PartnerVersion p = null;
                try {
                    p = ((IIOPInputStream) response).getConnection();
                } catch (Exception any) {
                    Trc.ffdc(any, traceThis, "invoke:805");
                    // Without a connection the partner version cannot be checked, so no remarshal
                    // is tried again.
                    suidRetry = 2;
                    // cannot get connection out of the delegate.
                }
                if (p != null) {
                    if ((suidRetry == 0)
                            && (PartnerVersionUtil.useOldRepID(p
                                    .getPartnerMajor(), p.getPartnerMinor()))) {
                        // Only the first MARSHAL from a partner that needs old repository ids
                        // triggers a remarshal; a second one is thrown.
                        suidRetry = 1;
                        throw new RemarshalException();
                    } else {
                        // Only first try counts.
                        suidRetry = 2;
                    }
                }
            }
            // Throw the system execption
            throw se;
        }
        if (response.isUserException()) {
            throw new ApplicationException(response.peekUserExceptionId(),
                    (InputStream) response);
        }
        if (response.isLocationForward()) {
            // A location forward is left to the stub to remarshal; the new target was already
            // recorded by invoke(ClientRequest).
            throw new RemarshalException();
        }

        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, traceThis, "invoke:831");
        }
        ((ClientRequestImpl) request).releaseBuffer();
        return (InputStream) response;
    } // invoke(org.omg.CORBA.Object, OutputStream)

    // Sets the SystemException's message as the detailMessage of the given
    // exception.
    private void setDetailMessage(final Throwable th, final String newMessage) {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    // The message is written straight into Throwable's private field because
                    // Throwable offers no setter for it.
                    Field f = Throwable.class.getDeclaredField("detailMessage");
                    // get and set the accessible flag
                    boolean b = f.isAccessible();
                    f.setAccessible(true);
                    // set the private field
                    f.set(th, newMessage);
                    // restore the accessible flag
                    f.setAccessible(b);
                } catch (Exception e) {
                    // ignored if not found
                    Trc.ffdc(e, traceThis, "setDetailMessage:854");
                }
                return null;
            }
        });
    }

    // Runs the client response interceptors and rethrows any pending exception.
    private void intercept(ClientRequest request, ClientResponse response,
            Throwable thrown) throws ForwardRequest {
        InterceptorManager interceptorMgr = orb
                .getInterceptorManager();
        // Note that we must capture any reply status that IIOP returns prior to
        // invoking interceptors, since the IIOP runtime can return things such
        // as LOCATION_FORWARD *and* hard failures in the same reply.
        if (interceptorMgr.haveClientInterceptors()) {
            ClientRequestInfoImpl info = ((ClientRequestImpl) request)
                    .getClientRequestInfo();
            info.setReply(response);

            Throwable exception = thrown;
            // Loops until the interceptors finish without throwing; each throw becomes the
            // exception handed to the next round.
            do {
                if (exception == null && response != null) {
                    if (response.isSystemException()) {
                        exception = response.getSystemException();
                    } else if (response.isUserException()) {
                        // A user exception is stood in by an empty anonymous UserException, so
                        // interceptors see an exception without its body being read.
                        exception = new org.omg.CORBA.UserException() {
                        };
                    }
                }

                try {
                    if (exception == null) {
                        if (response != null && response.isLocationForward()) {
                            // A forward carried in the reply is reported with a null forward
                            // target.
                            info.setLocationForward(null);
                            interceptorMgr.iterateReceiveOther(info);
                        } else {
                            if (request.isOneWay()) {
                                interceptorMgr.iterateReceiveOther(info);
                            } else {
                                interceptorMgr.iterateReceiveReply(info);
                            }
                        }
                    } else {
                        if (exception instanceof ForwardRequest) {
                            info.setLocationForward(((ForwardRequest) exception).forward);
                            interceptorMgr.iterateReceiveOther(info);
                        } else {
                            info.setException(exception);
                            interceptorMgr.iterateReceiveException(info);
                        }

                    }
                    break;
                } catch (Throwable he) {
                    // Carry the completion status over to the new exception.
                    if (exception != null && he instanceof SystemException) {
                        if (exception instanceof SystemException) {
                            ((SystemException) he).completed = ((SystemException) exception).completed;
                        } else if (exception instanceof UserException) {
                            ((SystemException) he).completed = CompletionStatus.COMPLETED_YES;
                        }
                    }

                    exception = he;
                    // The interceptor's exception replaces the original one as the exception that
                    // is finally thrown.
                    thrown = he;
                }
            } while (true);
        } // end if

        // Checked exceptions other than ForwardRequest cannot be thrown from here, so they are
        // wrapped in UNKNOWN with COMPLETED_MAYBE.
        if (thrown != null) {
            if (thrown instanceof RuntimeException) {
                throw (RuntimeException) thrown;
            }
            if (thrown instanceof ForwardRequest) {
                throw (ForwardRequest) thrown;
            }

            Trc.ffdc(thrown, traceThis, "intercept:943");
            throw new UNKNOWN(
                    "Unexpected exception found while rethrowing pending exception "
                            + "after processing client-side response interceptor: "
                            + thrown.getMessage(), 0x4942FEA3,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    } // intercept(ClientRequest, ClientResponse,Throwable)

    /**
     * Consumes the service contexts of a response.
     * 
     * @param response the response carrying the service contexts
     */
    public final void consumeServiceContexts(ClientResponse response) {
        ServiceContext[] serviceContextList = response.getServiceContextList();
        Connection connection = ((IIOPInputStream) response).getConnection();

        // when using ChannelFramework and the connection is established
        // (connection != 0) then there is no need to consume ServiceContexts
        if (connection != null && orb.useChannelFramework()) {
            return;
        }

        for (int s = 0; s < serviceContextList.length; s++) {
            switch (serviceContextList[s].getId())
            {
            case org.omg.IOP.SendingContextRunTime.value:
                //
                // The server sent us back a ServiceContext for
                // CodeBaseSync. Check to see if there is an
                // IOR in the ServiceContext.
                //
                byte buffer[] = serviceContextList[s].getContextData();

                if (connection != null) {
                    connection.setCodeBaseRefByteArray(buffer);
                }
                break;

            case 0x49424D12: { // partner version and stream format version
                buffer = serviceContextList[s].getContextData();
                CDRInputStream in = orb.newInputStream(buffer, buffer.length);
                in.consumeEndian();
                // The stream format version is read before the partner version, and that order
                // must match how the context is written.
                short streamFormatVersion = in.read_ushort();
                // The value packs a major and a minor version together; zero is taken as the
                // oldest partner version, with minor 0.
                int partnerVersion = in.read_ulong(); // MAJOR+MINOR VERSION
                short major = PartnerVersionUtil.unpackMajor(partnerVersion);
                short minor = PartnerVersionUtil.unpackMinor(partnerVersion);

                if (connection != null) {
                    if (partnerVersion == 0) {
                        connection.setPartnerVersion(PartnerVersionUtil
                                .getORB11(), (short) 0, streamFormatVersion);
                    } else {
                        connection.setPartnerVersion(major, minor,
                                streamFormatVersion);
                    }
                }
                break;
            }

            default:
                break;
            }
        } // for s
    } // consumeServiceContexts

    /**
     * Generate a client request based on an existing GIOP 1.2
     * 
     * @param self
     * @param method
     * @param isResponseExpected
     * @return ClientRequest
     */
    public ClientRequest createRequest(org.omg.CORBA.Object self,
            String method, boolean isResponseExpected) {
        return createRequest(self, method, isResponseExpected, null);
    }

    /**
     * Generate a client request using the supplied iorToUse.
     * 
     * @param self
     * @param iorToUse
     * @param method
     * @param isResponseExpected
     * @param isRetry - the request retries a deferred request; the WLM plugin
     *            is then not asked for a new target.
     * @return ClientRequest, null on failure
     */
    private ClientRequest createRequest(org.omg.CORBA.Object self,
            IOR iorToUse,
            String method, boolean isResponseExpected, Request pi_request,
            boolean isRetry) {
        ClientRequest ret = null;
        try {
            if (WLMClient != null) {
                ret = _createRequest_WLM(self, iorToUse, method,
                        isResponseExpected, pi_request, isRetry);
            } else {
                ret = _createRequest(self, iorToUse, method,
                        isResponseExpected, pi_request);
            }
        } catch (Exception ex) { // Several of interest...
            if (Trc.isLoggable(1024L)) {
                Trc.warn(ex.toString(), " for ", iorToUse, CLASS,
                        "createRequest:1069");
            }
            // Failures are not thrown from here; they are recorded in initial_Cause and a null is
            // returned so the caller can try another IOR.
            if (ex instanceof TRANSIENT) {
                Throwable t = ex.getCause();
                if (t != null) {
                    initial_Cause = t;
                }
            } else {
                initial_Cause = ex;
            }
        }
        return ret;
    }

    /**
     * Generate a client request based on an existing GIOP 1.2, variant to
     * include a pi_request object
     * 
     * @param obj
     * @param method
     * @param isResponseExpected
     * @param pi_request
     * @return ClientRequest
     */
    public ClientRequest createRequest(org.omg.CORBA.Object obj, String method,
            boolean isResponseExpected, Request pi_request) {
        if (Trc.isLoggable(1024L)) {
            Trc.begin2(1024L, (obj == null ? null : obj.getClass()),
                    method, traceThis, "createRequest:1117");
        }
        ClientRequest ret = null;
        int retryCountToSet = 0;
        // By default a request targets locatedIOR; a request parked for remarshalling supplies its
        // own IOR and retry count instead.
        IOR targetIOR = this.locatedIOR;

        // retrieve any request deferred for remarshalling
        ClientRequest cReq = (ClientRequest) threadCache.remove(Thread
                .currentThread());
        boolean isRetry = false;
        if (cReq != null) {
            // only carry across 2 fields
            retryCountToSet = cReq.getRetryCount();
            targetIOR = cReq.getRetryIOR();
            isRetry = true;
        }
        ret = createRequest(obj, targetIOR, method, isResponseExpected,
                pi_request, isRetry);

        // A null result means creating the request on the located or retry target failed, so the
        // initial IOR is tried once.
        if (ret == null) {
            // Then locatedIOR failed, try ior
            if (Trc.isLoggable(512L)) {
                Trc.info(512L, "retry with ior ", ior, CLASS,
                        "createRequest:1144");
            }
            ret = createRequest(obj, ior, method, isResponseExpected,
                    pi_request, isRetry);
        }

        if (ret == null) {
            TRANSIENT ex = new TRANSIENT("initial and forwarded IOR inaccessible",
                    0x4942FE07, CompletionStatus.COMPLETED_NO);
            // The cause kept from the last failed attempt is attached; a TRANSIENT is replaced by
            // its own cause when it has one.
            if (initial_Cause != null) {
                ex.initCause(initial_Cause);
            }
            throw ex;
        }

        // The retry count carries over so that invoke(ClientRequest) still honours
        // requestRetriesCount across remarshals.
        ret.setRetryCount(retryCountToSet);

        // PMI: preset marshalling time
        if (pmiServer != null) {
            ret.setMarshalStartTime(System.currentTimeMillis());
        }

        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, traceThis, "createRequest:1169");
        }
        return ret;
    }

    /**
     * Releases the reply. Does nothing.
     * 
     * @param response
     * @param method
     * @param exception
     */
    public final void releaseReply(ClientResponse response, String method,
            Exception exception) throws WrongTransaction, SystemException {
        // just return, this is not used.
    }

    /**
     * Releases the reply. Does nothing.
     * 
     * @param that
     * @param response
     */
    public final void releaseReply(org.omg.CORBA.Object that,
            InputStream response) {
        // just return, this is not used.
    }

    /**
     * Compare two objects for equality. If the ORB cannot determine an answer
     * then it it should return false. Objects with different OID's are not
     * equivalent.
     * 
     * @param that
     * @param that2
     * @return boolean
     */
    public final boolean is_equivalent(
            org.omg.CORBA.Object that,
            org.omg.CORBA.Object that2) {
        if (Trc.isLoggable(1024L)) {
            Trc.begin2(1024L, (that == null ? null : that.getClass()),
                    (that2 == null ? null : that2.getClass()), traceThis,
                    "is_equivalent:1223");
        }
        if (that2 == null) {
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, "false", traceThis,
                        "is_equivalent:1227");
            }
            return false;
        }

        ObjectImpl that2Impl;
        if (that2 instanceof DynamicStub) {
            that2Impl = ((DynamicStub) that2).getStub();
        } else {
            that2Impl = (ObjectImpl) that2;
        }

        ClientSubcontract that2Delegate = (ClientSubcontract) that2Impl
                ._get_delegate();
        // The same delegate means the same reference, so the IORs need not be compared.
        if (that2Delegate == this) {
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, "true", traceThis,
                        "is_equivalent:1240");
            }
            return true;
        }

        if (!(that2Delegate instanceof ClientDelegate)) {
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, "false", traceThis,
                        "is_equivalent:1245");
            }
            return false;
        }

        // Delegates that are not ClientDelegates were ruled out above, so only IORs of this
        // delegate type are compared.
        boolean ret = ior.isEquivalent(that2Delegate.marshal());
        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, String.valueOf(ret), traceThis,
                    "is_equivalent:1251");
        }
        return ret;
    }

    /**
     * A hashcode based on the stringified IOR, in the range 0 to maxval.
     * 
     * @param that
     * @param maxval
     * @return int
     */
    public final int hash(org.omg.CORBA.Object that, int maxval) {
        // The absolute value is taken after hashing; a hash of Integer.MIN_VALUE stays negative
        // after negation, so the result can then be negative. For maxval 9 and a hash of 123, the
        // result is 123 % 10 = 3.
        int h = ior.stringify().hashCode();
        // A negative maxval is treated as 0, so every IOR then hashes to 0 and the modulus is
        // never zero.
        if (maxval < 0) {
            maxval = 0;
        }
        if (h < 0) {
            h = -h;
        }

        // The divisor is maxval + 1 so that maxval itself is a possible result; maxval of
        // Integer.MAX_VALUE overflows the divisor to a negative value.
        return h % (maxval + 1);
    }

    /**
     * Returns the target itself.
     * 
     * @param target
     */
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object target) {
        return target;
    }

    /**
     * Releases the target. Does nothing.
     * 
     * @param target
     */
    public final void release(org.omg.CORBA.Object target) {
    }

    /**
     * Create a request on the target object.
     */
    public final Request create_request(
            org.omg.CORBA.Object target, Context context, String operation,
            NVList params, NamedValue returnValue) {
        return new RequestImpl(orb, target, context, operation, params,
                returnValue, null, null);
    } // end create_request

    /**
     * Create a request for the operation on the target object.
     */
    public Request request(org.omg.CORBA.Object target, String operation) {
        if (Trc.isLoggable(1024L)) {
            Trc.begin2(1024L, (target == null ? null : target.getClass()),
                    operation, traceThis, "request:1341");
        }
        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, traceThis, "request:1344");
        }
        return new RequestImpl(orb, target, null, operation, null, null, null,
                null);
    } // end request

    /**
     * Return the ORB for a stub delegate.
     */
    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object target) {
        return orb;
    } // end orb

    /**
     * Create a request on the target object with context and exceptions.
     */
    public final Request create_request(
            org.omg.CORBA.Object target,
            Context context,
            String operation,
            NVList params,
            NamedValue returnValue,
            ExceptionList exceptionList,
            ContextList contextList) {
        return new RequestImpl(orb, target, context, operation, params,
                returnValue, exceptionList, contextList);
    } // end create_request

    /**
     * Return the interface definition for the target.
     */
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object target) {
        if (Trc.isLoggable(1024L)) {
            Trc.begin1(1024L, (target == null ? null : target.getClass()),
                    traceThis, "get_interface_def:1401");
        }

        ClientRequest request = createRequest(target, "_interface", false);
        try {
            ClientResponse response = invoke(request);
            if (response.isSystemException()) {
                throw response.getSystemException();
            }

            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, traceThis, "get_interface_def:1414");
            }
            return response.read_Object();
        } catch (RemarshalException rex) {
            if (Trc.isLoggable(1024L)) {
                Trc.warn(rex.toString(), traceThis, "get_interface_def:1420");
            }
            // Remarshalling is handled by building and sending the request again through
            // recursion, which has no depth limit.
            return get_interface_def(target);
        }
    }

    /**
     * Determine whether a remote object implements the specified interface.
     */
    protected final boolean is_a_byRepid(org.omg.CORBA.Object target,
            String repid) {
        String[] otherIDs = ((ObjectImpl) target)._ids();
        if (repid.equals(ior.getTypeId())) {
            return true;
        }
        int idsLen = otherIDs.length;
        for (int idIndex = 0; idIndex < idsLen; idIndex++) {
            if (repid.equals(otherIDs[idIndex])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determine whether a remote object implements the specified interface.
     */
    public boolean is_a(org.omg.CORBA.Object target, String repid) {
        boolean result = false;

        if (Trc.isLoggable(1024L)) {
            Trc.begin1(1024L, repid, target == null ? null : target
                    .getClass(), traceThis, "is_a:1458");
        }
        // See if the request can be satisfied locally.
        if (is_a_byRepid(target, repid)) {
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, "true", traceThis, "is_a:1465");
            }
            return true;
        }
        // Check the cache or ask the server.
        result = is_a_byServer(target, repid);
        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, String.valueOf(result), traceThis,
                    "is_a:1471");
        }
        return result;
    }

    /**
     * Determine whether a remote object implements the specified interface.
     * Check the server.
     */
    protected final boolean is_a_byServer(org.omg.CORBA.Object target,
            String repid) {
        ClientRequest request;
        ClientResponse response;
        boolean ret;
        // The cache of repository ids is static and shared by all delegates, while the true and
        // false index lists belong to this delegate, so an answer is only reused for the same
        // delegate.
        int index = isACache.indexOf(repid);
        // The true list is searched before the false list, so an index in both lists counts as
        // true.
        if (index > -1) {
            for (int a = 0; a < numTrues; a++) {
                if (index == isATrues[a]) {
                    if (Trc.isLoggable(16L)) {
                        Trc.info(16L, "cached true", traceThis,
                                "is_a_byServer:1491");
                    }
                    return true;
                }
            }
            for (int b = 0; b < numFalses; b++) {
                if (index == isAFalses[b]) {
                    if (Trc.isLoggable(16L)) {
                        Trc.info(16L, "cached false", traceThis,
                                "is_a_byServer:1499");
                    }
                    return false;
                }
            }
        }

        request = createRequest(target, "_is_a", false);
        request.write_string(repid);
        try {
            response = invoke(request);
            if (response.isSystemException()) {
                throw response.getSystemException();
            }

            ret = response.read_boolean();
            // The index from before the call is passed in; a value of -1 appends the repid, which
            // may make duplicate entries if another thread added it at the same time.
            addDestStringToCache(repid, ret, index);
            return ret;
        } catch (RemarshalException rex) {
            if (Trc.isLoggable(1024L)) {
                Trc.warn(rex.toString(), traceThis, "is_a_byServer:1524");
            }
            // Retries through is_a, which checks locally again before asking the server.
            return is_a(target, repid);
        }

    }

    /**
     * Adds the isA association between a repid and yes/no answer. Note this
     * method has been "synchronized" (but using a couple of finer-grained
     * locks) in an effort to minimize concurrency problems. End result: We can
     * still generate more traffic than the true/false list demands, but error
     * conditions will be avoided. Less than optimal, but its better than
     * nothing.
     * 
     * @param repid
     * @param t
     * @param index
     */
    private void addDestStringToCache(String repid, boolean t, int index) {
        if (index == -1) {
            // repid is not in the cache yet, put it in and add the resulting
            // index to either isATrues or isAFalses:
            isACache.addElement(repid);
            // The new index is the last entry holding repid, even if other threads append
            // in between.
            index = isACache.lastIndexOf(repid);
        }

        if (t == true) {
            synchronized (syncObjectTrue) {
                if (numTrues == isATrues.length) {
                    // The list grows by half plus one; at 10 entries the new array has 16.
                    int[] temp = new int[(numTrues * 3 / 2) + 1];
                    System.arraycopy(isATrues, 0, temp, 0, isATrues.length);
                    isATrues = temp;
                }
                isATrues[numTrues++] = index;
            }
        } else {
            synchronized (syncObjectFalse) {
                if (numFalses == isAFalses.length) {
                    int[] temp = new int[(numFalses * 3 / 2) + 1];
                    System.arraycopy(isAFalses, 0, temp, 0, isAFalses.length);
                    isAFalses = temp;
                }
                isAFalses[numFalses++] = index;
            }
        }
    }

    /**
     * Determine whether a given object exists.
     */
    public boolean non_existent(org.omg.CORBA.Object target) {
        if (Trc.isLoggable(1024L)) {
            Trc.begin1(1024L, (target == null ? null : target.getClass()),
                    traceThis, "non_existent:1582");
        }
        boolean returnValue;
        try {
            ClientResponse response = invoke(createRequest(target,
                    "_non_existent", false));
            if (response.isSystemException()) {
                SystemException se = response.getSystemException();
                // OBJECT_NOT_EXIST and OBJ_ADAPTER mean the object does not exist; any other
                // system exception is thrown to the caller.
                if (se instanceof OBJECT_NOT_EXIST) {
                    returnValue = true;
                    if (Trc.isLoggable(1024L)) {
                        Trc.warn(se.toString(), traceThis, "non_existent:1595");
                    }
                } else if (se instanceof OBJ_ADAPTER)
                {
                    returnValue = true;
                    if (Trc.isLoggable(1024L)) {
                        Trc.warn(se.toString(), traceThis, "non_existent:1601");
                    }
                } else {
                    Trc.ffdc(se, traceThis, "non_existent:1605");
                    throw se;
                }
            } else {
                returnValue = response.read_boolean();
                if (Trc.isLoggable(1024L)) {
                    Trc.complete(1024L, String.valueOf(returnValue),
                            traceThis, "non_existent:1612");
                }
            }
        } catch (RemarshalException rex) {
            if (Trc.isLoggable(1024L)) {
                Trc.warn(rex.toString(), traceThis, "non_existent:1617");
            }
            returnValue = non_existent(target);
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, String.valueOf(returnValue), traceThis,
                        "non_existent:1622");
            }
        } catch (SystemException se1)
        {
            if (se1 instanceof OBJECT_NOT_EXIST) {
                returnValue = true;
                if (Trc.isLoggable(1024L)) {
                    Trc.warn(se1.toString(), traceThis, "non_existent:1629");
                }
            } else if (se1 instanceof OBJ_ADAPTER) {
                returnValue = true;
                if (Trc.isLoggable(1024L)) {
                    Trc.warn(se1.toString(), traceThis, "non_existent:1636");
                }
            } else {
                Trc.ffdc(se1, traceThis, "non_existent:1640");
                throw se1;
            }
        }
        return returnValue;
    }

    /**
     * Create a request on the target object.
     * 
     * @return OutputStream If null then no error could be generated at invoke
     *         time, and the Stub should invoke and get a
     *         ApplicationException/RemarshalException.
     */
    public OutputStream request(org.omg.CORBA.Object target, String method,
            boolean isResponseExpected) {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, method, (target == null ? null : target
                    .getClass()), traceThis, "request:1676");
        }
        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, traceThis, "request:1679");
        }
        // The flag is inverted because createRequest takes isOneWay, while this method takes
        // isResponseExpected.
        return (OutputStream) createRequest(target, method,
                !isResponseExpected);
    }

    /**
     * Always returns false.
     */
    public boolean is_local(org.omg.CORBA.Object target) {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, (target == null ? null : target.getClass()),
                    traceThis, "is_local:1702");
        }
        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, "false", traceThis, "is_local:1705");
        }
        return false;
    } // is_local

    /**
     * Returns if the client delegate is returning from a client callback
     */
    public boolean isClientCallback() {
        return false;
    }

    public final String get_codebase(org.omg.CORBA.Object self) {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, (self == null ? null : self.getClass()),
                    traceThis, "get_codebase:1733");
        }
        String cb = null;
        if (ior != null) {
            cb = ior.getCodebase();
        }
        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, cb, traceThis, "get_codebase:1742");
        }
        return cb;
    }

    public final String toString() {
        if (ior != null) {
            return ior.stringify();
        }
        return null;
    }

    /**
     * <p>
     * Locate request, with synchronization.
     * </p>
     * <p>
     * Lazy-initialization of <code> locatedIOR </code>.
     * </p>
     * 
     * @param giop - for request creation.
     * @param targetIOR - target IOR that could be located.
     */
    private final synchronized IOR locate(ClientGIOP giop, IOR targetIOR) {
        // isDirect is set to false whilst initializing by a Location Request -
        // used to determine retries
        if (needLocateRequest) {
            // isDirect stays false while the locate is in progress so retries elsewhere do not
            // skip the locate.
            isDirect = false;
            // sync block required to prevent
            // several sockets being open...
            locatedIOR = giop.locate(targetIOR, this);
            // The target is direct when the locate result is equivalent to the IOR that was asked
            // for; after that, retries send no further locate request.
            isDirect = targetIOR.isEquivalent(locatedIOR);
            // Cleared only once the locate succeeds; if giop.locate throws, the flag stays set and
            // the next attempt locates again.
            needLocateRequest = false;
            return locatedIOR;
        }
        return targetIOR;
    }

    /**
     * Create a ClientRequest, retrying retryable failures up to
     * requestRetriesCount times.
     */
    private final ClientRequest _createRequest(org.omg.CORBA.Object obj,
            IOR targetIOR, String op, boolean isOneWay, Request pi_request) {
        int retry = 0; // try in addition.
        ClientGIOP giop = orb.getClientGIOP();
        // The first attempt plus up to requestRetriesCount retries; with a count of 2 there are at
        // most three attempts.
        while (retry <= requestRetriesCount) {
            try {
                if (needLocateRequest) {
                    targetIOR = locate(giop, targetIOR);
                }
                return giop.createRequest(targetIOR, op, isOneWay, obj, this,
                        pi_request);
            } catch (RuntimeException re) {
                if (retry < requestRetriesCount
                        && exceptionIsRetryable(re)) {
                    if (Trc.isLoggable(1024L)) {
                        Trc.warn(re.toString(), traceThis, "_createRequest:1798");
                    }
                    // A failed attempt re-arms the locate request unless the target was found to
                    // be direct.
                    needLocateRequest = (!isDirect && orb.getLocateRequest());
                    if (requestRetriesDelay > 0) {
                        if (Trc.isLoggable(1024L)) {
                            Trc.warn("Sleeping: Delay("
                                    + requestRetriesDelay + ")", traceThis,
                                    "_createRequest:1805");
                        }
                        _CDSleep(requestRetriesDelay);
                    }
                    // Allow to retry createRequest now.
                    retry++;
                    continue;
                }
                // does not match the retry conditions or exhausted local
                // retryCount.
                if (Trc.isLoggable(16L)) {
                    Trc.info(16L, re, traceThis, "_createRequest:1814");
                }
                throw re;
            }
        }

        // Every pass either returns or throws, so this line is only reached if the loop does not
        // run at all, which happens for a negative retry count.
        INTERNAL internal = new INTERNAL("Reached unreachable code: requestRetriesCount="
                + requestRetriesCount);
        if (Trc.isLoggable(1024L)) {
            Trc.warn(internal, traceThis, "_createRequest:1825");
        }
        throw internal;

    } // End Of _createRequest

    /**
     * Create a ClientRequest with WLM failover. Unless this is a retry, the
     * WLM plugin is asked for the next target, which is stored at PICurrent.
     * When creating the request fails, the plugin is asked for another target
     * until it returns none.
     */
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object obj,
            IOR targetIOR, String op, boolean isOneWay, Request pi_request,
            boolean isRetry) {
        if (Trc.isLoggable(1024L)) {
            Trc.begin2(1024L, "operation=", op, "targetIOR=",
                    targetIOR.stringify(), CLASS, "_createRequest_WLM:1838");
        }
        ClientGIOP giop = orb.getClientGIOP();
        IOR pi_IOR;
        ClientRequest req = null;
        SystemException wex = null;

        int state = REQUEST;
        pi_IOR = piCurrent.getIOR(this);

        // A retry keeps the target already chosen in PICurrent; only a new request asks the plugin
        // to move to the next target.
        if (!isRetry) {
            if (pi_IOR != null) {
                pi_IOR = WLMClient.getNextTarget(this, pi_IOR);
            } else {
                pi_IOR = WLMClient.getNextTarget(this, locatedIOR);
            }
            piCurrent.setIOR(this, pi_IOR);
        }
        // With no target from the plugin, the IOR passed in is used.
        if (pi_IOR == null) {
            pi_IOR = targetIOR; // May unneccessarily reset it in a retry
                                // situation, but harmless
        }

        do {
            int prevState = state;
            IOR prevIOR = pi_IOR;
            try {
                switch (state) {
                case (REQUEST):
                    req = giop.createRequest(pi_IOR, op, isOneWay, obj, this,
                            pi_request);
                    wex = null;
                    state = END;
                    break;
                case (HANDLE_EXCEPTION):
                    // pi_IOR is cleared before the plugin call, so a throw from
                    // handleRemoteException leaves it null and the catch below ends the loop.
                    pi_IOR = null;
                    pi_IOR = WLMClient.handleRemoteException(this, prevIOR, wex);
                    if (pi_IOR != null) {
                        needLocateRequest = (!isDirect && orb.getLocateRequest());

                        if (needLocateRequest) {
                            // The located IOR is also stored in the shared locatedIOR, so later
                            // requests use it.
                            locatedIOR = locate(giop, pi_IOR);
                            pi_IOR = locatedIOR;
                        }
                        // New IOR could be returned, set it at piCurrent
                        piCurrent.setIOR(this, pi_IOR);
                        // Retry with the IOR returned by plugin.
                        state = REQUEST;
                    } else { // PI didnt resolve exception. Stop retrying
                        state = END;
                    }
                    break;
                }
            } catch (SystemException x) {
                wex = x;
                // A failure inside the plugin ends failover; a failure while creating the request
                // asks the plugin for another target.
                if (prevState == HANDLE_EXCEPTION && pi_IOR == null) {
                    state = END;
                } else {
                    // call back the plugin to get the next target
                    state = HANDLE_EXCEPTION;
                }
            }
        } while (state != END);

        // No request could be created: throw the last failure
        if (req == null && wex != null) {
            throw wex;
        }
        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, "operation=", op, CLASS,
                    "_createRequest_WLM:1911");
        }
        return req;
    } // _createRequest_WLM - End Of

    // Sleeps for retryDelay milliseconds; an interrupt ends the sleep early.
    private void _CDSleep(int retryDelay) {
        try {
            // An interrupt ends the delay early and is not passed on; the thread's interrupt
            // status stays cleared.
            Thread.sleep(retryDelay);
        } catch (InterruptedException ie) {
            // Ok if sleep returns early...
            if (Trc.isLoggable(16L)) {
                Trc.info(16L, "Interrupted Sleep", ie.toString(),
                        traceThis, "_CDSleep:1929");
            }
        }

    }

    /**
     * Determines whether a failure may be retried.
     * 
     * @param ex
     * @return true for COMM_FAILURE, TRANSIENT or NO_RESOURCES completed with
     *         COMPLETED_NO
     */
    private static boolean exceptionIsRetryable(RuntimeException ex) {
        // Only failures known not to have reached the server are retried, since retrying them
        // cannot run the operation twice.
        return (ex instanceof SystemException
                && ((SystemException) ex).completed == CompletionStatus.COMPLETED_NO && (ex instanceof COMM_FAILURE
                || ex instanceof TRANSIENT || ex instanceof NO_RESOURCES));

    }
}
