package com.adobe.coldfusion.connector.connectorinstaller;

public class CIConstants
{
    /**
     * The value of a setting that is not known or not chosen yet.
     */
    public static final String UNKNOWN_VALUE = "Unknown";
}
