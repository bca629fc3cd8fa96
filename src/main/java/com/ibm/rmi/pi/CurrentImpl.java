package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ClientDelegate;

/**
 * PICurrent: per thread, the IOR chosen for a delegate.
 */
public class CurrentImpl
{
    public IOR getIOR(ClientDelegate delegate) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public void setIOR(ClientDelegate delegate, IOR ior) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
