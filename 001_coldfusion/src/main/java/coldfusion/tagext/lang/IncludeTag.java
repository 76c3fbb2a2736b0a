package coldfusion.tagext.lang;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Stand-in: the tag that includes another CFML page. The CFML page engine is not part of this
 * project, so nothing uses it here; it carries the member the security service reads.
 */
public abstract class IncludeTag extends TagSupport
{
    /** The canonical file path of the included page. */
    public abstract String getCanonicalLocation();
}
