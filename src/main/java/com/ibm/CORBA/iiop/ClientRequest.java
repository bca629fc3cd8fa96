package com.ibm.CORBA.iiop;

/**
 * A request sent by a client, marshalled as a stream.
 */
public interface ClientRequest
{
    ClientResponse invoke();

    boolean isOneWay();

    /**
     * Retry state travels with the request: the count so far and the IOR to retry against.
     */
    int getRetryCount();

    void incRetryCount();

    void setRetryCount(int count);

    IOR getRetryIOR();

    void setRetryIOR(IOR ior);

    void reInvoke(IOR ior);

    long getMarshalStartTime();

    void setMarshalStartTime(long time);

    void write_string(String s);
}
