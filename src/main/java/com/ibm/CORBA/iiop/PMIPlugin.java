package com.ibm.CORBA.iiop;

/**
 * Performance monitoring plug-in.
 */
public interface PMIPlugin
{
    void newRequest();

    void requestCompleted();

    /**
     * Receives the time spent marshalling one request.
     */
    void postRequestMarshalling(long elapsed);
}
