package coldfusion.runtime;

import javax.servlet.jsp.PageContext;

/**
 * Stand-in: the page context of a compiled CFML page. The CFML page engine is not part of this
 * project (pages run as JSP pages), so nothing creates one here; the type lets the security
 * service tell a CFML page's context from any other.
 */
public abstract class NeoPageContext extends PageContext
{
}
