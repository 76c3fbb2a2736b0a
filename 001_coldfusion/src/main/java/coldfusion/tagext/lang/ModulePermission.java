package coldfusion.tagext.lang;

import java.security.BasicPermission;

/**
 * The permission to call a custom tag module, by name.
 */
public class ModulePermission extends BasicPermission
{
    private static final long serialVersionUID = 1L;

    public ModulePermission(String name)
    {
        super(name);
    }
}
