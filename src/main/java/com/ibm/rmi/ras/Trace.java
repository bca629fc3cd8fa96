package com.ibm.rmi.ras;

import com.ibm.CORBA.transport.TransportConnection;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The communication trace: hex dumps of messages, logged at INFO on the logger "com.ibm.CORBA".
 */
public final class Trace
{
    private static final Logger LOGGER = Logger.getLogger("com.ibm.CORBA");

    private Trace()
    {
    }

    /**
     * Logs data[offset .. offset + length) as a hex dump under the title, with the direction and
     * the transport's connection parameters.
     */
    public static void dump(String title, boolean requestSent, boolean outgoing, byte[] data, int length, int offset,
                            TransportConnection transportConnection)
    {
        // Return early so the dump is not built at all while INFO is off.
        if (!LOGGER.isLoggable(Level.INFO)) {
            return;
        }
        StringBuilder sb = new StringBuilder(title)
            .append(outgoing ? " OUT" : " IN")
            .append(" requestSent=").append(requestSent)
            .append(" length=").append(length);
        if (transportConnection != null) {
            sb.append(' ').append(transportConnection.getConnectionParameterString());
        }
        // Each line holds 16 bytes: the line offset as 8 hex digits, the bytes in hex, then
        // printable ASCII with '.' for other bytes. With length 20 there are two lines, at
        // 00000000 and 00000010. The second is padded with 12 blank cells so its text column lines
        // up.
        for (int line = 0; line < length; line += 16) {
            sb.append(String.format("%n%08x: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < length) {
                    // offset is applied only here, so the offsets shown count from data[offset],
                    // not from data[0].
                    int b = data[offset + i] & 0xff;
                    sb.append(String.format("%02x ", b));
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text);
        }
        LOGGER.info(sb.toString());
    }
}
