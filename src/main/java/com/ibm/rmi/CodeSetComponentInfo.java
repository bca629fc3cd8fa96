package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRInputStream;

import org.omg.CORBA.CODESET_INCOMPATIBLE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.OutputStream;

/**
 * The code sets this ORB or a partner supports (native and conversion sets for char and wchar),
 * and their negotiation following the CORBA code set rules.
 */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo
{
    /**
     * Wire value of the ISO-8859-1 char code set, this ORB's native char set.
     */
    static final int ISO_8859_1 = 0x00010001;
    static final int UTF_8 = 0x05010001;
    static final int UTF_16 = 0x00010109;

    private final int charNative;
    private final int[] charConv;
    private final int wcharNative;
    private final int[] wcharConv;

    /** This ORB's sets: char ISO-8859-1 converting to UTF-8; wchar UTF-16. */
    public CodeSetComponentInfo()
    {
        this(ISO_8859_1, new int[] {UTF_8}, UTF_16, new int[0]);
    }

    public CodeSetComponentInfo(int charNative, int[] charConv, int wcharNative, int[] wcharConv)
    {
        this.charNative = charNative;
        // The arrays are stored as given, not copied, so the caller must not change them
        // afterwards.
        this.charConv = charConv;
        this.wcharNative = wcharNative;
        this.wcharConv = wcharConv;
    }

    /**
     * Chooses the char and wchar sets for talking to other (this side being the client): the
     * same native set; else the client's native set when the server converts to it; else the
     * server's native set when the client converts to it; else UTF-8 (char) or UTF-16 (wchar)
     * when both sides list it; else CODESET_INCOMPATIBLE.
     */
    public com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext negotiate(
        com.ibm.CORBA.iiop.CodeSetComponentInfo other)
    {
        // The partner must be this class; any other implementation of the interface fails here
        // with ClassCastException.
        CodeSetComponentInfo server = (CodeSetComponentInfo) other;
        return new CodeSetContext(
            choose(charNative, charConv, server.charNative, server.charConv, UTF_8),
            choose(wcharNative, wcharConv, server.wcharNative, server.wcharConv, UTF_16));
    }

    private static int choose(int clientNative, int[] clientConv, int serverNative, int[] serverConv,
                              int fallback)
    {
        // The same native set needs no conversion and wins even when the conversion lists differ.
        if (clientNative == serverNative) {
            return clientNative;
        }
        // The client's native set is tried before the server's, so when each side converts to the
        // other's native set, the client's wins.
        if (contains(serverConv, clientNative)) {
            return clientNative;
        }
        // Example: the default client (ISO-8859-1, converting to UTF-8) and a server with native
        // UTF-8 agree on UTF-8 here.
        if (contains(clientConv, serverNative)) {
            return serverNative;
        }
        // The fallback counts only when it is the native or a conversion set on both sides.
        if ((clientNative == fallback || contains(clientConv, fallback))
            && (serverNative == fallback || contains(serverConv, fallback))) {
            return fallback;
        }
        // COMPLETED_NO because negotiation fails before any request is sent.
        throw new CODESET_INCOMPATIBLE("no common code set: 0x" + Integer.toHexString(clientNative)
            + " and 0x" + Integer.toHexString(serverNative), 0, CompletionStatus.COMPLETED_NO);
    }

    private static boolean contains(int[] sets, int set)
    {
        for (int s : sets) {
            if (s == set) {
                return true;
            }
        }
        return false;
    }

    /** Reads the body of the code sets IOR component (after its byte order octet). */
    static CodeSetComponentInfo read(CDRInputStream in)
    {
        int cn = in.read_ulong();
        int[] cc = readSets(in);
        int wn = in.read_ulong();
        int[] wc = readSets(in);
        return new CodeSetComponentInfo(cn, cc, wn, wc);
    }

    private static int[] readSets(CDRInputStream in)
    {
        // The count comes from the stream; a negative count fails here, before any element is
        // read.
        int[] sets = new int[in.read_ulong()];
        in.read_ulong_array(sets, 0, sets.length);
        return sets;
    }

    /** Writes the body of the code sets IOR component (after its byte order octet). */
    void write(OutputStream os)
    {
        // The order must match read(): native set, count, then sets, first for char, then for
        // wchar.
        os.write_ulong(charNative);
        os.write_ulong(charConv.length);
        os.write_ulong_array(charConv, 0, charConv.length);
        os.write_ulong(wcharNative);
        os.write_ulong(wcharConv.length);
        os.write_ulong_array(wcharConv, 0, wcharConv.length);
    }

    /**
     * The code sets chosen for a connection, as carried by the CodeSets service context.
     */
    public static class CodeSetContext implements com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext
    {
        private final int charSet;
        private final int wcharSet;

        public CodeSetContext(int charSet, int wcharSet)
        {
            this.charSet = charSet;
            this.wcharSet = wcharSet;
        }

        /** Reads the CodeSets service context body (after consumeEndian). */
        public static CodeSetContext read(CDRInputStream in)
        {
            // On the wire the char set comes before the wchar set.
            int c = in.read_ulong();
            return new CodeSetContext(c, in.read_ulong());
        }

        public int getCharCodeSet()
        {
            return charSet;
        }

        public int getWCharCodeSet()
        {
            return wcharSet;
        }

        public void write(CDROutputStream os)
        {
            // The stream must also be an org.omg OutputStream, or the cast fails.
            OutputStream out = (OutputStream) os;
            out.write_ulong(charSet);
            out.write_ulong(wcharSet);
        }
    }
}
