package coldfusion.runtime;

/**
 * The settings of the application that a request runs in.
 */
public class AppHelper
{
    private final Integer sessionTimeout;

    /**
     * @param sessionTimeout the application's session time-out in seconds
     */
    public AppHelper(Integer sessionTimeout)
    {
        this.sessionTimeout = sessionTimeout;
    }

    public Integer getSessionTimeout()
    {
        return sessionTimeout;
    }
}
