package com.ibm.rmi;

/**
 * The server transport: the listener and the connections it accepts.
 */
public class ServerGIOP
{
    public RequestHandler getRequestHandler() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
