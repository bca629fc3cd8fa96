package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * A request read by a server.
 */
public interface ServerRequestReader
{
    boolean isOneWay();

    void runInterceptors();

    boolean hasException();

    /**
     * These return the reply stream to send; createDummyExceptionResponse gives none.
     */
    Object createNeedsAddressingMode(short addressingDisposition);

    Object createSystemExceptionResponse(SystemException ex);

    void createDummyExceptionResponse(SystemException ex);
}
