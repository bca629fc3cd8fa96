package com.ibm.rmi.iiop;

import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;

import java.util.LinkedList;

/**
 * A GIOP message read from a connection. The constructor reads the message header at once, except
 * when more fragments follow: then only the GIOP 1.2 request id, and Message.read() is called
 * later. When the data runs out, nextFragment() takes the next Fragment of the same request from
 * the connection, and the logical offset goes on across fragments.
 */
public class IIOPInputStream extends CDRInputStream implements IIOPReader, com.ibm.CORBA.iiop.IIOPInputStream
{
    private Connection conn;
    private Message msg;
    /** Fragments of this message queued by the connection (set when more fragments follow). */
    private LinkedList fragments;
    /** Whether fragments follow the data now in buf. */
    private boolean moreFragments;
    /** Where the first message lies, for the comm trace. */
    private byte[] firstBuf;
    private int firstStart;

    /** A stream over data written by an output stream (create_input_stream). */
    public IIOPInputStream(ORB orb, byte[] data, int length, boolean littleEndian, Message msg, Connection conn,
        byte major, byte minor)
    {
        super(orb, data, 0, length, littleEndian);
        this.msg = msg;
        this.conn = conn;
        this.connection = conn;
        setGIOPVersion(major, minor, false);
    }

    /** A message read by conn, starting (GIOP header) at buffer[startMsgOffset]. */
    public IIOPInputStream(Connection conn, byte[] buffer, Message msg, int startMsgOffset)
    {
        super(conn.getORB(), buffer, startMsgOffset, msg.getSize(), msg.isLittleEndian());
        this.conn = conn;
        this.connection = conn;
        this.msg = msg;
        this.firstBuf = buffer;
        this.firstStart = startMsgOffset;
        this.moreFragments = msg.isFragmentToFollow();
        setGIOPVersion(msg.getGIOPMajor(), msg.getGIOPMinor(), false);
        // Skips the 12-byte GIOP header. The Message has already parsed it, so pos now points at
        // the message header.
        pos += Message.HEADER_SIZE;
        // In GIOP 1.2 the rest of the header may lie in a later fragment, so only the request id
        // is read now. A later read() leaves the id alone because readRequestIdOnce sees that it
        // was read.
        if (moreFragments && !msg.preGIOP12() && msg.hasRequestId()) {
            msg.readRequestId(this);
        } else {
            msg.read(this);
            // A Fragment continues another message and is not dumped on its own.
            if (msg.getType() != Message.GIOPFragment) {
                logCommTrace();
            }
        }
    }

    public Connection getConnection()
    {
        return conn;
    }

    public byte getGIOPMajor()
    {
        return giopMajor;
    }

    public byte getGIOPMinor()
    {
        return giopMinor;
    }

    public void setFragmentsList(LinkedList fragments)
    {
        this.fragments = fragments;
    }

    public com.ibm.CORBA.iiop.Message getMessage()
    {
        return msg;
    }

    /** True unless this stream is a Fragment message (the continuation of another). */
    public boolean isFirstFragment()
    {
        return msg.getType() != Message.GIOPFragment;
    }

    /** Dumps the first message of this stream when the comm trace is on. */
    public void logCommTrace()
    {
        if (conn != null && ((ORB) orb).CommTraceIsEnabled()) {
            com.ibm.CORBA.transport.TransportConnection tc = null;
            try {
                // A closed connection throws here. The dump still happens, with tc left null.
                tc = conn.getTransportConnection();
            } catch (org.omg.CORBA.SystemException closed) {
                // traced without the connection's addresses
            }
            Trace.dump(Utility.getMessage("Trace.inComing"), true, false, firstBuf, msg.getSize(), firstStart, tc);
        }
    }

    /** Continues with the body of the next Fragment of this request, waiting for it if need be. */
    @Override
    protected boolean nextFragment()
    {
        // Returning false tells the caller the data has ended. This happens when no fragment
        // follows, and always for streams built without a connection.
        if (!moreFragments || conn == null) {
            return false;
        }
        IIOPInputStream next = conn.getNextFragment(msg.getRequestId(), fragments);
        // The logical offset is taken before buf is switched and carried on through initialOffset.
        // This keeps CDR alignment relative to the whole message: after 1000 bytes, the next
        // fragment's first byte is at offset 1000.
        int offset = get_offset();
        buf = next.buf;
        pos = next.pos;
        end = next.end;
        // next.pos is already past the Fragment's GIOP header and request id, because its
        // constructor read them.
        msgStart = next.pos;
        initialOffset = offset;
        littleEndian = next.littleEndian;
        // The chain ends with the first fragment whose flag is clear.
        moreFragments = next.msg.isFragmentToFollow();
        return true;
    }
}
