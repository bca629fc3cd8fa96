/*
 * Stand-in for the channel framework, a host program these machines lack (see README).
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.ClientResponseImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Delivers whole GIOP messages read from a channel, fragments joined: a GIOP 1.2 message with
 * more fragments to follow is held, the bodies of its Fragment messages (after their request id)
 * are appended, and when the last has come the message goes on with the flag cleared and the
 * size of the whole. Before it delivers a Reply or LocateReply it keeps its request id (that
 * reply's request is what destroy() on the call link finishes), and hands a Reply's code base and
 * partner version contexts to the connection info.
 */
public class MessageReader extends InputStream
{
    private static final int CANCEL_REQUEST = 2;
    private static final int FRAGMENT = 7;
    private static final int MORE_FRAGMENTS = 2;

    private final DataInputStream in;
    /** The connection info: the ORB's connection. */
    private final Connection info;
    /** Messages still waiting for fragments, by request id. */
    private final Map<Integer, ByteArrayOutputStream> held = new HashMap<>();
    private byte[] message = new byte[0];
    private int pos;
    private volatile int replyId = -1;

    public MessageReader(InputStream in, Connection info)
    {
        this.in = new DataInputStream(in);
        this.info = info;
    }

    /** The request id of the last Reply or LocateReply delivered, -1 before any. */
    public int getReplyId()
    {
        return replyId;
    }

    @Override
    public int read() throws IOException
    {
        return fill() ? message[pos++] & 0xff : -1;
    }

    /** Reads from the current message only. */
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, message.length - pos);
        System.arraycopy(message, pos, b, off, n);
        pos += n;
        return n;
    }

    /** False at the end of the stream. */
    private boolean fill() throws IOException
    {
        if (pos == message.length) {
            message = next();
            pos = 0;
            if (message != null && message[7] == Message.GIOPLocateReply) {
                replyId = getInt(message, 12, (message[6] & 1) != 0);
            } else if (message != null && message[7] == Message.GIOPReply) {
                replied(message);
            }
        }
        return message != null;
    }

    /** The next whole message, or null at the end of the stream. */
    private byte[] next() throws IOException
    {
        while (true) {
            int first = in.read();
            if (first < 0) {
                return null;
            }
            byte[] msg = new byte[12];
            msg[0] = (byte) first;
            in.readFully(msg, 1, 11);
            boolean little = (msg[6] & 1) != 0;
            int size = getInt(msg, 8, little);
            msg = Arrays.copyOf(msg, 12 + size);
            in.readFully(msg, 12, size);
            if (msg[4] != 1 || msg[5] < 2 || size < 4) {
                return msg; // fragments with a request id exist only in GIOP 1.2
            }
            int type = msg[7];
            int requestId = getInt(msg, 12, little);
            boolean more = (msg[6] & MORE_FRAGMENTS) != 0;
            if (type == FRAGMENT && held.containsKey(requestId)) {
                ByteArrayOutputStream whole = held.get(requestId);
                whole.write(msg, 16, size - 4);
                if (!more) {
                    held.remove(requestId);
                    return joined(whole.toByteArray());
                }
            } else if (more && type != FRAGMENT) {
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                whole.write(msg, 0, msg.length);
                held.put(requestId, whole);
            } else {
                if (type == CANCEL_REQUEST) {
                    held.remove(requestId);
                }
                return msg;
            }
        }
    }

    /** Reads the Reply's header as the connection will (GIOP 1.0/1.1: request id after the contexts). */
    private void replied(byte[] msg)
    {
        ReplyMessage header = (ReplyMessage) Message.createMessage(msg, 0);
        ClientResponseImpl reply = new ClientResponseImpl(info, msg, header, 0) {
            public void logCommTrace()
            {
                // the connection traces the message when it reads it
            }
        };
        for (ServiceContext sc : reply.getServiceContextList()) {
            byte[] data = sc.getContextData();
            if (sc.getId() == 6) { // SendingContextRunTime: the code base
                info.setCodeBaseRefByteArray(data);
            } else if (sc.getId() == 0x49424D12) { // partner version: extended, then major << 16 | minor
                CDRInputStream in = new CDRInputStream(info.getORB(), data, data.length);
                in.consumeEndian();
                short extended = in.read_ushort();
                int version = in.read_ulong();
                short major = version == 0 ? PartnerVersionUtil.getORB11() : PartnerVersionUtil.unpackMajor(version);
                info.setPartnerVersion(major, PartnerVersionUtil.unpackMinor(version), extended);
            }
        }
        replyId = reply.getRequestId();
    }

    /** The joined message: no more fragments to follow, size of the whole. */
    private static byte[] joined(byte[] msg)
    {
        msg[6] &= ~MORE_FRAGMENTS;
        int size = msg.length - 12;
        boolean little = (msg[6] & 1) != 0;
        for (int i = 0; i < 4; i++) {
            msg[8 + i] = (byte) (little ? size >>> (8 * i) : size >>> (24 - 8 * i));
        }
        return msg;
    }

    private static int getInt(byte[] b, int at, boolean little)
    {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v |= (b[at + i] & 0xff) << (little ? 8 * i : 24 - 8 * i);
        }
        return v;
    }
}
