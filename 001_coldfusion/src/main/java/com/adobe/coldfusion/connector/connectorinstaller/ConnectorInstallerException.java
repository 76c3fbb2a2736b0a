package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * A setting of the connector installer that can't be used, with the message to show the user.
 */
public class ConnectorInstallerException extends Exception
{
    public ConnectorInstallerException(String message)
    {
        super(message);
    }
}
