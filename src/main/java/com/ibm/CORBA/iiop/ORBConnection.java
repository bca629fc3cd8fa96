package com.ibm.CORBA.iiop;

/**
 * A connection of the ORB.
 */
public interface ORBConnection
{
}
