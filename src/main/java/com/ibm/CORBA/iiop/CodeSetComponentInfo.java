package com.ibm.CORBA.iiop;

/**
 * The code sets a party supports (IOR component TAG_CODE_SETS).
 */
public interface CodeSetComponentInfo
{
    /**
     * Picks the code sets both parties support, giving the context sent in the CodeSets service
     * context.
     */
    CodeSetContext negotiate(CodeSetComponentInfo other);

    /**
     * The code sets chosen for a connection (service context CodeSets).
     */
    interface CodeSetContext
    {
        int getCharCodeSet();

        int getWCharCodeSet();

        void write(CDROutputStream os);
    }
}
