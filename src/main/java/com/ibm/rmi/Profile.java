package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;

import java.util.ArrayList;
import java.util.List;

/**
 * The IIOP profile of an IOR (TAG_INTERNET_IOP): GIOP version, host, port, object key and, from
 * GIOP 1.1 on, tagged components. It may be pinned to a connection.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile
{
    private final byte major;
    private final byte minor;
    private final String host;
    private final int port;
    private final byte[] objectKey;
    /** Tags and data of the tagged components, in their order. */
    private final List<Integer> componentTags;
    private final List<byte[]> componentData;
    /**
     * Volatile so that a connection pinned by one thread is seen by others without a lock.
     */
    private volatile Connection connection;

    Profile(byte major, byte minor, String host, int port, byte[] objectKey,
            List<Integer> componentTags, List<byte[]> componentData)
    {
        this.major = major;
        this.minor = minor;
        this.host = host;
        this.port = port;
        // The key and lists are kept, not copied; getObjectKey() hands out this same array.
        this.objectKey = objectKey;
        this.componentTags = componentTags;
        this.componentData = componentData;
    }

    /** Reads a profile body (an encapsulation). */
    static Profile read(ORB orb, byte[] body)
    {
        CDRInputStream in = new CDRInputStream(orb, body, body.length);
        in.consumeEndian();
        byte major = in.read_octet();
        byte minor = in.read_octet();
        String host = in.read_string();
        // Masking maps the signed short onto 0..65535. Example: 0xFFFF gives 65535, not -1.
        int port = in.read_ushort() & 0xffff;
        byte[] key = new byte[in.read_ulong()];
        in.read_octet_array(key, 0, key.length);
        List<Integer> tags = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        // Components exist only from GIOP 1.1 on; a 1.0 body ends after the object key.
        if (major > 1 || minor > 0) {
            int count = in.read_ulong();
            for (int i = 0; i < count; i++) {
                tags.add(in.read_ulong());
                byte[] d = new byte[in.read_ulong()];
                in.read_octet_array(d, 0, d.length);
                data.add(d);
            }
        }
        return new Profile(major, minor, host, port, key, tags, data);
    }

    /** The profile body (an encapsulation). */
    byte[] encode(ORB orb)
    {
        CDROutputStream os = new CDROutputStream(orb, true);
        os.putEndian();
        os.write_octet(major);
        os.write_octet(minor);
        os.write_string(host);
        // The port is expected in 0..65535; the cast keeps only the low 16 bits.
        os.write_ushort((short) port);
        os.write_ulong(objectKey.length);
        os.write_octet_array(objectKey, 0, objectKey.length);
        // Same condition as read(), so a body round-trips; a 1.0 profile drops its components.
        if (major > 1 || minor > 0) {
            os.write_ulong(componentTags.size());
            for (int i = 0; i < componentTags.size(); i++) {
                byte[] d = componentData.get(i);
                os.write_ulong(componentTags.get(i));
                os.write_ulong(d.length);
                os.write_octet_array(d, 0, d.length);
            }
        }
        return os.toByteArray();
    }

    /** The data of the first component with this tag, null when there is none. */
    byte[] getComponent(int tag)
    {
        // The tag is boxed and compared with equals; only the first match is found.
        int i = componentTags.indexOf(tag);
        return i < 0 ? null : componentData.get(i);
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public byte[] getObjectKey()
    {
        return objectKey;
    }

    public ObjectKey getObjectKeyObject()
    {
        return new ObjectKey(objectKey);
    }

    public byte getGIOPMajor()
    {
        return major;
    }

    public byte getGIOPMinor()
    {
        return minor;
    }

    /** Pins the connection used for this profile (null unpins it). */
    public void setConnection(Connection connection)
    {
        this.connection = connection;
    }

    public Connection getConnection()
    {
        return connection;
    }
}
