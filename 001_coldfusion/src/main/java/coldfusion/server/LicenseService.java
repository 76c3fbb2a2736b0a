package coldfusion.server;

/**
 * The licence service: what the server's licence allows.
 */
public interface LicenseService
{
    /** The kind of server the licence covers: 1 for a standalone server. */
    int getServerType();
}
