package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/**
 * An outgoing call waiting for its response: the reply stream or the exception that ends it.
 */
public class OutCallDesc
{
    private Object response;

    public OutCallDesc()
    {
    }

    public synchronized void setResponse(Object response)
    {
        this.response = response;
        // Wakes every thread in waitForResponse; setting null wakes them too but leaves
        // isResponseSet false.
        notifyAll();
    }

    public synchronized Object getResponse()
    {
        return response;
    }

    public synchronized boolean isResponseSet()
    {
        return response != null;
    }

    public synchronized SystemException getResponseException()
    {
        return response instanceof SystemException ? (SystemException) response : null;
    }

    /**
     * Waits until a response is set or the time is up; 0 waits without limit.
     */
    public synchronized void waitForResponse(long millis) throws InterruptedException
    {
        if (response == null) {
            // Waits once: it can return on timeout or wakeup with no response set. A negative
            // millis becomes 0, which waits without limit.
            wait(Math.max(0L, millis));
        }
    }
}
