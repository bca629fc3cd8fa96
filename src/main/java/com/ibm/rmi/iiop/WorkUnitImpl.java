package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.RequestHandler;

/**
 * One incoming request, run on a worker thread: counted as begun when made (on the reader
 * thread), served and counted as ended when run.
 */
public class WorkUnitImpl implements Runnable
{
    private static final String CLASS = WorkUnitImpl.class.getName();

    private final RequestHandler handler;
    private final Connection connection;
    private final IIOPReader stream;

    public WorkUnitImpl(RequestHandler handler, Connection connection, IIOPReader stream)
    {
        this.handler = handler;
        this.connection = connection;
        this.stream = stream;
        // Counted on the reader thread when made, so the request counts before a worker takes it;
        // run() must follow to end it.
        connection.requestBegins();
    }

    /** Serves the request; a failure that leaves no reply to send (such as a fragment timeout) is logged. */
    public void run()
    {
        try {
            connection.doWork(handler, stream);
        } catch (RuntimeException e) {
            // Only RuntimeException is logged; an Error passes on, but the request is still ended.
            Trc.ffdc(e, CLASS, "run");
        } finally {
            // In finally, so every begun request is ended even when doWork throws.
            connection.requestEnds();
        }
    }
}
