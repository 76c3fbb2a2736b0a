package com.adobe.coldfusion.connector.connectorinstaller;

import coldfusion.util.RB;

/**
 * Stand-in for the web sites of IIS, the Windows web server, whose metabase is not here: it finds
 * no metabase key, and a site keeps the name that the user gave.
 */
class IISWebSites
{
    static String getSiteMetabaseKey(String site) throws ConnectorInstallerException
    {
        throw new ConnectorInstallerException(RB.getString(IISWebSites.class, "ConnectorInstaller.IISWebSiteNotFound", site));
    }

    static String getSiteName(String site)
    {
        return site;
    }
}
