package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference.
 */
public interface IOR
{
    /**
     * Gives the "IOR:" string form that object_to_string returns and string_to_object reads.
     */
    String stringify();

    boolean isBootstrap();

    boolean isEquivalent(IOR other);

    String getCodebase();

    String getTypeId();

    Profile getProfile();

    short getPartnerExtended();

    CodeSetComponentInfo getCodeSetComponentInfo();

    void write(CDROutputStream os);
}
