package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.channel.giop.MessageContext;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.HollowByteBuffer;

import java.util.Arrays;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

/**
 * A GIOP message: the 12-byte GIOP header (magic, version, flags, type, size), and in subclasses
 * the message header that follows it, for the GIOP 1.0, 1.1 and 1.2 layouts. This class itself
 * stands for the messages whose header is at most a request id: CancelRequest, CloseConnection
 * and Fragment. write() writes the GIOP header into a stream's buffer and remembers where, so that
 * setSize() and setFragmentToFollow() can patch it before the buffer is sent.
 */
public class Message implements com.ibm.CORBA.iiop.Message
{
    public static final int GIOPRequest = 0;
    public static final int GIOPReply = 1;
    public static final int GIOPCancelRequest = 2;
    public static final int GIOPLocateRequest = 3;
    public static final int GIOPLocateReply = 4;
    public static final int GIOPCloseConnection = 5;
    public static final int GIOPMessageError = 6;
    public static final int GIOPFragment = 7;

    private static final String[] TYPE_NAMES = { "Request", "Reply", "CancelRequest", "LocateRequest",
        "LocateReply", "CloseConnection", "MessageError", "Fragment" };

    /** GIOP header size. */
    static final int HEADER_SIZE = 12;
    private static final int FLAG_LITTLE_ENDIAN = 1;
    private static final int FLAG_FRAGMENT = 2;

    private final byte major;
    private final byte minor;
    private int type;
    private boolean littleEndian;
    private boolean fragmentToFollow;
    /** Size of the whole message, GIOP header included. */
    private int size;
    protected int requestId;

    /** Set once the request id (first field of a GIOP 1.2 header) or the whole header is read. */
    private boolean requestIdRead;
    private boolean headerRead;

    /** Channel framework: the message context last built (flushToMessageContext). */
    private GIOPMessageContext messageContext;

    /** The stream the GIOP header was written into, and the buffer offset it starts at. */
    private IIOPOutputStream stream;
    private int headerOffset;

    /** Target of a Request or LocateRequest (TargetAddress in GIOP 1.2, else an object key). */
    short disposition;
    byte[] objectKey;
    IOR target;
    /** The receiving ORB, whose addressing disposition a target must have. */
    com.ibm.CORBA.iiop.ORB orb;

    public Message(byte major, byte minor)
    {
        this.major = major;
        this.minor = minor;
    }

    /** Parses the GIOP header at buf[offset]; the type picks the subclass. */
    public static Message createMessage(byte[] buf, int offset)
    {
        // Anything not starting with the GIOP magic is refused with COMPLETED_MAYBE.
        if (buf[offset] != 'G' || buf[offset + 1] != 'I' || buf[offset + 2] != 'O' || buf[offset + 3] != 'P') {
            throw new MARSHAL("not a GIOP message", 0, CompletionStatus.COMPLETED_MAYBE);
        }
        byte major = buf[offset + 4];
        byte minor = buf[offset + 5];
        int flags = buf[offset + 6];
        // The mask keeps a type byte above 127 positive. Types with no subclass, including
        // out-of-range ones, get a plain Message that keeps the raw type.
        int type = buf[offset + 7] & 0xff;
        Message msg;
        switch (type) {
        case GIOPRequest:
            msg = new RequestMessage(major, minor);
            break;
        case GIOPReply:
            // The zeros are placeholders that read() replaces from the header.
            msg = new ReplyMessage(null, 0, 0, major, minor);
            break;
        case GIOPLocateRequest:
            msg = new LocateRequestMessage(major, minor);
            break;
        case GIOPLocateReply:
            msg = new LocateReplyMessage(0, 0, major, minor);
            break;
        case GIOPMessageError:
            msg = new MessageErrorMessage(major, minor);
            break;
        default:
            msg = new Message(major, minor);
            msg.type = type;
        }
        msg.littleEndian = (flags & FLAG_LITTLE_ENDIAN) != 0;
        // GIOP 1.0 has no fragment flag, so bit 1 is ignored when minor is 0.
        msg.fragmentToFollow = minor > 0 && (flags & FLAG_FRAGMENT) != 0;
        int b8 = buf[offset + 8] & 0xff, b9 = buf[offset + 9] & 0xff;
        int b10 = buf[offset + 10] & 0xff, b11 = buf[offset + 11] & 0xff;
        // The size field follows the byte order in the flags. The bytes 00 00 01 00 mean 256 in
        // big-endian and 65536 in little-endian.
        int wireSize = msg.littleEndian ? (b11 << 24 | b10 << 16 | b9 << 8 | b8)
                                        : (b8 << 24 | b9 << 16 | b10 << 8 | b11);
        // The wire size excludes the GIOP header, so 256 on the wire gives a size of 268.
        msg.size = wireSize + HEADER_SIZE;
        return msg;
    }

    public byte getGIOPMajor()
    {
        return major;
    }

    public byte getGIOPMinor()
    {
        return minor;
    }

    public boolean preGIOP12()
    {
        // Only major 1 counts as pre-1.2. A major above 1 never does.
        return major == 1 && minor < 2;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getTypeName()
    {
        // Types outside the table are named "Unknown(n)" and are not rejected.
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "Unknown(" + type + ")";
    }

    public int getRequestId()
    {
        return requestId;
    }

    public int getSize()
    {
        return size;
    }

    /** Sets the size of the whole message and patches the header already written. */
    public void setSize(int size)
    {
        this.size = size;
        // The inverse of createMessage: 268 is stored as 256, and in big-endian order that gives
        // the bytes 0, 0, 1, 0 at offsets 8 to 11.
        int v = size - HEADER_SIZE;
        for (int i = 0; i < 4; i++) {
            patch(8 + i, (byte) (littleEndian ? v >>> (8 * i) : v >>> (24 - 8 * i)));
        }
    }

    public boolean isFragmentToFollow()
    {
        return fragmentToFollow;
    }

    /** Sets the fragment-to-follow flag and patches the header already written. */
    public void setFragmentToFollow(boolean more)
    {
        fragmentToFollow = more;
        // Before write() there is nothing to patch, so only the field changes.
        patch(6, flags());
    }

    public boolean headerWritten()
    {
        return stream != null;
    }

    boolean isLittleEndian()
    {
        return littleEndian;
    }

    /** True for the message types whose header holds a request id. */
    boolean hasRequestId()
    {
        // CloseConnection and MessageError have no header after the GIOP header, and a 1.0/1.1
        // Fragment has no request id.
        return type != GIOPCloseConnection && type != GIOPMessageError && !(type == GIOPFragment && preGIOP12());
    }

    /** Reads only the request id of a GIOP 1.2 header; read() then reads the rest. */
    void readRequestId(CDRInputStream in)
    {
        requestId = in.read_ulong();
        requestIdRead = true;
    }

    /** Reads the message header (once), the GIOP header having been read already. */
    public void read(CDRReader in)
    {
        // A second call does nothing, so both IIOPInputStream and later users may call read()
        // without consuming header bytes twice.
        if (headerRead) {
            return;
        }
        headerRead = true;
        readHeader((CDRInputStream) in);
    }

    /** Reads the message header; for this class only the request id of those that have one. */
    protected void readHeader(CDRInputStream in)
    {
        if (hasRequestId()) {
            readRequestIdOnce(in);
        }
    }

    /** Reads the request id unless readRequestId() did. */
    protected final void readRequestIdOnce(CDRInputStream in)
    {
        if (!requestIdRead) {
            readRequestId(in);
        }
    }

    /**
     * Writes the GIOP header into the stream's buffer, then the message header. A Fragment's
     * request id is written by the caller (IIOPOutputStream), a CancelRequest's here.
     */
    public void write(IIOPOutputStream os)
    {
        stream = os;
        // The offset is remembered so setSize and setFragmentToFollow can patch the header in
        // place.
        headerOffset = os.byteBuf.getWriteOffset();
        // The message takes the stream's byte order, so its flags and later patches match the
        // body.
        littleEndian = os.littleEndian;
        // The size bytes stay zero until setSize patches them.
        byte[] h = { 'G', 'I', 'O', 'P', major, minor, flags(), (byte) type, 0, 0, 0, 0 };
        os.byteBuf.write(h, 0, HEADER_SIZE);
        writeHeader(os);
    }

    /** Writes the message header after the GIOP header. */
    protected void writeHeader(CDROutputStream os)
    {
        if (type == GIOPCancelRequest) {
            os.write_long(requestId, false);
        }
    }

    /** A message of the given type for the same request id and version (Fragment, CancelRequest). */
    public Message createAssociatedMessage(byte type)
    {
        // Only version, type, request id and byte order are copied. The fragment flag and the size
        // start fresh.
        Message msg = new Message(major, minor);
        msg.type = type;
        msg.requestId = requestId;
        msg.littleEndian = littleEndian;
        return msg;
    }

    /**
     * Channel framework: the whole message as a message context, built from the body in buf (which
     * is emptied): GIOP header, message header, then the body, with the size of the whole. The
     * body was written without the header in front of it, assuming it starts at a multiple of 8
     * (a Reply: at its header's length, see ServerResponseImpl); a GIOP 1.2 header ends on one,
     * and a GIOP 1.0/1.1 Request's principal is padded to end on one. A Fragment's header is
     * followed by its request id.
     */
    public GIOPMessageContext flushToMessageContext(ByteBuffer buf)
    {
        byte[] header = header();
        // The body is appended after the header. buf is reset afterwards, so a second call finds
        // no body.
        byte[] all = Arrays.copyOf(header, header.length + buf.getWriteOffset());
        System.arraycopy(buf.toByteArray(), 0, all, header.length, buf.getWriteOffset());
        buf.reset();
        // The size is the whole length minus 12. A 40-byte header with a 100-byte body gives 128.
        int v = all.length - HEADER_SIZE;
        for (int i = 0; i < 4; i++) {
            all[8 + i] = (byte) (littleEndian ? v >>> (8 * i) : v >>> (24 - 8 * i));
        }
        // Only LocateRequests, and Requests that expect a response, are marked as awaiting a
        // reply.
        boolean replyExpected = type == GIOPLocateRequest
            || (type == GIOPRequest && ((RequestMessage) this).isResponseExpected());
        messageContext = new MessageContext(requestId, replyExpected, all);
        return messageContext;
    }

    /** Channel framework: writes the message context built from buf to os. */
    public void writeContext(java.io.OutputStream os, ByteBuffer buf) throws java.io.IOException
    {
        os.write(((MessageContext) flushToMessageContext(buf)).getBytes());
        os.flush();
    }

    /** Channel framework: the message context last built. */
    public GIOPMessageContext getMessageContext()
    {
        return messageContext;
    }

    /** The length of the header the message context puts before the body. */
    int headerLength()
    {
        return header().length;
    }

    /** GIOP header and message header (size not set), padded as flushToMessageContext says. */
    private byte[] header()
    {
        CDROutputStream os = headerStream(0);
        // The body assumes it starts on a multiple of 8. A Request header of 52 bytes has 4 left
        // over, so it is rebuilt with the principal 4 bytes longer to end at 56. Other message
        // types are not padded here.
        int misaligned = os.get_offset() % 8;
        if (misaligned != 0 && type == GIOPRequest) {
            os = headerStream(8 - misaligned);
        }
        return os.toByteArray();
    }

    private CDROutputStream headerStream(int principalPadding)
    {
        CDROutputStream os = new CDROutputStream(null, !littleEndian);
        byte[] h = { 'G', 'I', 'O', 'P', major, minor, flags(), (byte) type, 0, 0, 0, 0 };
        os.byteBuf.write(h, 0, HEADER_SIZE);
        if (principalPadding == 0) {
            writeHeader(os);
        } else {
            RequestMessage request = (RequestMessage) this;
            // The longer principal is only temporary. The finally block restores it even if
            // writeHeader throws, so the message keeps its own length.
            request.principalLength += principalPadding;
            try {
                writeHeader(os);
            } finally {
                request.principalLength -= principalPadding;
            }
        }
        if (type == GIOPFragment && !preGIOP12()) {
            os.write_long(requestId, false);
        }
        return os;
    }

    private byte flags()
    {
        return (byte) ((littleEndian ? FLAG_LITTLE_ENDIAN : 0) | (fragmentToFollow ? FLAG_FRAGMENT : 0));
    }

    private void patch(int at, byte b)
    {
        // Patching does nothing before write(), and also when the stream's buffer is the hollow
        // buffer, which has no bytes to change.
        if (stream != null && stream.byteBuf != HollowByteBuffer.INSTANCE) {
            stream.byteBuf.putAt(headerOffset + at, b);
        }
    }

    // ---- helpers for the subclasses

    /** GIOP 1.2 and later: pads (writing) or skips (reading, if data is left) to a multiple of 8. */
    static void alignBody(CDROutputStream os)
    {
        while (os.get_offset() % 8 != 0) {
            os.write_octet((byte) 0);
        }
    }

    static void alignBody(CDRInputStream in)
    {
        // Reading stops at the end of the data, so padding that was never sent does not move pos
        // past end.
        while (in.pos < in.end && in.get_offset() % 8 != 0) {
            in.pos++;
        }
    }

    static void writeServiceContexts(CDROutputStream os, ServiceContext[] contexts)
    {
        // A null array is sent as a count of 0 and is read back as an empty array.
        os.write_ulong(contexts == null ? 0 : contexts.length);
        if (contexts != null) {
            for (ServiceContext sc : contexts) {
                os.write_ulong(sc.getId());
                writeOctets(os, sc.getContextData());
            }
        }
    }

    static ServiceContext[] readServiceContexts(CDRInputStream in)
    {
        // The count taken from the wire sizes the array directly.
        ServiceContext[] contexts = new ServiceContext[in.read_ulong()];
        for (int i = 0; i < contexts.length; i++) {
            int id = in.read_ulong();
            contexts[i] = new ServiceContext(id, readOctets(in));
        }
        return contexts;
    }

    static void writeOctets(org.omg.CORBA.portable.OutputStream os, byte[] data)
    {
        os.write_ulong(data.length);
        os.write_octet_array(data, 0, data.length);
    }

    static byte[] readOctets(org.omg.CORBA.portable.InputStream in)
    {
        byte[] data = new byte[in.read_ulong()];
        in.read_octet_array(data, 0, data.length);
        return data;
    }

    /** Writes the target: GIOP 1.2 TargetAddress in the disposition given, else the object key. */
    void writeTarget(CDROutputStream os)
    {
        if (preGIOP12()) {
            writeOctets(os, objectKey);
            return;
        }
        os.write_short(disposition);
        // The GIOP 1.2 TargetAddress dispositions: 0 is KeyAddr, 1 is ProfileAddr, and any other
        // value here is sent as ReferenceAddr.
        if (disposition == 0) {
            writeOctets(os, objectKey);
            return;
        }
        // the IOR's first profile, taken from the IOR's own encoding
        CDROutputStream iorOut = new CDROutputStream((ORB) os.orb, true);
        target.write(iorOut);
        byte[] encoded = iorOut.toByteArray();
        if (disposition == 1) {
            CDRInputStream in = new CDRInputStream((ORB) os.orb, encoded, encoded.length);
            // The CDR IOR encoding is a type id, a profile count, then each profile's tag and
            // body. Here the first two are skipped and the first profile is copied.
            in.read_string();
            in.read_ulong();
            os.write_ulong(in.read_ulong());
            writeOctets(os, readOctets(in));
        } else {
            // Selected profile index 0, followed by the whole IOR encoding.
            os.write_ulong(0);
            os.write_octet_array(encoded, 0, encoded.length);
        }
    }

    /** Reads what writeTarget writes, keeping the object key and the disposition used. */
    void readTarget(CDRInputStream in)
    {
        if (preGIOP12()) {
            objectKey = readOctets(in);
            return;
        }
        disposition = in.read_short();
        switch (disposition) {
        case 0:
            objectKey = readOctets(in);
            break;
        case 1: {
            // An IIOP ProfileBody is an encapsulation holding the byte order, the version octets,
            // host and port, then the object key. Only such a profile yields the key this way.
            in.read_ulong(); // profile tag
            byte[] body = readOctets(in);
            CDRInputStream p = new CDRInputStream((ORB) in.orb, body, body.length);
            p.consumeEndian();
            p.read_octet();
            p.read_octet();
            p.read_string();
            p.read_ushort();
            objectKey = readOctets(p);
            break;
        }
        case 2: {
            in.read_ulong(); // selected profile index
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR((ORB) in.orb);
            ior.read(in);
            target = ior;
            objectKey = ior.getProfile().getObjectKey();
            break;
        }
        default:
            // Any other disposition cannot be read, and the request is known not to have run.
            throw new MARSHAL("bad addressing disposition " + disposition, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /** True when a GIOP 1.2 target is not in the disposition the receiving ORB requires. */
    boolean targetNeedsReAddressing()
    {
        // GIOP 1.0/1.1 has no dispositions, and without a receiving ORB there is nothing to
        // compare against.
        return !preGIOP12() && orb != null && disposition != orb.getAddressingDisposition();
    }
}
