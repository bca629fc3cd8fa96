package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * A request read by a server; the servant's ResponseHandler.
 */
public class ServerRequestImpl extends IIOPInputStream implements ServerRequestReader
{
    public ServerRequestImpl(Connection conn, byte[] buffer, RequestMessage msg, int startMsgOffset)
    {
        super(conn, buffer, msg, startMsgOffset);
    }

    public boolean isOneWay()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void runInterceptors()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean hasException()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public Object createNeedsAddressingMode(short addressingDisposition)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public Object createSystemExceptionResponse(SystemException ex)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void createDummyExceptionResponse(SystemException ex)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
