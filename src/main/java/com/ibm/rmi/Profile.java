package com.ibm.rmi;

import com.ibm.rmi.iiop.Connection;

/**
 * The IIOP profile of an IOR.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile
{
    public void setConnection(Connection connection) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
