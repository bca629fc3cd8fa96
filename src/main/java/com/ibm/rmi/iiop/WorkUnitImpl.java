package com.ibm.rmi.iiop;

import com.ibm.rmi.RequestHandler;

/**
 * One incoming request, run on a worker thread.
 */
public class WorkUnitImpl implements Runnable
{
    private final RequestHandler handler;
    private final Connection connection;
    private final IIOPReader stream;

    public WorkUnitImpl(RequestHandler handler, Connection connection, IIOPReader stream)
    {
        this.handler = handler;
        this.connection = connection;
        this.stream = stream;
        connection.requestBegins();
    }

    public void run()
    {
        try {
            connection.doWork(handler, stream);
        } finally {
            connection.requestEnds();
        }
    }
}
