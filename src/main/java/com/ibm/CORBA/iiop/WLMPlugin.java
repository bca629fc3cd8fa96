package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.ClientDelegate;

import org.omg.CORBA.SystemException;

/**
 * Workload management plug-in: chooses the target of each request and the one to fail over to.
 */
public interface WLMPlugin
{
    boolean initialize(ClientDelegate delegate, IOR ior);

    void postInvoke(ClientDelegate delegate, IOR ior);

    /**
     * Given a failed call's exception, returns the IOR to fail over to.
     */
    IOR handleRemoteException(ClientDelegate delegate, IOR target, SystemException ex);

    IOR getNextTarget(ClientDelegate delegate, IOR current);
}
