package coldfusion.runtime;

/**
 * The sweep that removes expired logins from the security scope tracker.
 */
public class SecurityCleanUpAgent implements Runnable
{
    public void run()
    {
        SecurityScopeTracker.getInstance().cleanUp();
    }
}
