package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A growable byte array with a write offset: the bytes of one outgoing message.
 */
public class ByteBuffer
{
    protected byte[] data;
    protected int writeOffset;

    /** Fires the socket write timeouts of every connection; created on first use. */
    private static Timer writeTimer;

    public ByteBuffer(int capacity)
    {
        // A negative capacity gives an empty array, which the first write grows.
        data = new byte[Math.max(capacity, 0)];
    }

    public int getWriteOffset()
    {
        return writeOffset;
    }

    public void reset()
    {
        writeOffset = 0;
    }

    public void write(byte b)
    {
        ensureRoom(1);
        data[writeOffset++] = b;
    }

    public void write(byte[] b, int off, int len)
    {
        ensureRoom(len);
        System.arraycopy(b, off, data, writeOffset, len);
        writeOffset += len;
    }

    /** Overwrites a byte already written (used to patch a message header). */
    public void putAt(int offset, byte b)
    {
        // Only bytes already written can be patched; the buffer cannot be extended this way.
        if (offset < 0 || offset >= writeOffset) {
            throw new IndexOutOfBoundsException("offset " + offset + ", written " + writeOffset);
        }
        data[offset] = b;
    }

    /** The bytes written so far. */
    public byte[] toByteArray()
    {
        return Arrays.copyOf(data, writeOffset);
    }

    /** Writes the content to os and empties the buffer. */
    public void flushTo(OutputStream os) throws IOException
    {
        os.write(data, 0, writeOffset);
        reset();
    }

    /**
     * Writes and flushes the content to os under the connection's socket write timeout: while
     * the write runs, connection.inWriteBlock is set; if it outlasts the ORB's socket write
     * timeout, the connection is marked stuck and timed out and its socket is closed, and the
     * write ends in a SocketWriteTimeOutException whose cause is the write's IOException.
     */
    public void flushTo(OutputStream os, Connection connection) throws IOException
    {
        // With no connection or a timeout of 0 or less, the write and flush run without a timer.
        int timeout = connection == null ? 0 : connection.getORB().getSocketWriteTimeout();
        if (timeout <= 0) {
            flushTo(os);
            os.flush();
            return;
        }
        final AtomicBoolean finished = new AtomicBoolean(false);
        TimerTask task = new TimerTask() {
            public void run()
            {
                // Whichever side sets finished first wins. The timer marks and closes the
                // connection only if the write has not finished yet.
                if (finished.compareAndSet(false, true)) {
                    connection.stuckInWriteBlock = true;
                    connection.writeTimeoutOccured = true;
                    // Closing the socket is what makes the blocked write fail.
                    closeSocket(connection);
                }
            }
        };
        connection.inWriteBlock = true;
        timer().schedule(task, timeout);
        try {
            os.write(data, 0, writeOffset);
            os.flush();
        } catch (IOException e) {
            // If finished is already true here, the timer fired and closed the socket, so this
            // IOException is reported as the timeout.
            if (!finished.compareAndSet(false, true)) {
                IIOPOutputStream.SocketWriteTimeOutException te = new IIOPOutputStream.SocketWriteTimeOutException(
                    "socket write did not complete within " + timeout + " ms");
                te.initCause(e);
                throw te;
            }
            throw e;
        } finally {
            // Setting finished and cancelling the task keep a late timer from closing the socket
            // after the write has ended.
            finished.set(true);
            task.cancel();
            connection.inWriteBlock = false;
        }
        // The buffer is emptied only after a successful write; a failed write leaves its content
        // in place.
        reset();
    }

    private static void closeSocket(Connection connection)
    {
        try {
            Socket socket = connection.getSocket();
            if (socket != null) {
                socket.close();
            }
        } catch (IOException | RuntimeException e) {
            // the write fails either way; nothing more to do
        }
    }

    private static synchronized Timer timer()
    {
        if (writeTimer == null) {
            // It is a daemon thread, so the timer never keeps the JVM alive.
            writeTimer = new Timer("ORB socket write timeout", true);
        }
        return writeTimer;
    }

    private void ensureRoom(int len)
    {
        if (writeOffset + len > data.length) {
            // The array grows to the largest of the needed size, double the old length and 64. For
            // example, a 0-byte array that takes 1 byte grows to 64; a full 64-byte array that
            // takes 100 more grows to 164.
            data = Arrays.copyOf(data, Math.max(writeOffset + len, Math.max(64, data.length * 2)));
        }
    }
}
