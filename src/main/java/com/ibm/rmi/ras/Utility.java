package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the ORB, from its resource bundle com/ibm/rmi/ras/Messages.properties.
 */
public final class Utility
{
    private static final String BUNDLE = "com.ibm.rmi.ras.Messages";

    private Utility()
    {
    }

    /** The message for key, or the key itself when the bundle has none. */
    public static String getMessage(String key)
    {
        try {
            // A missing bundle and a missing key both raise MissingResourceException, so either
            // way the key comes back.
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
