package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.ClientRequestImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.CompletionStatusHelper;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * What client interceptors see of a request. It answers the attributes the ORB has (request id,
 * operation, response expected, reply status, received exception and its id, forward reference,
 * request and reply service contexts, target, effective target); the others raise BAD_INV_ORDER.
 * ClientDelegate tells it the outcome (setReply, then setException or setLocationForward).
 */
public class ClientRequestInfoImpl extends LocalObject implements ClientRequestInfo
{
    /** Minor codes of the standard: attribute not available here, and unknown service context id. */
    static final int INVALID_ACCESS = 0x4f4d0000 | 14;
    static final int NO_SUCH_CONTEXT = 0x4f4d0000 | 26;

    private final ClientRequestImpl request;
    private final org.omg.CORBA.Object target;
    private boolean replied;
    private ClientResponse response;
    private Throwable exception;
    private boolean forwarded;
    private org.omg.CORBA.Object forward;

    public ClientRequestInfoImpl(ClientRequestImpl request, org.omg.CORBA.Object target)
    {
        this.request = request;
        this.target = target;
    }

    /** A new outcome: the response (null when the invocation failed before one came). */
    public void setReply(ClientResponse response)
    {
        // Clears the previous exception and forward, so setException or setLocationForward must
        // come after this.
        this.replied = true;
        this.response = response;
        this.exception = null;
        this.forwarded = false;
        this.forward = null;
    }

    /** The call is forwarded: to forward, or (null) to the IOR the reply carries. */
    public void setLocationForward(org.omg.CORBA.Object forward)
    {
        this.forwarded = true;
        this.forward = forward;
        // replied and response are kept; the forwarded IOR is read from response later.
        this.exception = null;
    }

    public void setException(Throwable exception)
    {
        this.exception = exception;
        this.forwarded = false;
        this.forward = null;
    }

    static BAD_INV_ORDER notAvailable()
    {
        // COMPLETED_NO: asking for an unavailable attribute does not touch the request.
        return new BAD_INV_ORDER(INVALID_ACCESS, CompletionStatus.COMPLETED_NO);
    }

    /** The org.omg.IOP form of the context with this id in the list; BAD_PARAM when absent. */
    static org.omg.IOP.ServiceContext find(ServiceContext[] contexts, int id)
    {
        if (contexts != null) {
            for (ServiceContext sc : contexts) {
                if (sc.getId() == id) {
                    // The first context with a matching id wins; a new org.omg.IOP.ServiceContext
                    // is made on each call.
                    return new org.omg.IOP.ServiceContext(id, sc.getContextData());
                }
            }
        }
        throw new BAD_PARAM(NO_SUCH_CONTEXT, CompletionStatus.COMPLETED_NO);
    }

    private ORB orb()
    {
        // target must be an ObjectImpl with a delegate.
        return (ORB) ((ObjectImpl) target)._get_delegate().orb(target);
    }

    public int request_id()
    {
        return request.getRequestId();
    }

    public String operation()
    {
        return request.getOperation();
    }

    public boolean response_expected()
    {
        return !request.isOneWay();
    }

    public short reply_status()
    {
        if (!replied) {
            throw notAvailable();
        }
        // The exception is checked before the forward; setException and setLocationForward each
        // clear the other.
        if (exception instanceof UserException) {
            return USER_EXCEPTION.value;
        }
        if (exception != null) {
            return SYSTEM_EXCEPTION.value;
        }
        return forwarded ? LOCATION_FORWARD.value : SUCCESSFUL.value;
    }

    public String received_exception_id()
    {
        if (exception == null) {
            throw notAvailable();
        }
        if (exception instanceof UserException) {
            // The user exception id is peeked from the reply stream, so response must be non-null
            // here.
            return response.peekUserExceptionId();
        }
        // Only classes in the org.omg.CORBA package itself get their own id: TRANSIENT gives
        // IDL:omg.org/CORBA/TRANSIENT:1.0. Subclasses elsewhere and other throwables are reported
        // as UNKNOWN.
        if (exception instanceof SystemException && exception.getClass().getPackage() == SystemException.class.getPackage()) {
            return "IDL:omg.org/CORBA/" + exception.getClass().getSimpleName() + ":1.0";
        }
        return "IDL:omg.org/CORBA/UNKNOWN:1.0";
    }

    /** An Any of the received exception: a system exception with its minor code and completion status. */
    public Any received_exception()
    {
        String id = received_exception_id();
        ORB orb = orb();
        // Without a system exception, the Any holds only the id and an empty member list.
        StructMember[] members = new StructMember[0];
        OutputStream out = orb.create_output_stream();
        out.write_string(id);
        if (exception instanceof SystemException) {
            members = new StructMember[] {
                new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
                new StructMember("completed", CompletionStatusHelper.type(), null) };
            out.write_ulong(((SystemException) exception).minor);
            CompletionStatusHelper.write(out, ((SystemException) exception).completed);
        }
        // The name lies between the last slash and the last colon: IDL:omg.org/CORBA/TRANSIENT:1.0
        // gives TRANSIENT.
        String name = id.substring(id.lastIndexOf('/') + 1, id.lastIndexOf(':'));
        TypeCode tc = orb.create_exception_tc(id, name, members);
        Any any = orb.create_any();
        // The stream holds the id and then the members in order, as the exception's encoding does.
        any.read_value(out.create_input_stream(), tc);
        return any;
    }

    public org.omg.CORBA.Object forward_reference()
    {
        if (!forwarded) {
            throw notAvailable();
        }
        // When setLocationForward got null, the forward is made from the reply's IOR on first use
        // and kept.
        if (forward == null) {
            forward = orb().iorToObject(response.getForwardedIOR());
        }
        return forward;
    }

    public org.omg.IOP.ServiceContext get_request_service_context(int id)
    {
        return find(request.getServiceContexts(), id);
    }

    public org.omg.IOP.ServiceContext get_reply_service_context(int id)
    {
        // Without a response (a failure before one came), no reply contexts are available.
        if (response == null) {
            throw notAvailable();
        }
        ServiceContext sc = response.getServiceContext(id);
        // Wrapped so that a missing reply context gives the same BAD_PARAM as find does.
        return find(sc == null ? null : new ServiceContext[] { sc }, id);
    }

    public org.omg.CORBA.Object target()
    {
        return target;
    }

    /** The target the request went to: the target itself unless it was sent elsewhere. */
    public org.omg.CORBA.Object effective_target()
    {
        ORB orb = orb();
        IOR sentTo = request.getTarget();
        // A null or equivalent IOR means the request went to the target itself; any other IOR is
        // turned back into an object.
        if (sentTo == null || sentTo.isEquivalent(orb.objectToIOR(target))) {
            return target;
        }
        return orb.iorToObject(sentTo);
    }

    /**
     * Not supported here: each of these raises BAD_INV_ORDER with INVALID_ACCESS.
     */
    public org.omg.IOP.TaggedProfile effective_profile() { throw notAvailable(); }
    public org.omg.IOP.TaggedComponent get_effective_component(int id) { throw notAvailable(); }
    public org.omg.IOP.TaggedComponent[] get_effective_components(int id) { throw notAvailable(); }
    public org.omg.CORBA.Policy get_request_policy(int type) { throw notAvailable(); }
    public void add_request_service_context(org.omg.IOP.ServiceContext sc, boolean replace) { throw notAvailable(); }
    public org.omg.Dynamic.Parameter[] arguments() { throw notAvailable(); }
    public TypeCode[] exceptions() { throw notAvailable(); }
    public String[] contexts() { throw notAvailable(); }
    public String[] operation_context() { throw notAvailable(); }
    public Any result() { throw notAvailable(); }
    public short sync_scope() { throw notAvailable(); }
    public Any get_slot(int id) { throw notAvailable(); }
}
