package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.SystemException;

/**
 * A reply read by a client.
 */
public class ClientResponseImpl extends IIOPInputStream implements ClientResponse, ClientResponseReader
{
    public ClientResponseImpl(Connection conn, byte[] buffer, ReplyMessage msg, int startMsgOffset)
    {
        super(conn, buffer, msg, startMsgOffset);
    }

    public boolean isLocationForward()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public IOR getForwardedIOR()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean isSystemException()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public SystemException getSystemException()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean isUserException()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public String peekUserExceptionId()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public ServiceContext getServiceContext(int id)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public ServiceContext[] getServiceContextList()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean isNeedsAddressingMode()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public short getAddressingDisposition()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
