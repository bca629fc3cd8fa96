package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.pi.InterceptorManager;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The ORB as seen by object references: the settings ClientDelegate reads, the way between
 * references and IORs, the interceptors and the client transport.
 */
public abstract class ORB extends org.omg.CORBA.ORB
{
    /** Settings read by set_parameters in the concrete ORB (DESIGN 3). */
    protected int requestRetriesCount;
    protected int requestRetriesDelay;
    protected boolean useChannelFramework;
    protected boolean locateRequest;

    protected final InterceptorManager interceptorManager = new InterceptorManager();

    /** Made on first use; guarded by this ORB's lock. */
    protected ClientGIOP clientGIOP;

    public int getRequestRetriesCount()
    {
        return requestRetriesCount;
    }

    public int getRequestRetriesDelay()
    {
        return requestRetriesDelay;
    }

    public boolean useChannelFramework()
    {
        return useChannelFramework;
    }

    public boolean getLocateRequest()
    {
        return locateRequest;
    }

    /** The IOR of a reference: that of its ClientSubcontract delegate. */
    public IOR objectToIOR(org.omg.CORBA.Object obj)
    {
        // The object must be an ObjectImpl whose delegate is a ClientSubcontract; anything else
        // throws ClassCastException.
        return ((ClientSubcontract) ((ObjectImpl) obj)._get_delegate()).marshal();
    }

    /** A new reference for an IOR, with its own ClientDelegate. */
    public org.omg.CORBA.Object iorToObject(IOR ior)
    {
        ClientDelegate delegate = new ClientDelegate();
        // The delegate gets its IOR and ORB before it is set on the reference, so the reference
        // never has a half-made delegate.
        delegate.unmarshal(ior);
        delegate.setOrb((com.ibm.CORBA.iiop.ORB) this);
        ObjectReference ref = new ObjectReference(ior);
        ref._set_delegate(delegate);
        return ref;
    }

    public InterceptorManager getInterceptorManager()
    {
        return interceptorManager;
    }

    public CDRInputStream newInputStream(byte[] buffer, int length)
    {
        // This ORB must also be a com.ibm.rmi.iiop.ORB, or the cast fails.
        return new com.ibm.rmi.iiop.CDRInputStream((com.ibm.rmi.iiop.ORB) this, buffer, length);
    }

    /** The one client transport of this ORB, made on first use. */
    public synchronized ClientGIOP getClientGIOP()
    {
        // The lock ensures racing threads make only one ClientGIOP.
        if (clientGIOP == null) {
            clientGIOP = new ClientGIOP((com.ibm.CORBA.iiop.ORB) this);
        }
        return clientGIOP;
    }
}
