package coldfusion.runtime;

/**
 * A CFML scope: the named variables that a page sees under one name, such as session.
 */
public class Scope extends Struct
{
    private static final long serialVersionUID = 1L;
}
