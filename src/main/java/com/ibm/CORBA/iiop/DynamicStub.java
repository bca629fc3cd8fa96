package com.ibm.CORBA.iiop;

/**
 * A stub that stands for another stub.
 */
public interface DynamicStub
{
    /**
     * Returns the stub this one stands for.
     */
    org.omg.CORBA.portable.ObjectImpl getStub();
}
