/*
 * Acts as a java.security.Policy that gives CFML templates permissions by directory and passes
 * everything else to the wrapped default policy. getPermissions recognizes templates by a .cfm,
 * .cfc or .cfml code source URL and asks getPermissionCollection for the grant whose path covers
 * that URL. setNewPermissions swaps in new grants and clears every cache registered through
 * setClassCache, so old results are not reused.
 */
package coldfusion.security;

import coldfusion.license.LicenseManager;
import coldfusion.util.AbstractCache;
import coldfusion.util.Utils;

import java.io.File;
import java.net.URL;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public class BasicPolicy extends Policy {

    private static final String ALL_TEMPLATES = "/*";

    /**
     * Holds a single AllPermission, added in the static block, and is returned when no grant path
     * matches.
     */
    private static final Permissions ALL_PERMISSIONS = new Permissions();

    private Policy defaultPolicy;

    /**
     * Sorted by path; paths keeps the keys in that order for the reverse scan.
     */
    private TreeMap grants;

    private Object[] paths;

    public BasicPolicy(Policy defaultPolicy, Map grants) {
        this.defaultPolicy = defaultPolicy;
        setNewPermissions(grants);
    }

    static {
        ALL_PERMISSIONS.add(new AllPermission());
    }

    /**
     * Instance initializers run before the constructor body, so this list exists when the
     * constructor calls setNewPermissions.
     */
    private ArrayList caches = new ArrayList();

    public synchronized void setNewPermissions(Map grants) {
        this.grants = new TreeMap(grants);
        paths = this.grants.keySet().toArray();
        int size = caches.size();
        for (int i = 0; i < size; i++) {
            ((AbstractCache) caches.get(i)).clear();
        }
    }

    public synchronized void setClassCache(AbstractCache cache) {
        if (!caches.contains(cache)) {
            caches.add(cache);
        }
    }


    public PermissionCollection getPermissions(CodeSource cs) {
        URL u = cs.getLocation();
        String url = (u != null) ? u.toString() : null;

        if (url == null || url.length() == 0)
            return defaultPolicy.getPermissions(cs);

        if (url.endsWith(".cfm") || url.endsWith(".cfc") || url.endsWith(".cfml")) {
            // template reached
            PermissionCollection ps = getPermissionCollection(url);
            // The grant's permissions are copied into a fresh Permissions object rather than
            // returned directly.
            Permissions pm = new Permissions();
            Enumeration permEnum = ps.elements();
            while (permEnum.hasMoreElements()) {
                Permission prm = (Permission) permEnum.nextElement();
                pm.add(prm);
            }
            if (ps == null) {
                return defaultPolicy.getPermissions(cs);
            }
            return pm;
        }

        // not a template
        return defaultPolicy.getPermissions(cs);
    }

    private PermissionCollection getPermissionCollection(String url) {
        // Scanning the sorted keys from last to first tries longer paths before their prefixes,
        // e.g. /web/app before /web, so the deepest matching directory wins; a path that throws is
        // skipped.
        for (int i = paths.length; i > 0; i--) {
            String path = (String) paths[i - 1];
            URL realpath = null;
            try {
                if (LicenseManager.checkSandboxSecurity()) {
                    if (!ALL_TEMPLATES.equals(path)) {
                        final File cpath = Utils.getCanonicalFile(path);
                        // doPrivileged lets the URL conversion run with this policy's own
                        // permissions rather than the caller's.
                        realpath = (URL) AccessController.doPrivileged(
                                new PrivilegedExceptionAction() {
                                    public Object run() throws Exception {
                                        return cpath.toURL();
                                    }
                                }
                        );
                        if (fixDriveLetter(url).startsWith(fixDriveLetter(realpath.toString())))
                            return (PermissionCollection) grants.get(path);
                    }
                } else {
                    if (ALL_TEMPLATES.equals(path))
                        return (PermissionCollection) grants.get(ALL_TEMPLATES);
                    if (path.endsWith("WEB-INF") || path.endsWith("CFIDE") || path.endsWith("CFIDE" + File.separator) ||
                            path.endsWith("WEB-INF" + File.separator)) {
                        final File cpath = Utils.getCanonicalFile(path);
                        realpath = (URL) AccessController.doPrivileged(
                                new PrivilegedExceptionAction() {
                                    public Object run() throws Exception {
                                        return cpath.toURL();
                                    }
                                }
                        );
                        if (fixDriveLetter(url).startsWith(fixDriveLetter(realpath.toString())))
                            return (PermissionCollection) grants.get(path);
                    }
                }
            } catch (Exception ex) {
            }
        }
        return ALL_PERMISSIONS;
    }

    /**
     * Only the default policy is reloaded; grants change only through setNewPermissions.
     */
    public void refresh() {
        defaultPolicy.refresh();
    }

    private String fixDriveLetter(String path) {
        // 6 is the index of the drive letter in a Windows file URL
        char ch = path.charAt(6);
        ch = Character.toLowerCase(ch);
        StringBuffer b = new StringBuffer(path);
        b.setCharAt(6, ch);
        return b.toString();
    }
}
