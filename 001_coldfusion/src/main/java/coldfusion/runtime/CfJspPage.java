package coldfusion.runtime;

import javax.servlet.jsp.tagext.Tag;

/**
 * Stand-in: the base of compiled CFML pages. The CFML compiler and page engine are not part of
 * this project, so no page extends it here; it carries the members the security service reads.
 */
public abstract class CfJspPage
{
    /** The tag that included this page, if any. */
    public Tag parent;

    /** The page's file path. */
    public abstract String getPagePath();
}
