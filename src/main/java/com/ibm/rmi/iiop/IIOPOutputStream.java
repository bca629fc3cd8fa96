package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.orb.ORBClientCallLink;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.rmi.util.buffer.HollowByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.portable.InputStream;

/**
 * Stream that sends a GIOP message over a connection, possibly as several fragments, and can
 * cancel a request or reply part way through.
 */
public class IIOPOutputStream extends CDROutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream
{
    private static final String CLASS =IIOPOutputStream.class.getName();

    // connection
    protected Connection conn = null ;

    // message
    protected Message msg = null ;

    // whether first then rest of fragments have been sent
    boolean firstFragSent = false ;
    /**
     * Set only through lastFragSent(); once true, cancelRequest and cancelReply do nothing.
     */
    boolean lastFragSent = false ;

    /**
     * Set only after a cancel message has been attempted, so later cancels are ignored.
     */
    boolean requestCancelled = false ;

    // type of first fragment sent
    int firstMsgType = -1 ;

    // value of socket writes timeout
    int writeTimeout ;

    // call descriptor associated with this stream
    OutCallDesc call ;

    /**
     * constructs a new IIOPOutputStream
     * @param orb           orb instance
     * @param conn          connection
     */
    public IIOPOutputStream( ORB orb, Connection conn )
    {
        super( orb ) ;
        writeTimeout = orb.getSocketWriteTimeout() ;
        setConnection( conn ) ;

    }


    /**
     * constructs a new IIOPOutputStream
     */
    public IIOPOutputStream( ORB orb, boolean bigEndian )
    {
        super( orb, bigEndian ) ;
        writeTimeout = orb.getSocketWriteTimeout() ;
    }

    /**
     * constructs a new IIOPOutputStream with the specified version
     * @param orb           orb instance
     * @param major         major
     * @param minor         minor
     * @param conn          connection
     */
    public IIOPOutputStream(ORB orb, Connection conn, byte major, byte minor)
    {
        super( orb ) ;
        writeTimeout = orb.getSocketWriteTimeout() ;
        setGIOPVersion( major, minor, false ) ;
        setConnection( conn ) ;
    }


    /**
     * constructs a new IIOPOutputStream from a reply for forwarding
     * @param istr      inputstream from the reply
     */
    public IIOPOutputStream(IIOPInputStream istr)
    {
        super( (ORB)(istr.orb) ) ;
        writeTimeout = ((ORB)orb).getSocketWriteTimeout() ;

        // Keeps the GIOP version of the reply being forwarded.
        setGIOPVersion(istr.getGIOPMajor(), istr.getGIOPMinor(), false);
        setConnection(istr.getConnection());
    }


    /**
     * Gets the connection
     */
    public final Connection getConnection()
    {
        return conn ;
    }


    /**
     * Sets the connection
     */
    public final void setConnection( Connection conn )
    {
        this.conn = conn ;
        setConnectionInfo( conn ) ;
    }


    /**
     * Gets the current IIOP message.
     */
    public final com.ibm.CORBA.iiop.Message getMessage()
    {
        return msg ;
    }


    /**
     * Sets the current IIOP Message.
     */
    public final void setMessage( com.ibm.CORBA.iiop.Message msg )
    {
        // The argument must be this package's Message, or the cast throws ClassCastException.
        this.msg = (Message)msg ;
    }


    /**
     * Marks the last fragment
     */
    public void lastFragSent()
    {
        lastFragSent = true ;
    }


    /**
     * Check whether the first fragment has been sent.
     */
    public boolean isFirstFragSent()
    {
        return firstFragSent ;
    }

    public void setCall( OutCallDesc callDesc)
    {
        this.call = callDesc ;
    }


    public OutCallDesc getCall()
    {
        return call ;
    }


    /**
     * Writes all but the last fragment
     */
    @Override
    protected void sendFragment()
    {
        // the total output size is the buffer size; once we have flushed
        // the buffer we update the initial offset to this new size.
        // When not using the Channel Framework the message start is not
        // included, so we compensate for it when aligning.

        this.initialOffset += byteBuf.getWriteOffset();
        // Without the Channel Framework each fragment starts with a GIOP header (12 bytes in GIOP)
        // and the request id written further down, which are not part of the CDR stream, so their
        // 16 bytes are taken off to keep alignment of the next fragment correct.
        if (!((ORB)orb).useChannelFramework()) initialOffset -= 16;

        // tag message as 'more fragments'

        msg.setFragmentToFollow( true );

        Connection conn = getConnection();

        // Thrown before anything is sent, hence COMPLETED_NO.
        if (conn == null) {
            INTERNAL ie = new INTERNAL (
              "ClientRequest without connection details", 0x4942F5BD,
                CompletionStatus.COMPLETED_NO);
            Trc.ffdc(ie,CLASS, "sendFragment:201");
            throw ie;
        }

        try
        {
            conn.sendFragment( this, msg.getRequestId(), msg.getType(), firstFragSent );

            // Later messages are Fragments, so only the first fragment's type tells
            // cancelRequest whether the call was a Request or LocateRequest.
            if ( firstFragSent == false ) {
                // set msg type for cancel correctly
                firstMsgType = msg.getType() ;
                // Set only after a successful send, so a failed first send leaves cancelRequest
                // and cancelReply as no-ops.
                firstFragSent = true ;
            }
        }
        catch ( Exception ex )
        {
            // replace the buffer with a hollow one so that further
            // writes are discarded.
            this.byteBuf = HollowByteBuffer.INSTANCE ;
            if (Trc.isLoggable(1024L))
                Trc.warn(ex, CLASS, "sendFragment:218");

            // A COMM_FAILURE with this minor code and any NO_RESPONSE propagate unchanged; every
            // other failure becomes a MARSHAL with COMPLETED_NO, keeping the original as cause.
            if ( ex instanceof COMM_FAILURE &&
                 ((COMM_FAILURE) ex).minor == 0x4942F310 )
            {
                // rethrow the COMM_FAILURE as is
                handleSendFragmentException ((RuntimeException) ex, "sendFragment" ) ;
            }
            else if ( ex instanceof NO_RESPONSE)
            {
                // rethrow the NO_RESPONSE as is
                handleSendFragmentException ((RuntimeException)ex , "sendFragment" ) ;

            }
            else
            {
                MARSHAL mc = new MARSHAL ( "Error sending fragment", 0x4942F8BC,
                    CompletionStatus.COMPLETED_NO ) ;
                mc.initCause( ex );
                handleSendFragmentException( mc, "sendFragment" ) ;
            }

            if ( Trc.isLoggable(512L) )
                Trc.info(512L,
                                "reqId " + msg.getRequestId() +
                                " buffer replaced by a hollow buffer." +
                                " All data beyond this point will be " +
                                " discarded.", CLASS, "sendFragment:237" ) ;

        }

        // clone another fragment message

        msg = msg.createAssociatedMessage((byte) Message.GIOPFragment);

        // For non-channel framework the message expects to have room for
        // its header and the content to be written -- which (here) is the
        // requestId. This code is needed to handle the CDR alignment of the
        // next fragment.

        if (!((ORB)orb).useChannelFramework()) {
            // The header is written with startNewChunk cleared, and the saved value is put back so
            // the body of the next fragment keeps the caller's chunking state.
            boolean saveNewChunk = startNewChunk;
            startNewChunk = false;
            msg.write(this);
            startNewChunk = saveNewChunk;

            // and leave requestId ready for next round

            write_long(msg.getRequestId(), false);
        }

        if(Trc.isLoggable(512L))
            Trc.info(512L, "reqId " + msg.getRequestId() +
                     " next fragment offset_hex " + Integer.toHexString( get_offset()), CLASS, "sendFragment:267");
    }

    /**
     * Sends a CancelRequest message over the wire.
     */
    protected void cancelRequest()
    {
        Connection conn = getConnection();

        // Unlike sendFragment and cancelReply, a missing connection is only recorded and not
        // thrown, since cancelling is best effort.
        if (conn == null) {
            INTERNAL ie = new INTERNAL (
                "ClientRequest without connection details", 0x4942F5BE,
                CompletionStatus.COMPLETED_NO);
            Trc.ffdc(ie,CLASS, "cancelRequest:281");
            return ;
        }


        // if no message or all messages have been sent, or the first
        // message was neither a Request nor a LocateRequest,
        // there is no need to cancel the request
        if ( !firstFragSent ||
               lastFragSent ||
           requestCancelled ||
             ( (firstMsgType != Message.GIOPRequest) &&
                    (firstMsgType != Message.GIOPLocateRequest)
             )
         ){

        // we need to deregister the request with the ConnectionContext.

        if (((ORB)orb).useChannelFramework() ) {
           // Even when nothing is sent, the Channel Framework still has to drop the request id
           // from the connection context.
           conn.getGiopConnCtx().finishRequest(msg.getRequestId());
        }
            return ;
        }

        // we want to cancel this request

    // if there is anything in the buffer
    // reinitialize the buffer

        byteBuf.reset() ;

        // switch to a CancelRequest message
    if (!((ORB)orb).useChannelFramework()) {
            boolean saveNewChunk = startNewChunk;
            startNewChunk = false;
            msg = msg.createAssociatedMessage((byte) Message.GIOPCancelRequest);
            msg.write(this);
            startNewChunk = saveNewChunk;
    }
    else {
        msg = msg.createAssociatedMessage((byte) Message.GIOPCancelRequest);
    }

        try
        {
            conn.sendFragment(this, msg.getRequestId(),
                            msg.getType(), firstFragSent);

            // Set only when the CancelRequest went out; a send failure is logged and swallowed,
            // leaving the request unmarked and not finished in the connection context.
            requestCancelled = true ;

            // now notify the connection context that the request is over

            if (((ORB)orb).useChannelFramework() ) {
           conn.getGiopConnCtx().finishRequest(msg.getRequestId());
        }
        }
        catch (Exception e)
        {
            if ( Trc.isLoggable(1024L) )
                Trc.warn(e, CLASS, "cancelRequest:326");
        }
    }


    /**
     * Cancels the reply by sending a fragment message to the client
     * and then throwing a CancelRequestException.
     */
    public void cancelReply()
    {
        Connection conn = getConnection();

        if (conn == null) {
            INTERNAL ie = new INTERNAL(
                "ClientRequest without connection details", 0x4942F5BF,
                CompletionStatus.COMPLETED_NO);
            Trc.ffdc(ie,CLASS, "cancelReply:340");
            throw ie;
        }

        // if no message or all messages have
        // been sent no need to cancel the reply

        if ( !firstFragSent || lastFragSent || requestCancelled )
            return ;

        byteBuf.reset() ;

        // all messages after the first message
        // need to be fragments

        if (!((ORB)orb).useChannelFramework()) {
            boolean saveNewChunk = startNewChunk;
            startNewChunk = false;
            msg = msg.createAssociatedMessage((byte) Message.GIOPFragment);
            msg.write(this);
            // A Fragment carries the request id after its header, so it is written in both paths.
            write_long( msg.getRequestId() );
            startNewChunk = saveNewChunk;
        }
    else {
            msg = msg.createAssociatedMessage((byte) Message.GIOPFragment);
        write_long( msg.getRequestId());
    }

        try
        {
            conn.sendFragment( this, msg.getRequestId(), msg.getType(), firstFragSent );
        }
        catch ( Exception ex )
        {
            // A send failure is only recorded; the reply is still marked cancelled and the
            // exception below is still thrown.
            Trc.ffdc( ex, CLASS, "cancelReply:376" ) ;
        }

        requestCancelled = true ;

        // Past the early return this method never returns normally.
        throw new CancelRequestException () ;
    }

    /**
     * Writes the message by flushing the underlying byte stream into the
     * message context.  The message must have already been setup along with
     * giopVersion.
     */

    // Used when the Channel Framework is in use to
    // write messages directly to the ConnectionContext.
    //
    public void writeTo(CallLink callLink, GIOPConnectionContext connCtx) throws IOException {
        GIOPMessageContext msgContext = null;

        try {
            msgContext = msg.flushToMessageContext(byteBuf);
            // Records the id assigned by the message context on the client call link so the reply
            // can be matched to it.
            if (callLink instanceof ORBClientCallLink)
                ((ORBClientCallLink) callLink).setRequestId(msgContext.getRequestId());
            connCtx.writeMessage(callLink, msgContext, -1);
        } catch (Exception ex) {
            // Only the text of the cause is kept; the original exception is not chained.
            throw new IOException( ex.toString() ) ;
        } finally {
            // The message context is released whether or not the write succeeded.
            if (msgContext != null) msgContext.release();
        }
        // Reached only on success, so a failed write does not refresh the timestamp.
        if (conn != null) conn.updateTimeStamp() ;
    }


    // Used when the Channel Framework is in use to
    // write messages directly to the ConnectionContext.
    //
    public VirtualConnection writeAsyncExceptionResponse(GIOPConnectionContext connCtx, GIOPWriteCompletedCallback writeCallback, boolean bufferRequired, int timeoutValue) throws IOException
    {
        VirtualConnection vc = null;

        try {
            vc = connCtx.writeMessage(null, msg.flushToMessageContext(byteBuf), writeCallback, bufferRequired, timeoutValue);
        } catch (Exception ex) {
            throw new IOException( ex.getMessage() ) ;
        }

        if (conn != null) conn.updateTimeStamp() ;
        return vc;
    }

    private void writeTo(OutputStream os, ByteBuffer buf) throws IOException {
    // write the entire byte buffer content
    // along with the message.
    try {
            msg.writeContext(os, buf);
        } finally {
            // Released even when writing the context throws.
            msg.getMessageContext().release();
        }
    if ( conn != null ) conn.updateTimeStamp() ;
    }

    // writes the message to the given output stream, directly through the
    // message context when the Channel Framework is in use.
    //
    @Override
    public void writeTo(OutputStream os) throws IOException {
        if (Trc.isLoggable(16L))
            Trc.begin(16L, CLASS, "writeTo:489");

    if (((ORB)orb).useChannelFramework()) {
        writeTo(os, byteBuf);
        if (Trc.isLoggable(16L))
            Trc.complete(16L, CLASS, "writeTo:496");
        return;
    }

    // The size is set from the current write offset before the trace dump and flush; the Channel
    // Framework path returns before this.
    msg.setSize( byteBuf.getWriteOffset() ) ;

    if (conn != null) {
            boolean isWriteTransientRecord;
            if (orb instanceof ORB) {
                isWriteTransientRecord = ((ORB)orb).CommTraceIsEnabled();
            } else {
                isWriteTransientRecord = Trc.isLoggable(1024L);
            }

            if (isWriteTransientRecord) {
                boolean requestSent = true;
                int type = msg.getType();
                if (!firstFragSent && !msg.headerWritten() &&
                      (type == Message.GIOPRequest ||
                       type == Message.GIOPLocateRequest ||
                       type == Message.GIOPReply ||
                       type == Message.GIOPLocateReply ||
                       type == Message.GIOPFragment)) {
                    requestSent = false;
                }
        byte[] b = getBuffer();
                Trace.dump(Utility.getMessage("Trace.outGoing"),
                           requestSent, true,
                           b,
                           b.length,
                           0,
                           conn.getTransportConnection());
            }
        }

    // A zero timeout uses the plain flush; any other value passes the connection to flushTo.
    if (writeTimeout == 0) {
        byteBuf.flushTo(os);
    } else {
        byteBuf.flushTo(os,
            conn);
    }

    if ( conn != null ) conn.updateTimeStamp() ;

    if (Trc.isLoggable(16L))
            Trc.complete(16L, CLASS, "writeTo:558");
    }

    public static class SocketWriteTimeOutException extends IOException
    {
        public SocketWriteTimeOutException (String description)
        {
            super( description );
        }
    }


    /**
     * Gets an InputStream from the OutputStream's contents.
     */
    @Override
    public InputStream create_input_stream() {
    // pass message to input stream so that it may decode it

    final byte[] data = getBuffer();
    // doPrivileged builds the input stream with this class's own permissions, regardless of the
    // callers on the stack.
    return (InputStream) AccessController.doPrivileged(new PrivilegedAction()
    {
        public Object run(){
            // The current message, connection and GIOP version are handed over so the input stream
            // decodes the contents as they were written.
            return new IIOPInputStream((ORB)orb, data, data.length, littleEndian, msg, conn, giopMajor, giopMinor);
    }});
    }

    /**
     * Always rethrows, so the caller never continues past this call.
     */
    void handleSendFragmentException ( RuntimeException re, String method )
    {
        if ( Trc.isLoggable(512L) )
            Trc.info(512L, "Exception While sending a Fragment " + re, CLASS, method + ":586" ) ;
        throw re;
    }
}
