/*
 * Holds one administrator-defined user built from a map of settings, and converts between the
 * user's sandboxes and the simpler lists the security console shows. The constructor copies scalar
 * fields and list settings into Vectors and, on request, derives enabledds and filepermissions
 * from the sandboxes. When sandbox security is on, getAuthorizedFolders and
 * getAuthorizedDatasources filter what the user may reach. constructSandbox goes the other way and
 * rebuilds sandbox entries from the console lists. Permission entries are Structs keyed by CLASS,
 * TARGET and ACTION.
 */
package coldfusion.security;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.vfs.VFSFileFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AuthorizedUser {
    public String username;
    public String password;
    public boolean allowclientcertauth;
    public String description;
    public String salt;

    // Ideally the display should use the sandboxes
    // But these vectors are filled in for display in the console
    public Vector<String> enabledds = new Vector<String>();
    /**
     * Each entry holds FILENAME and ACTION, the same keys constructSandbox reads back.
     */
    public Vector<Struct> filepermissions = new Vector<Struct>();
    /**
     * Replaced by a copy of the map's sandboxes list when one is given; stays empty otherwise.
     */
    public Vector sandboxes = new Vector();
    /**
     * Left null unless the map supplies roles; exposedServices follows the same rule.
     */
    public Vector roles;
    public Vector exposedServices;

    private static final String WILDCARD = "<<ALL FILES>>";
    private static final String FILE_PERMISSION_KLASS = "java.io.FilePermission";
    private static final String DATA_SOURCE_PERMISSION_KLASS = "coldfusion.sql.DataSourcePermission";
    private static final String WILDCARD_STAR = "*";
    private static final String ACTION = "ACTION";
    private static final String TARGET = "TARGET";
    private static final String KLASS = "CLASS";
    private static final String FILENAME = "FILENAME";

    /**
     * Constructor for user definition from a map
     */
    public AuthorizedUser(Map user, boolean detailSandboxes) {
        // username and password must be present; a missing key fails with a NullPointerException
        // from toString.
        username = user.get("username").toString();
        password = user.get("password").toString();
        if (user.containsKey("description")) {
            description = user.get("description").toString();
        }

        if (user.containsKey("salt") && user.get("salt") != null) {
            salt = user.get("salt").toString();
        }

        if (user.get("sandboxes") != null) {
            List sands = (List) user.get("sandboxes");
            sandboxes = new Vector(sands);
            // Console details need the datasource service, so they are filled only when
            // detailSandboxes is true and sandboxes exist.
            if (detailSandboxes)
                getDetailsFromSandbox();
        }

        if (user.get("roles") != null) {
            List rls = (List) user.get("roles");
            roles = new Vector(rls);
        }

        if (user.get("exposedServices") != null) {
            List sers = (List) user.get("exposedServices");
            exposedServices = new Vector(sers);
        }

        if (user.containsKey("allowclientcertauth")) {
            allowclientcertauth = Cast._boolean(user.get("allowclientcertauth"));
        }
    }

    public SandBoxFolderPermissions getAuthorizedFolders() {
        // Returns null, not an empty set, when sandbox security is off.
        if (!ServiceFactory.getSecurityService().isSandboxSecurityEnabled())
            return null;
        SandBoxFolderPermissions folders = new SandBoxFolderPermissions();
        if (null != sandboxes)
            folders.add(sandboxes);
        return folders;
    }


    public Map getAuthorizedDatasources() {
        Map allDbs = ServiceFactory.getDataSourceService().getDatasources();
        // Without sandbox security the user has access to all datasources
        if (!ServiceFactory.getSecurityService().isSandboxSecurityEnabled())
            return allDbs;

        HashMap allowedDbs = new HashMap();
        if (null != sandboxes) {
            String tmpTarget;

            // Produces a name-to-datasource map: a * target anywhere grants the whole registry at
            // once, and targets naming no registered datasource are dropped, e.g. targets a and x
            // with datasources a and b give just a.
            List securityDbs = SandBoxHelper.findSecuritySettings(sandboxes, DATA_SOURCE_PERMISSION_KLASS);
            for (int j = 0; j < securityDbs.size(); j++) {
                tmpTarget = (String) ((Map) securityDbs.get(j)).get(TARGET);
                if (null != tmpTarget) {
                    if (tmpTarget.equals(WILDCARD_STAR)) // Setup the all flag
                    {
                        return allDbs; // return the whole set
                    } else if (allDbs.containsKey(tmpTarget)) {
                        allowedDbs.put(tmpTarget, allDbs.get(tmpTarget));
                    }
                }
            }
        }
        return allowedDbs;
    }

    /**
     * Fills the datasource and file permission vectors displayed in the
     * security console from the sandboxes
     */
    private void getDetailsFromSandbox() {
        Map allDbs = ServiceFactory.getDataSourceService().getDatasources();
        String tmpTarget;

        List securityDbs = SandBoxHelper.findSecuritySettings(sandboxes, DATA_SOURCE_PERMISSION_KLASS);
        for (int j = 0; j < securityDbs.size(); j++) {
            tmpTarget = (String) ((Map) securityDbs.get(j)).get(TARGET);
            if (null != tmpTarget) {
                // Unlike getAuthorizedDatasources, entries added before * are kept and scanning
                // stops at *: targets a, *, b give a and *.
                if (tmpTarget.equals(WILDCARD_STAR)) // Setup the all flag
                {
                    enabledds.add(WILDCARD_STAR);
                    break;
                } else if (allDbs.containsKey(tmpTarget)) {
                    enabledds.add(tmpTarget);
                }
            }
        }

        List folders = SandBoxHelper.findSecuritySettings(sandboxes, FILE_PERMISSION_KLASS);
        Map folder;

        for (int i = 0; i < folders.size(); i++) {
            folder = (Map) folders.get(i);
            // Angle brackets are escaped for HTML display, so <<ALL FILES>> is stored as
            // &lt;&lt;ALL FILES&gt;&gt;.
            String target = folder.get(TARGET).toString();

            if (target != null && target.length() > 0) {
                Struct file = new Struct();
                target = target.replace("<", "&lt;");
                target = target.replace(">", "&gt;");
                file.put(FILENAME, target);
                file.put(ACTION, folder.get(ACTION).toString());
                filepermissions.add(file);
            }
        }
    }


    /**
     * Construct a sandbox from the user details
     */

    protected static Vector constructSandbox(Vector<String> enabledDs, Vector<Struct> filePermissions) {
        // A * in enabledDs yields one wildcard datasource entry and the other names are ignored;
        // otherwise each name found in the registry gets its own entry with an empty action.
        Map allDbs = ServiceFactory.getDataSourceService().getDatasources();
        Vector grantedSandbox = new Vector();

        if ((null != enabledDs) && (enabledDs.size() > 0)) {
            if (enabledDs.contains(WILDCARD_STAR)) {
                // Setup the all flag
                Struct dsPermission = new Struct();
                dsPermission.put(KLASS, DATA_SOURCE_PERMISSION_KLASS);
                dsPermission.put(TARGET, WILDCARD_STAR);
                dsPermission.put(ACTION, "");
                grantedSandbox.add(dsPermission);
            } else {
                Struct dsPermission;

                for (String dsn : enabledDs) {
                    if (allDbs.containsKey(dsn)) {
                        dsPermission = new Struct();
                        dsPermission.put(KLASS, DATA_SOURCE_PERMISSION_KLASS);
                        dsPermission.put(TARGET, dsn);
                        dsPermission.put(ACTION, "");
                        grantedSandbox.add(dsPermission);
                    }
                }
            }
        }

        // File entries are skipped when null, when FILENAME is empty, or when
        // VFSFileFactory.checkIfVFile reports a virtual file; each kept one becomes a
        // FilePermission entry with its stored actions.
        if ((null != filePermissions) && (filePermissions.size() > 0)) {
            String fname;
            for (Struct fileObj : filePermissions) {
                if (null != fileObj) {
                    fname = (String) fileObj.get(FILENAME);
                    if (fname.length() > 0) {
                        String actions = (String) fileObj.get(ACTION);
                        boolean isVFile = VFSFileFactory.checkIfVFile(fname);
                        if (!isVFile) {
                            Struct filePermission = new Struct();
                            filePermission.put(KLASS, FILE_PERMISSION_KLASS);
                            filePermission.put(TARGET, fname);
                            filePermission.put(ACTION, actions);
                            grantedSandbox.add(filePermission);
                        }
                    }
                }
            }
        }
        return grantedSandbox;
    }

}
