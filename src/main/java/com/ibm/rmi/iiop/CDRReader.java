package com.ibm.rmi.iiop;

/**
 * A reader of CDR data.
 */
public interface CDRReader
{
}
