package coldfusion.filter;

import coldfusion.runtime.AppHelper;
import coldfusion.runtime.SecurityTable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * What the server knows of the request that the current thread serves: the request, its page
 * context, its application and the user logged in to it.
 */
public class FusionContext
{
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    /** The context of the page being run, once a page runs. */
    public PageContext pageContext;

    private final HttpServletRequest request;
    private String applicationName;
    private String applicationToken;
    private String secureUsername;
    private String securePassword;
    private SecurityTable secureTable;
    private AppHelper appHelper;

    public FusionContext(HttpServletRequest request)
    {
        this.request = request;
    }

    /**
     * The context of the request that this thread serves, or null outside a request.
     */
    public static FusionContext getCurrent()
    {
        return current.get();
    }

    /**
     * Binds the context to this thread; null unbinds it.
     */
    public static void setCurrent(FusionContext context)
    {
        if (context == null) {
            current.remove();
        } else {
            current.set(context);
        }
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    /**
     * The token that scopes the application's logins; without one, the application name.
     */
    public String getApplicationToken()
    {
        return applicationToken != null ? applicationToken : applicationName;
    }

    public void setApplicationToken(String applicationToken)
    {
        this.applicationToken = applicationToken;
    }

    public String getSecureUsername()
    {
        return secureUsername;
    }

    public String getSecurePassword()
    {
        return securePassword;
    }

    public SecurityTable getSecureTable()
    {
        return secureTable;
    }

    public void setSecureTable(SecurityTable secureTable)
    {
        this.secureTable = secureTable;
    }

    public AppHelper getAppHelper()
    {
        return appHelper;
    }
}
