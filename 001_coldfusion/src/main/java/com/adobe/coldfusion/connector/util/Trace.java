package com.adobe.coldfusion.connector.util;

import coldfusion.log.Logger;

/**
 * The connector installer's trace, on when the system property ci.trace is true.
 */
public class Trace
{
    public static boolean ci = Boolean.getBoolean("ci.trace");

    private static final Logger log = new Logger("coldfusion.connector");

    public static void trace(String message)
    {
        log.info(message);
    }
}
