package com.ibm.rmi.iiop;

/**
 * A connection that CDR streams read from and write to.
 */
public interface CDRConnection
{
}
