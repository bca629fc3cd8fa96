package com.ibm.rmi.util;

import com.ibm.rmi.iiop.IIOPOutputStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

/**
 * Marshalling of system exceptions: repository id "IDL:omg.org/CORBA/NAME:1.0", ulong minor code,
 * ulong completion status.
 */
public final class Utility
{
    private static final String PREFIX = "IDL:omg.org/CORBA/";
    private static final String SUFFIX = ":1.0";

    private Utility()
    {
    }

    /** Writes ex as the nearest standard exception of package org.omg.CORBA it extends. */
    public static void writeSystemException(SystemException ex, IIOPOutputStream os)
    {
        Class<?> c = ex.getClass();
        // The loop walks up until the class sits directly in org.omg.CORBA, so a subclass from
        // another package is written under its standard ancestor's name. It stops at
        // SystemException at the latest, which is in that package.
        while (!c.getName().equals("org.omg.CORBA." + c.getSimpleName())) {
            c = c.getSuperclass();
        }
        os.write_string(PREFIX + c.getSimpleName() + SUFFIX);
        os.write_ulong(ex.minor);
        os.write_ulong(ex.completed.value());
    }

    /** Reads a system exception; an unknown repository id gives UNKNOWN. */
    public static SystemException readSystemException(org.omg.CORBA.portable.InputStream in)
    {
        String id = in.read_string();
        int minor = in.read_ulong();
        int completion = in.read_ulong();
        // An out-of-range completion value becomes COMPLETED_MAYBE instead of making from_int
        // fail.
        CompletionStatus status = completion >= 0 && completion <= 2
            ? CompletionStatus.from_int(completion) : CompletionStatus.COMPLETED_MAYBE;
        if (id.startsWith(PREFIX) && id.endsWith(SUFFIX)) {
            String name = id.substring(PREFIX.length(), id.length() - SUFFIX.length());
            // Only letters and underscores are allowed, so no dots or nested names reach
            // Class.forName.
            if (name.matches("[A-Za-z_]+")) {
                try {
                    Class<?> c = Class.forName("org.omg.CORBA." + name);
                    // A class that exists but is not a system exception falls through to UNKNOWN.
                    // So does one without an (int, CompletionStatus) constructor, through the
                    // catch.
                    if (SystemException.class.isAssignableFrom(c)) {
                        return (SystemException) c.getConstructor(int.class, CompletionStatus.class)
                            .newInstance(minor, status);
                    }
                } catch (ReflectiveOperationException e) {
                    // not a standard exception: UNKNOWN below
                }
            }
        }
        // UNKNOWN keeps the received repository id as its message.
        return new UNKNOWN(id, minor, status);
    }
}
