package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.ORB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TAG_CODE_SETS;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TAG_JAVA_CODEBASE;

/**
 * An interoperable object reference: a type id and its tagged profiles, of which the first IIOP
 * one (TAG_INTERNET_IOP) is used. Encoded as standard CDR; stringified as "IOR:" and the hex of
 * an encapsulation.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR
{
    /**
     * Private component tag. Its data comes from the partner service context and is read back as a
     * ushort by getPartnerExtended().
     */
    private static final int TAG_PARTNER_VERSION = 0x49424D12;

    private final ORB orb;
    private String typeId = "";
    /** Tags and bodies of all profiles, kept so the IOR is written back unchanged. */
    private final List<Integer> profileTags = new ArrayList<>();
    private final List<byte[]> profileBodies = new ArrayList<>();
    private Profile profile;
    private String stringified;

    /** An empty (nil) IOR, to be filled by read(). */
    public IOR(ORB orb)
    {
        this.orb = orb;
    }

    /** Parses a stringified IOR ("IOR:" and hex); BAD_PARAM when it is malformed. */
    public IOR(ORB orb, String stringified)
    {
        this(orb);
        // The prefix matches in any case. The length must be even because "IOR:" has 4 characters
        // and each byte takes two hex digits.
        if (stringified == null || !stringified.regionMatches(true, 0, "IOR:", 0, 4)
            || stringified.length() % 2 != 0) {
            throw new BAD_PARAM("not a stringified IOR: " + stringified, 0, CompletionStatus.COMPLETED_NO);
        }
        try {
            // Example: "IOR:0001" gives 2 bytes.
            byte[] bytes = new byte[(stringified.length() - 4) / 2];
            for (int i = 0; i < bytes.length; i++) {
                // A pair that is not hex throws NumberFormatException, which becomes BAD_PARAM
                // below.
                bytes[i] = (byte) Integer.parseInt(stringified.substring(4 + 2 * i, 6 + 2 * i), 16);
            }
            CDRInputStream in = new CDRInputStream(orb, bytes, bytes.length);
            // The bytes are an encapsulation, so the first octet gives their byte order.
            in.consumeEndian();
            read(in);
        } catch (RuntimeException e) {
            BAD_PARAM bp = new BAD_PARAM("malformed IOR string", 0, CompletionStatus.COMPLETED_NO);
            bp.initCause(e);
            throw bp;
        }
    }

    /**
     * This ORB's IOR for an object: one IIOP profile of GIOP 1.(orb's max minor) with the code
     * sets, partner version and (when codebase is not null) Java codebase components.
     */
    public IOR(ORB orb, String typeId, String host, int port, byte[] objectKey, String codebase)
    {
        this(orb);
        this.typeId = typeId;
        List<Integer> tags = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        byte minor = orb.getMaxGIOPMinor();
        // A GIOP 1.0 profile carries no components (Profile encodes them only from 1.1), so none
        // are built for minor 0.
        if (minor > 0) {
            com.ibm.rmi.iiop.CDROutputStream os = new com.ibm.rmi.iiop.CDROutputStream(orb, true);
            // Each component's data is its own encapsulation, led by a byte order octet that
            // component() skips.
            os.putEndian();
            orb.getCodeSetComponentInfo().write(os);
            tags.add(TAG_CODE_SETS.value);
            data.add(os.toByteArray());
            tags.add(TAG_PARTNER_VERSION);
            // Used as it is, so this data must already start with a byte order octet, since
            // component() consumes one.
            data.add(orb.getPartnerServiceCtx().getContextData());
            if (codebase != null) {
                os = new com.ibm.rmi.iiop.CDROutputStream(orb, true);
                os.putEndian();
                os.write_string(codebase);
                tags.add(TAG_JAVA_CODEBASE.value);
                data.add(os.toByteArray());
            }
        }
        // The major version is always 1.
        profile = new Profile((byte) 1, minor, host, port, objectKey, tags, data);
        profileTags.add(TAG_INTERNET_IOP.value);
        profileBodies.add(profile.encode(orb));
    }

    /** Reads an IOR: type id, then the sequence of tagged profiles. */
    public void read(CDRReader reader)
    {
        InputStream in = (InputStream) reader;
        typeId = in.read_string();
        int count = in.read_ulong();
        for (int i = 0; i < count; i++) {
            int tag = in.read_ulong();
            // The body length comes from the stream; a negative length fails here.
            byte[] body = new byte[in.read_ulong()];
            in.read_octet_array(body, 0, body.length);
            profileTags.add(tag);
            profileBodies.add(body);
            // Only the first IIOP profile is parsed; all other profiles stay as raw bytes.
            if (tag == TAG_INTERNET_IOP.value && profile == null) {
                profile = Profile.read(orb, body);
            }
        }
        // Drops the cached string, which no longer matches the contents.
        stringified = null;
    }

    public void write(CDROutputStream os)
    {
        OutputStream out = (OutputStream) os;
        out.write_string(typeId);
        out.write_ulong(profileTags.size());
        // Every profile is written in the order it was read, so a read IOR is written back
        // unchanged.
        for (int i = 0; i < profileTags.size(); i++) {
            byte[] body = profileBodies.get(i);
            out.write_ulong(profileTags.get(i));
            out.write_ulong(body.length);
            out.write_octet_array(body, 0, body.length);
        }
    }

    /** "IOR:" and the lowercase hex of an encapsulation of this IOR. */
    public String stringify()
    {
        // Cached after the first call; read() clears the cache.
        if (stringified == null) {
            com.ibm.rmi.iiop.CDROutputStream os = new com.ibm.rmi.iiop.CDROutputStream(orb, true);
            os.putEndian();
            write(os);
            byte[] bytes = os.toByteArray();
            StringBuilder sb = new StringBuilder(4 + 2 * bytes.length).append("IOR:");
            for (byte b : bytes) {
                // Masking undoes the sign extension of b >> 4. Example: the byte 0xA5 gives "a5".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            stringified = sb.toString();
        }
        return stringified;
    }

    /** True for the nil reference: empty type id and no profiles. */
    public boolean isNil()
    {
        // Unlike isBootstrap(), this also needs the profile list to be empty.
        return typeId.isEmpty() && profileTags.isEmpty();
    }

    /** True when the type is not known yet (a reference made only from an address). */
    public boolean isBootstrap()
    {
        return typeId.isEmpty();
    }

    /** Same type id, host, port and object key. */
    public boolean isEquivalent(com.ibm.CORBA.iiop.IOR other)
    {
        if (!(other instanceof IOR)) {
            return false;
        }
        IOR that = (IOR) other;
        if (!typeId.equals(that.typeId)) {
            return false;
        }
        // When either side has no IIOP profile, the two are equivalent only if both lack one.
        if (profile == null || that.profile == null) {
            return profile == that.profile;
        }
        return profile.getHost().equals(that.profile.getHost())
            && profile.getPort() == that.profile.getPort()
            && Arrays.equals(profile.getObjectKey(), that.profile.getObjectKey());
    }

    /** The Java codebase component (tag 25), null when absent. */
    public String getCodebase()
    {
        CDRInputStream in = component(TAG_JAVA_CODEBASE.value);
        return in == null ? null : in.read_string();
    }

    public String getTypeId()
    {
        return typeId;
    }

    /** The IIOP profile, null when there is none (a nil IOR). */
    public Profile getProfile()
    {
        return profile;
    }

    /** The "extended" value of the partner version component, -1 when absent. */
    public short getPartnerExtended()
    {
        CDRInputStream in = component(TAG_PARTNER_VERSION);
        return in == null ? -1 : in.read_ushort();
    }

    /** The code sets component, null when absent. */
    public CodeSetComponentInfo getCodeSetComponentInfo()
    {
        CDRInputStream in = component(TAG_CODE_SETS.value);
        return in == null ? null : com.ibm.rmi.CodeSetComponentInfo.read(in);
    }

    /** A stream positioned after the byte order octet of a component's data, or null. */
    private CDRInputStream component(int tag)
    {
        byte[] data = profile == null ? null : profile.getComponent(tag);
        if (data == null) {
            return null;
        }
        CDRInputStream in = new CDRInputStream(orb, data, data.length);
        in.consumeEndian();
        return in;
    }
}
