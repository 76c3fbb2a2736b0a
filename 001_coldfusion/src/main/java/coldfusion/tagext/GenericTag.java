package coldfusion.tagext;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The base of the server's tag handlers: a tag gets the context and the request of the request
 * it runs in along with its page context.
 */
public abstract class GenericTag extends TagSupport
{
    private static final long serialVersionUID = 1L;

    /** The context of the request the tag runs in. */
    protected FusionContext fContext;

    protected HttpServletRequest request;

    @Override
    public void setPageContext(PageContext pageContext)
    {
        super.setPageContext(pageContext);
        fContext = FusionContext.getCurrent();
        request = (HttpServletRequest) pageContext.getRequest();
    }

    protected void debug(String message)
    {
        CFLogs.SERVER_LOG.debug(message);
    }

    /**
     * Called after every use of a tag that catches what its body throws; the tag no longer needs
     * its request.
     */
    public void doFinally()
    {
        fContext = null;
        request = null;
    }
}
