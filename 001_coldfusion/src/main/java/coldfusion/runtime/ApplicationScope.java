package coldfusion.runtime;

/**
 * The application scope, shared by all requests of one application.
 */
public class ApplicationScope extends Scope
{
    private static final long serialVersionUID = 1L;

    private boolean storeloginCredentialInSession;

    /**
     * True when the application keeps its users' logins in the session rather than a cookie.
     */
    public boolean getStoreloginCredentialInSession()
    {
        return storeloginCredentialInSession;
    }

    public void setStoreloginCredentialInSession(boolean inSession)
    {
        this.storeloginCredentialInSession = inSession;
    }
}
