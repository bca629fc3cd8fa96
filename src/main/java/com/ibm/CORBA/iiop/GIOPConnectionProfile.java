package com.ibm.CORBA.iiop;

/**
 * What is known of the partner of a connection before it is used.
 */
public interface GIOPConnectionProfile
{
    /**
     * Known before the connection is used, so the first request can suit the partner's version.
     */
    int getPartnerVersion();

    short getPartnerExtended();

    CodeSetComponentInfo getCodeSetComponentInfo();
}
