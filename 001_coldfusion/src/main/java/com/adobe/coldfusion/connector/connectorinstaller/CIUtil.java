package com.adobe.coldfusion.connector.connectorinstaller;

public class CIUtil
{
    /**
     * The path in double quotes.
     */
    public static String quotePath(String path)
    {
        return "\"" + path + "\"";
    }

    /**
     * The path without one pair of surrounding double quotes.
     */
    public static String unquotePath(String path)
    {
        if (path.length() > 1 && path.startsWith("\"") && path.endsWith("\"")) {
            return path.substring(1, path.length() - 1);
        }
        return path;
    }
}
