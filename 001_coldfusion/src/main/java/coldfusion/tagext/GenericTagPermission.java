package coldfusion.tagext;

import java.security.BasicPermission;

/**
 * The permission to use a CFML tag, by name.
 */
public class GenericTagPermission extends BasicPermission
{
    private static final long serialVersionUID = 1L;

    public GenericTagPermission(String name)
    {
        super(name);
    }
}
