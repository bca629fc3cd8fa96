package com.ibm.CORBA.iiop;

/**
 * A profile of an IOR.
 */
public interface Profile
{
}
