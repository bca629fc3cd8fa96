package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace of the ORB, written to the java.util.logging logger "com.ibm.CORBA".
 * Mask 1024 is FINE, 512 FINER and 16 FINEST. Every message is its parts joined,
 * the last two parts being the origin (a class name or object) and the method.
 */
public final class Trc
{
    private static final Logger LOGGER = Logger.getLogger("com.ibm.CORBA");

    private Trc()
    {
    }

    private static Level level(long mask)
    {
        // The tests run from high to low. A mask of 1024 or more is FINE, 512 to 1023 is FINER,
        // and anything lower, such as 16 or 0, is FINEST.
        if (mask >= 1024L) return Level.FINE;
        if (mask >= 512L) return Level.FINER;
        return Level.FINEST;
    }

    public static boolean isLoggable(long mask)
    {
        return LOGGER.isLoggable(level(mask));
    }

    public static String str(int i)
    {
        return Integer.toString(i);
    }

    public static String hex(short s)
    {
        // The mask makes a negative short print unsigned: (short) -1 gives ffff, not ffffffff.
        return Integer.toHexString(s & 0xffff);
    }

    // The last two parts are the origin and the method; a Throwable part is logged with its stack.
    private static void log(Level level, String kind, Object[] parts)
    {
        // Nothing is built when the level is off.
        if (!LOGGER.isLoggable(level)) return;
        int n = parts.length;
        StringBuilder sb = new StringBuilder(kind);
        Throwable thrown = null;
        // Only the parts before the last two join the message. The first Throwable among them is
        // also logged with its stack.
        for (int i = 0; i < n - 2; i++) {
            if (parts[i] instanceof Throwable && thrown == null) thrown = (Throwable) parts[i];
            sb.append(parts[i]);
        }
        // With fewer than two parts the missing origin or method is empty, and the message holds
        // only its kind.
        String origin = n >= 2 ? String.valueOf(parts[n - 2]) : "";
        String method = n >= 1 ? String.valueOf(parts[n - 1]) : "";
        LOGGER.logp(level, origin, method, sb.toString(), thrown);
    }

    public static void begin(long mask, Object... parts)
    {
        log(level(mask), "begin ", parts);
    }

    public static void begin1(long mask, Object... parts)
    {
        // Same as begin.
        log(level(mask), "begin ", parts);
    }

    public static void begin2(long mask, Object... parts)
    {
        log(level(mask), "begin ", parts);
    }

    public static void complete(long mask, Object... parts)
    {
        log(level(mask), "complete ", parts);
    }

    public static void info(long mask, Object... parts)
    {
        log(level(mask), "", parts);
    }

    public static void warn(Object... parts)
    {
        // Warnings and ffdc entries are logged at FINE, with no mask.
        log(Level.FINE, "warning ", parts);
    }

    public static void ffdc(Object throwableOrMessage, String origin, String method)
    {
        log(Level.FINE, "ffdc ", new Object[] {throwableOrMessage, origin, method});
    }
}
