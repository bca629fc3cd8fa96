package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * What ORB initializers see while ORB.init runs: the arguments, and the registration of client and
 * server request interceptors with the ORB's InterceptorManager. The ORB has no initial
 * references; the other operations are not implemented.
 */
public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo
{
    private final ORB orb;
    private final String[] args;

    public ORBInitInfoImpl(ORB orb, String[] args)
    {
        this.orb = orb;
        this.args = args;
    }

    public String[] arguments()
    {
        // This returns a copy, so an initializer that changes the array does not change what later
        // initializers see.
        return args.clone();
    }

    public String orb_id()
    {
        return "";
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor)
    {
        // Registration goes straight to the ORB's manager, and the interceptor applies from then
        // on; nothing is collected here to hand over afterwards.
        orb.getInterceptorManager().addClientRequestInterceptor(interceptor);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor)
    {
        orb.getInterceptorManager().addServerRequestInterceptor(interceptor);
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName
    {
        // There are no initial references, so every name raises InvalidName.
        throw new InvalidName(name);
    }

    /**
     * NO_IMPLEMENT is a system exception, so an initializer that calls one of these fails unless
     * it catches it.
     */
    public org.omg.IOP.CodecFactory codec_factory() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void register_initial_reference(String name, org.omg.CORBA.Object obj) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void add_ior_interceptor(IORInterceptor interceptor) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public int allocate_slot_id() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void register_policy_factory(int type, PolicyFactory factory) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
