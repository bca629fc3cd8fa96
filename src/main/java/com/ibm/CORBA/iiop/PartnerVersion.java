package com.ibm.CORBA.iiop;

/**
 * The version of the ORB at the other end.
 */
public interface PartnerVersion
{
    /**
     * The partner ORB's version as a major and a minor number.
     */
    short getPartnerMajor();

    short getPartnerMinor();
}
