package coldfusion.runtime;

/**
 * Stand-in: the page that runs a CFML component invoked from outside a page. The CFML page
 * engine is not part of this project, so nothing creates one here.
 */
public abstract class CFDummyComponent extends CfJspPage
{
}
