package com.ibm.rmi.iiop;

import java.util.LinkedList;

/**
 * A GIOP message read from a connection; pulls the following fragments when the data runs out.
 */
public class IIOPInputStream extends CDRInputStream implements IIOPReader, com.ibm.CORBA.iiop.IIOPInputStream
{
    public IIOPInputStream(ORB orb, byte[] data, int length, boolean littleEndian, Message msg)
    {
        super(orb, data, 0, length, littleEndian);
    }

    public IIOPInputStream(Connection conn, byte[] buffer, Message msg, int startMsgOffset)
    {
        super(conn.getORB(), buffer, startMsgOffset, buffer.length - startMsgOffset, false);
    }

    public Connection getConnection()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public byte getGIOPMajor()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public byte getGIOPMinor()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void setFragmentsList(LinkedList fragments)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public com.ibm.CORBA.iiop.Message getMessage()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean isFirstFragment()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void logCommTrace()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
