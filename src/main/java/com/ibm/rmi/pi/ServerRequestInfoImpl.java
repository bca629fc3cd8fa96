package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.ServerRequestImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TypeCode;
import org.omg.PortableInterceptor.ServerRequestInfo;

/**
 * What server interceptors see of a request in receive_request_service_contexts and
 * receive_request: request id, operation, response expected, object id and the request service
 * contexts; the other attributes raise BAD_INV_ORDER.
 */
public class ServerRequestInfoImpl extends LocalObject implements ServerRequestInfo
{
    private final ServerRequestImpl request;

    public ServerRequestInfoImpl(ServerRequestImpl request)
    {
        this.request = request;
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
        // A oneway request expects no reply.
        return !request.isOneWay();
    }

    public byte[] object_id()
    {
        // This returns a copy, so an interceptor cannot alter the request's object key through the
        // array.
        return request.getObjectKeyObject().getBytes().clone();
    }

    public org.omg.IOP.ServiceContext get_request_service_context(int id)
    {
        // The lookup over the request's service contexts is shared with the client side.
        return ClientRequestInfoImpl.find(request.getServiceContextList(), id);
    }

    /**
     * notAvailable returns the exception and each method throws it, so none of these ever returns.
     * Reply data and the target's details do not exist yet at the two receive points this info
     * serves.
     */
    public org.omg.IOP.ServiceContext get_reply_service_context(int id) { throw ClientRequestInfoImpl.notAvailable(); }
    public short reply_status() { throw ClientRequestInfoImpl.notAvailable(); }
    public org.omg.CORBA.Object forward_reference() { throw ClientRequestInfoImpl.notAvailable(); }
    public Any sending_exception() { throw ClientRequestInfoImpl.notAvailable(); }
    public byte[] adapter_id() { throw ClientRequestInfoImpl.notAvailable(); }
    public String server_id() { throw ClientRequestInfoImpl.notAvailable(); }
    public String orb_id() { throw ClientRequestInfoImpl.notAvailable(); }
    public String[] adapter_name() { throw ClientRequestInfoImpl.notAvailable(); }
    public String target_most_derived_interface() { throw ClientRequestInfoImpl.notAvailable(); }
    public org.omg.CORBA.Policy get_server_policy(int type) { throw ClientRequestInfoImpl.notAvailable(); }
    /**
     * Slots are not available either: set_slot and get_slot both throw.
     */
    public void set_slot(int id, Any data) { throw ClientRequestInfoImpl.notAvailable(); }
    public boolean target_is_a(String id) { throw ClientRequestInfoImpl.notAvailable(); }
    public void add_reply_service_context(org.omg.IOP.ServiceContext sc, boolean replace) { throw ClientRequestInfoImpl.notAvailable(); }
    public org.omg.Dynamic.Parameter[] arguments() { throw ClientRequestInfoImpl.notAvailable(); }
    public TypeCode[] exceptions() { throw ClientRequestInfoImpl.notAvailable(); }
    public String[] contexts() { throw ClientRequestInfoImpl.notAvailable(); }
    public String[] operation_context() { throw ClientRequestInfoImpl.notAvailable(); }
    public Any result() { throw ClientRequestInfoImpl.notAvailable(); }
    public short sync_scope() { throw ClientRequestInfoImpl.notAvailable(); }
    public Any get_slot(int id) { throw ClientRequestInfoImpl.notAvailable(); }
}
