package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * The reply to a client request, read as a stream.
 */
public interface ClientResponse
{
    /**
     * A location-forward reply names another IOR, and getForwardedIOR returns it.
     */
    boolean isLocationForward();

    IOR getForwardedIOR();

    boolean isSystemException();

    SystemException getSystemException();

    boolean isUserException();

    /**
     * Peeks the user exception's repository id without consuming it from the stream.
     */
    String peekUserExceptionId();

    ServiceContext getServiceContext(int id);

    ServiceContext[] getServiceContextList();

    byte getGIOPMajor();

    byte getGIOPMinor();

    boolean read_boolean();

    org.omg.CORBA.Object read_Object();
}
