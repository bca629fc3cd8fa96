package com.ibm.rmi.ras;

/**
 * Messages of the ORB, from its resource bundle.
 */
public final class Utility
{
    public static String getMessage(String key) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
