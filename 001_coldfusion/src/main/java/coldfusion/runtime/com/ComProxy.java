package coldfusion.runtime.com;

/**
 * Stand-in: a proxy to a COM object. There is no COM on this platform, so creating one always
 * fails, as it does on a server without COM.
 */
public class ComProxy
{
    public ComProxy(String progId, String context, String server, String user, String password,
                    String domain, String action, String typeLibrary)
    {
        throw new UnsupportedOperationException("COM is not available on this platform: " + progId);
    }
}
