package coldfusion.runtime;

import java.security.BasicPermission;

/**
 * The permission to call a CFML function, by name.
 */
public class FunctionPermission extends BasicPermission
{
    private static final long serialVersionUID = 1L;

    public FunctionPermission(String name)
    {
        super(name);
    }
}
