package com.ibm.CORBA.iiop;

/**
 * The client side of an object reference.
 */
public interface ClientSubcontract
{
}
