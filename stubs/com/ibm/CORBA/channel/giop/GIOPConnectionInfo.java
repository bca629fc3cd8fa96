/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * What has been negotiated on a GIOP connection.
 */
public interface GIOPConnectionInfo
{
    IOR getCodeBaseRef(WsByteBuffer[] codeBaseRefBytes);

    void cacheCodeBaseRef(IOR ior, WsByteBuffer[] codeBaseRefBytes);

    int getCharCodeSet();

    int getWCharCodeSet();

    short getPartnerMajor();

    short getPartnerMinor();

    short getPartnerExtended();

    byte getStreamFormatVersion();
}
