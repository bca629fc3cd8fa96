package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ServiceContext;

/**
 * The ORB as seen by connections and streams.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB
{
    public static long orbLoadTime = System.currentTimeMillis();
    private static int instanceCount;
    public int thisInstanceNumber;

    public int getBufferSize() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public int getRequestTimeout() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public int getLocateRequestTimeout() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public int getFragmentTimeout() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public boolean getAllowUserInterrupt() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public short getAddressingDisposition() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public PMIPlugin getPMIServer() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public LSDPlugin getLSDPlugin() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public CDROutputStream newOutputStream() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public CDROutputStream newOutputStream(Connection conn) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public CDROutputStream newOutputStream(Connection conn, byte major, byte minor) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public int getSocketWriteTimeout() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public boolean CommTraceIsEnabled() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public byte getMaxGIOPMinor() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public ServiceContext getPartnerServiceCtx() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public ServiceContext getStreamFormatVersionCtx() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public boolean alwaysSendConnectionContexts() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public boolean getCbSupported() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public org.omg.CORBA.Object getCodeBaseServant(Connection conn) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public CodeSetComponentInfo getCodeSetComponentInfo() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public boolean useWorkQueue() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
    public ThreadPool getThreadPool() { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
