package coldfusion.server.j2ee;

import javax.servlet.ServletContext;

/**
 * Tells the web application whether sandbox security is on, through the servlet context
 * attribute coldfusion.sandbox.enabled.
 */
public class SecurityHelper
{
    public static final String SANDBOX_ATTRIBUTE = "coldfusion.sandbox.enabled";

    private final ServletContext context;

    public SecurityHelper(ServletContext context)
    {
        this.context = context;
    }

    public void setSanboxSecuritySwitches(boolean enabled)
    {
        context.setAttribute(SANDBOX_ATTRIBUTE, Boolean.valueOf(enabled));
    }
}
