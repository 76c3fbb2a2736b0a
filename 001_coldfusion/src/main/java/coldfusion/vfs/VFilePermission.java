package coldfusion.vfs;

import java.security.BasicPermission;

/**
 * The permission to use a file of a virtual file system, by path, with the named actions.
 */
public class VFilePermission extends BasicPermission
{
    private static final long serialVersionUID = 1L;

    public VFilePermission(String path, String actions)
    {
        super(path, actions);
    }
}
