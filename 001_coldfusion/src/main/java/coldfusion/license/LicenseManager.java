package coldfusion.license;

import coldfusion.server.LicenseService;

/**
 * Stand-in for the licence service: there is no licence here, and none can be given. Every
 * licence check refuses; no key, setting or start passes it.
 */
public class LicenseManager implements LicenseService
{
    /** The server runs standalone, with its own start. */
    private static final int STANDALONE = 1;

    /**
     * Whether the licence allows sandbox security on any folder: never.
     */
    public static boolean checkSandboxSecurity()
    {
        return false;
    }

    public int getServerType()
    {
        return STANDALONE;
    }
}
