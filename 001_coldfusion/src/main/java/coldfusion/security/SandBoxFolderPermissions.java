package coldfusion.security;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The folders that a user's sandbox opens, each with the actions it allows there.
 */
public class SandBoxFolderPermissions extends Hashtable
{
    private static final long serialVersionUID = 1L;

    /**
     * Adds the file permissions of the sandbox.
     */
    public void add(List sandboxes)
    {
        List files = SandBoxHelper.findSecuritySettings(sandboxes, "java.io.FilePermission");
        for (Iterator i = files.iterator(); i.hasNext();) {
            Map permission = (Map) i.next();
            put(permission.get("TARGET"), permission.get("ACTION"));
        }
    }
}
