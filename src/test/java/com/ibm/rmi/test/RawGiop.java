package com.ibm.rmi.test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * GIOP messages written and read by hand (big-endian) for raw-socket tests. Offsets count from
 * the start of the GIOP header, as CDR alignment does.
 */
public final class RawGiop
{
    /**
     * GIOP message type values, found in the eighth header byte.
     */
    public static final int REQUEST = 0, REPLY = 1, CANCEL = 2, CLOSE = 5, ERROR = 6, FRAGMENT = 7;
    /**
     * Reply status value for a system exception.
     */
    public static final int SYSTEM_EXCEPTION = 2;

    private RawGiop()
    {
    }

    /** A GIOP 1.2 Request header (key addressing, response expected); the body follows. */
    public static Writer request(int id, byte[] key, String op)
    {
        // Fields: request id, response flags 3, three reserved octets, target address kind 0
        // (object key), key, operation, an empty service context list. A GIOP 1.2 request body
        // then starts on an 8-byte boundary.
        return new Writer().ulong(id).octet(3).octet(0).octet(0).octet(0).ushort(0).octets(key).string(op)
            .ulong(0).align(8);
    }

    /** Reads one message. */
    public static Received read(InputStream in) throws IOException
    {
        DataInputStream d = new DataInputStream(in);
        byte[] header = new byte[12];
        d.readFully(header);
        if (header[0] != 'G' || header[3] != 'P') {
            throw new IOException("not GIOP");
        }
        // The size is read big-endian whatever the flags byte says.
        byte[] body = new byte[((header[8] & 0xff) << 24) | ((header[9] & 0xff) << 16) | ((header[10] & 0xff) << 8)
                               | (header[11] & 0xff)];
        d.readFully(body);
        // Header bytes 5, 6 and 7 are the version minor, the flags and the type.
        return new Received(header[5], header[6], header[7], body);
    }

    /** A message body being written. */
    public static final class Writer
    {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Writer align(int n)
        {
            // The +12 counts from the header start. An empty body aligned to 8 gets 4 zero bytes,
            // since 12 + 4 = 16.
            while ((out.size() + 12) % n != 0) {
                out.write(0);
            }
            return this;
        }

        public Writer octet(int b)
        {
            out.write(b);
            return this;
        }

        public Writer ushort(int v)
        {
            align(2);
            // Big-endian. ByteArrayOutputStream.write(int) keeps only the low 8 bits, so no
            // masking is needed.
            return octet(v >>> 8).octet(v);
        }

        public Writer ulong(int v)
        {
            align(4);
            return octet(v >>> 24).octet(v >>> 16).octet(v >>> 8).octet(v);
        }

        public Writer octets(byte[] b)
        {
            // An octet sequence is a ulong count and then the bytes, unaligned.
            ulong(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        public Writer string(String s)
        {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            // The CDR length counts the trailing NUL, e.g. "echo" is written as 5, then 5 bytes.
            ulong(b.length + 1);
            out.write(b, 0, b.length);
            return octet(0);
        }

        /** The whole message: GIOP 1.minor header of the type (flags: fragment to follow) and this body. */
        public byte[] message(int minor, int type, boolean more)
        {
            int n = out.size();
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            // Flags value 2 means more fragments follow. Bit 0 stays clear, marking big-endian.
            m.write(new byte[] { 'G', 'I', 'O', 'P', 1, (byte) minor, (byte) (more ? 2 : 0), (byte) type,
                                 (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n }, 0, 12);
            m.write(out.toByteArray(), 0, n);
            return m.toByteArray();
        }
    }

    /** A message read: version minor, flags, type and body, read with the methods below. */
    public static final class Received
    {
        public final int minor;
        public final int flags;
        public final int type;
        public final byte[] body;
        private int pos;

        Received(int minor, int flags, int type, byte[] body)
        {
            this.minor = minor;
            this.flags = flags;
            this.type = type;
            this.body = body;
        }

        public void align(int n)
        {
            // Same +12 header offset as Writer.align, so both sides agree on padding.
            while ((pos + 12) % n != 0) {
                pos++;
            }
        }

        public int ulong()
        {
            align(4);
            pos += 4;
            return ((body[pos - 4] & 0xff) << 24) | ((body[pos - 3] & 0xff) << 16) | ((body[pos - 2] & 0xff) << 8)
                   | (body[pos - 1] & 0xff);
        }

        public String string()
        {
            int n = ulong();
            pos += n;
            // n includes the NUL, so the string has n - 1 characters.
            return new String(body, pos - n, n - 1, StandardCharsets.ISO_8859_1);
        }

        /** Skips a service context list. */
        public void skipContexts()
        {
            // Each context is a ulong id, then an octet sequence skipped by its length.
            for (int i = ulong(); i > 0; i--) {
                ulong();
                pos += ulong();
            }
        }
    }
}
