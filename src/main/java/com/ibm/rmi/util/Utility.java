package com.ibm.rmi.util;

import com.ibm.rmi.iiop.IIOPOutputStream;

import org.omg.CORBA.SystemException;

/**
 * Marshalling of system exceptions.
 */
public final class Utility
{
    public static void writeSystemException(SystemException ex, IIOPOutputStream os) { throw new org.omg.CORBA.NO_IMPLEMENT(); }

    public static SystemException readSystemException(org.omg.CORBA.portable.InputStream in) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
