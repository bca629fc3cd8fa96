package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.ServerRequestReader;

/**
 * Serves the requests that a server connection reads.
 */
public interface RequestHandler
{
    /** Null when the object is here, else the IOR to forward to. */
    IOR locate(ObjectKey objectKey);

    /** The reply stream, or null for a oneway request. */
    Object process(ServerRequestReader request);
}
