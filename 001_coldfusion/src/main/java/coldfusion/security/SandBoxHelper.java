/*
 * Filters a list of sandbox permissions down to those of one class; SandBoxFolderPermissions uses
 * it to pick out the file permissions.
 */
package coldfusion.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SandBoxHelper
{
    /**
     * The permissions of the sandbox whose CLASS is the named permission class.
     */
    static List findSecuritySettings(List sandboxes, String permissionClass)
    {
        List found = new ArrayList();
        for (Iterator i = sandboxes.iterator(); i.hasNext();) {
            Object permission = i.next();
            // Entries that are not maps, or that have no matching CLASS, are skipped rather than
            // failing, and the input order is kept.
            if (permission instanceof Map && permissionClass.equals(((Map) permission).get("CLASS"))) {
                found.add(permission);
            }
        }
        return found;
    }
}
