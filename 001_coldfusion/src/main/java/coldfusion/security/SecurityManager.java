/*
 * Runs the server's security service: it keeps the root administrator and authorized-user
 * passwords as salted hashes and the RDS password encrypted with a seed, builds java.security
 * Permissions for each sandbox rule, checks administrators on each protected call, and issues,
 * checks and rotates Base64 login tokens held in an Ehcache cache. load() must run first: it
 * registers with PasswordUtils as observer, then reads the settings file through setSettings, the
 * password file, the roles, the exposed services and the auth cache. Setters call
 * authenticateAdmin, change config and usually call store(), which rebuilds the permissions and
 * writes the settings file. filesModified reloads whichever watched file changed on disk, and
 * update re-encrypts the RDS password when PasswordUtils publishes a new seed.
 */
package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.rds.Encryptor;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFDummyComponent;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.FunctionPermission;
import coldfusion.runtime.LockManager;
import coldfusion.runtime.MD5;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.SessionScope;
import coldfusion.server.ConfigMap;
import coldfusion.server.RuntimeService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.SystemInfo;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.servicelayer.ExposedServiceManager;
import coldfusion.sql.DataSourcePermission;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.tagext.lang.ModulePermission;
import coldfusion.util.FastHashtable;
import coldfusion.util.FileLock;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.UUIDUtils;
import coldfusion.vfs.VFilePermission;
import coldfusion.wddx.Base64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.SerializablePermission;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.PropertyPermission;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.LoggingPermission;

import javax.management.MBeanPermission;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.ServletContext;
import javax.servlet.jsp.tagext.Tag;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.NotificationScope;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * Provides security services to the server: admin and RDS passwords,
 * authorized users, sandbox permissions and authentication tokens.
 * Setters authenticate the caller as administrator on each call.
 */
public final class SecurityManager extends ServiceBase implements SecurityService, Observer
{
    private static final String HEX = "HEX";
    /**
     * Suffix that marks an NTLM token; decodeBase64 returns strings ending with it unchanged, and
     * verifyAuth, parseAuthInfo and processLogoutAuth skip every cache check for them.
     */
    private static final String DIGEST_NTLM = ":DIGEST-NTLM";
    /**
     * Key of the per-user salt inside each user map in AuthorizedUsers; getAuthorizedUsers strips
     * it from the maps it returns, and getAuthorizedUser drops it unless needSalt is true.
     */
    private static final String SALT = "salt";

    /**
     * Configuration key used for storing the root admin salt.
     */
    private static final String ADMIN_USERID_ROOT_SALT     = "admin.userid.root.salt";

    /**
     * Server root directory; loadAuthCache reads lib/auth-ehcache.xml under it, PasswordUtils is
     * bound to it in load, and map2Permissions grants reads on its lib, stubs, tmpCache and
     * ormindex folders.
     */
    private String rootDir;

    /**
     * Carriage return that joins the fields of a non-NTLM token: username, app name, creation time
     * in ms and nonce, in that order; the parsers split on it with a limit so a field can't be
     * split further.
     */
    public static final String tokenSeparator = "\r";
    private static Logger logger = CFLogs.SERVER_LOG;
    private ServletContext servletContext;
    /**
     * verifyAuth rotates a token older than this, and parseAuthInfo refuses one older than this;
     * the age is now minus the creation time stored in the token.
     */
    private static final int AUTH_TIMETOREFRESH = 1200000; //20 mins in ms
    /**
     * Lifetime in seconds of an old-token to new-token mapping once loadAuthCache creates the
     * mapping cache; it also sets how often the scheduler sweeps expired mappings.
     */
    private static final int AUTH_TOKEN_MAPPING_TIMETOLIVE = 60; //60 secs
    private static final String AUTH_CACHE_NAME = "authcache";
    private static final String AUTH_TOKEN_MAPPING_CACHE_NAME = "authtokenmappingcache";
    /**
     * JVM system property; when it is true loadAuthCache creates no mapping cache, so
     * rotateAuthToken drops the old token's security table at once instead of letting the mapping
     * expire.
     */
    private static final String DISABLE_TOKEN_MAPPING_CACHE_PROPERTY = "coldfusion.security.disabletokenmappingcache";
    private static final String SEP = ":";
    /**
     * Five to twenty ASCII letters, digits or underscores, checked by setAuthorizedUser for names
     * that are not certificate DNs; for example "admin_2" passes while "ab" and "john.doe" fail.
     */
    private static final String USERNAME_REGEX = "^[\\p{Alnum}_]{5,20}$";
    /**
     * Per-thread flag set by setAuthenticated; authenticateAdmin reads it only when no password
     * was found in any source, and removeAuthenticated clears it for the current thread.
     */
    private ThreadLocal<Boolean> authenticated = new ThreadLocal<Boolean>();
    /**
     * Named locks keyed by "user:app" guard each auth cache entry; this class passes true for
     * reads and false for writes and removals.
     */
    private static final LockManager lockManager = LockManager.get();
        
    /**
     * Keeps the three files and registers each with setWatchFile; filesModified later tells them
     * apart by file name, so the three names must differ.
     */
    public
    SecurityManager (File file, File password_file, File customRolesFile, String rootDir, SecurityHelper helper, ServletContext servletContext)
    {
        this.file               = file;
        this.password_file      = password_file;
        this.customRolesFile    = customRolesFile;
        this.rootDir            = rootDir;
        this.helper             = helper;
        this.servletContext     = servletContext;
        setWatchFile(file);
        setWatchFile(password_file);
        setWatchFile(customRolesFile);
    }


    /**
     * Returns the live sandbox ConfigMap, with no admin check; changes made through it reach the
     * policy only at the next store() or loadSandboxes.
     */
    public final Map
    getContexts ()
    {
        return contexts;
    }


    public final BasicPolicy
    getBasicPolicy ()
    {
        return basic_policy;
    }

    /**
     * Reads the JVM state on each call, so it can differ from the jvmSecurityEnabled field, which
     * load sets once.
     */
    public final boolean
    isJvmSecurityEnabled ()
    {
        return System.getSecurityManager() != null;
    }

    /**
     * Only sets the field and the config entry; nothing is written to disk or pushed into the
     * policy until store() runs.
     */
    public final void
    setSandboxSecurityEnabled (boolean b)
    {
        authenticateAdmin();
        this._sbsEnabled = b;
        config.put("sbs.security.enabled", b ? Boolean.TRUE : Boolean.FALSE);
    }



    public final boolean
    isSandboxSecurityEnabled ()
    {
        return _sbsEnabled;
    }

    /**
     * @param perm The permission to check. If null, check is passed.
     */
    public final void
    checkPermission (Permission perm)
    {
        // Does nothing when sandbox security is off, perm is null or no JVM SecurityManager is
        // installed; otherwise AccessController throws AccessControlException when the calling
        // code lacks perm.
        if (this._sbsEnabled && perm != null && this.isJvmSecurityEnabled()) {
            AccessController.checkPermission(perm);
        }
    }


    public final boolean
    isAdminSecurityEnabled ()
    {
        return adminSecurityEnabled;
    }




    public final boolean
    isRdsSecurityEnabled ()
    {
        return rdsSecurityEnabled;
    }

    public boolean isRdsEnabled () {
        return this.rdsEnabled;
    }

    public final boolean
    isAdminUserIdRequired ()
    {
        return this.adminUserIdRequired;
    }

    public final boolean isAdminClientCertAuthEnabled() {
        return clientCertAuthEnabled;
    }

    public final String
    getRootAdminUserId ()
    {
        return this.rootAdminUserId;
    }

    public final void
    setAdminUserIdRequired (boolean b)
    {
        authenticateAdmin();
        this.adminUserIdRequired = b;
        this.config.put("admin.userid.required", b ? Boolean.TRUE : Boolean.FALSE);
    }

    public final List
    getAllAdminRoles ()
    {
        // The admin check runs before the roles store is read, so an unauthenticated caller gets
        // UnauthenticatedCredentialsException rather than the list.
        authenticateAdmin();
        List rolesList = this.rolesStore.getAllRoles();
        // Do not return the default admin role.
        rolesList.remove("coldfusion.admindefault");

        return rolesList;
    }

    public final Map getAllExposedServices() {
        authenticateAdmin();
        return this.exposedServiceMgr.getServices();
    }

    /**
     * Looks the name up in three steps: the built-in "rolenames" bundle through RB, then the
     * customrolenames ResourceBundle, then the role id itself; for example "coldfusion.rds" with
     * neither bundle loaded comes back as "coldfusion.rds". The locale string is used as a
     * language code.
     */
    public final String getL10NRoleName(String role, String locale) {
        String roleName = null;
        Locale lc = new Locale(locale);

        // Check if internationalized name is available for built-in role
        try {
            roleName = RB.getMessage(this, "rolenames", lc, role, null);
        } catch (MissingResourceException mre) {
            //do nothing. roleName will be set to null
        }

        if (roleName == null) {
            // Check if internationalized name is available for custom
            // custom role
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(RB_CUSTOM_ROLES, lc);
                if (bundle != null) {
                    roleName = bundle.getString(role);
                }
            } catch (MissingResourceException mre) {
                //do nothing. roleName will be set to null for now
            }
        }

        if (roleName == null) {
            // default the name to role itself
            // This will be the case when built-in or custom roles file could not
            // be loaded.
            roleName = role;
        }
        return roleName;
    }

    public final void
    setUseSingleRdsPassword (boolean b)
    {
        // Stored as a Boolean, matching the Boolean cast that setSettings applies when it reads
        // this key back.
        authenticateAdmin();
        this.useSingleRdsPassword = b;
        this.config.put("rds.security.usesinglerdspassword", b ? Boolean.TRUE : Boolean.FALSE);
    }


    public final boolean
    getUseSingleRdsPassword ()
    {
        return this.useSingleRdsPassword;
    }



    public final void
    setAdminSecurityEnabled (boolean b)
    {
        authenticateAdmin();
        adminSecurityEnabled = b;
        config.put("admin.security.enabled", b ? Boolean.TRUE : Boolean.FALSE);
    }





    public final void
    setRdsSecurityEnabled (boolean b)
    {
        authenticateAdmin();
        this.rdsSecurityEnabled = b;
        // Stored as the string "true" or "false", not as a Boolean, because setSettings reads this
        // key with a String cast; a Boolean here would make the next setSettings fail with a
        // ClassCastException wrapped in ServiceException.
        config.put("rds.security.enabled", String.valueOf(b));
    }

    public final void
    setRdsEnabled (boolean b)
    {
        authenticateAdmin();
        this.rdsEnabled = b;
        // Also a string, for the same String cast in setSettings.
        config.put("rds.enabled", String.valueOf(b));
    }

    /**
     * Picks the locked write when the runtime service reports file locking on; if the runtime
     * service can't be reached the exception is swallowed and the file is written without a lock.
     */
    private void
    savePasswordFile ()
    {
        boolean isFileLock;

        try {
            RuntimeService runtime = ServiceFactory.getRuntimeService();
            isFileLock = runtime.isFileLockEnabled();
        } catch (Exception e) {
            isFileLock = false;
        }

        if (!isFileLock) {
            savePasswordFileWithoutLock();
        } else {
            savePasswordFileWithLock();
        }
    }

    private void
    savePasswordFileWithoutLock ()
    {
        // Rewrites the whole file from the fields: the encrypted flag, the root password hash and
        // the encrypted RDS password. Both fields must be non-null, since Properties rejects null
        // values.
        Properties p = new Properties();

        if (isEncrypted) {
            p.put("encrypted", "true");
        } else {
            p.put("encrypted", "false");
        }

        p.put("password"  , password  );
        p.put("rdspassword", this.rdspassword);

        FileOutputStream passwordOut = null;

        try {
            passwordOut = new FileOutputStream(password_file);
            p.store(passwordOut, null);
        } catch (Exception ex) {
            throw new ServiceRuntimeException(ex);
        } finally {

            if (passwordOut != null) {
                try {
                    passwordOut.close();
                    // Records the file time after our own write so filesModified, which reloads
                    // only when the file is newer than this, does not read back what was just
                    // written; if close fails the time is not updated.
                    passwordLastModified = password_file.lastModified();
                } catch (IOException e) {
                    // ignore
                }
            }

        }
    }

    private void
    savePasswordFileWithLock()
    {
        // The lock is named after the password file and placed in its directory, and release runs
        // in finally so a failed write doesn't leave it held.
        FileLock fileLock = new FileLock(password_file.getParent(),
                                                      password_file.getName());
        try {
            fileLock.obtain();

            savePasswordFileWithoutLock();

        } catch (Exception e) {
            throw new ServiceRuntimeException(e);
        } finally {
            fileLock.release();
        }
    }


    /**
     * Returns the live map of compiled pattern to replacement text that crossSiteProtectString
     * applies; entries are added by loadCrossSiteScriptPatterns and updateCrossSiteScriptPatterns.
     */
    public final HashMap getCompiledCrossSiteScriptPatterns(){
        return CompiledCrossSiteScriptPatterns;
    }


    public final void setSeed(String seedValue) throws Exception{
        authenticateAdmin();
        // load registered this object as an observer of PasswordUtils, and update() is the
        // callback through which a published seed reaches the seed field.
        PasswordUtils.getInstance().setSeed(seedValue);
        return;
     }


    public final void
    setAdminPassword (String p)
    {
        // The admin check comes first, so the caller's identity from UserUtils below is one that
        // authenticateAdmin accepted.
        authenticateAdmin();

        if ( isRootAdminUser() ){
            // Root branch: hashes the new password with the current salt and compares it to the
            // stored hash; an unchanged password returns early, keeping the salt and leaving the
            // file untouched.
            try {
                // Check if new password already exists.
                String storedPassword    = getAdminPassword (getRootAdminUserId());
                // Same two-stage form that loadPassword produces: the text is hashed with SHA-1,
                // and that result is hashed with SHA-256 and the root salt; for example the same
                // input and salt give back exactly the stored value.
                String hashedPassword    = SecurityUtils.hash(
                                                SecurityUtils.hash( p,"SHA-1",
                                                                    "",""),
                                                "SHA-256",
                                                "",this.rootSalt); //NoSonar:InsecureHash

                // Only overwrite password if it has indeed changed
                if ( !storedPassword.equals(hashedPassword)){
                    // A changed password gets a fresh salt, and the new salt goes into config
                    // under ADMIN_USERID_ROOT_SALT so setSettings can read it back at the next
                    // load.
                    this.rootSalt = SecurityUtils.generateRandomHashedSalt();
                    this.password = SecurityUtils.hash( SecurityUtils.hash( p,"SHA-1","",""),
                                                                            "SHA-256",
                                                                            "",
                                                                            this.rootSalt);

                    this.config.put ( ADMIN_USERID_ROOT_SALT , this.rootSalt);
                }
                else
                    return;

                savePasswordFile();
           } catch (IOException ex) {
                // Only the IOException from hashing is caught; a failed file write surfaces as
                // ServiceRuntimeException from savePasswordFile.
                logger.error ( "Unable to write password file", ex );
            }
        }
        else {
            // Non-root branch: the user is loaded with its salt, and the plain password is set on
            // it; setAuthorizedUser sees it differs from the stored hash and re-salts and
            // re-hashes it. An unknown user makes getAuthorizedUser throw AuthorizedUserNotFound.
            AuthorizedUser user = getAuthorizedUser ( UserUtils.getAuthUser(), true, false );
            user.password = p;
            setAuthorizedUser(user);
        }
    }


    private String
    getRootAdminPassword ()
    {
        return this.password;
    }

    // Get admin user's hashed password (used for explicit checks)
    private String
    getAdminPassword ( String userId )
    {
        // Returns the root hash when userId matches the root id ignoring case, the stored salted
        // hash for a known authorized user, and null for anyone else.
        String adminPassword = null;

        // Unknown users get "null"
        if ( userId.equalsIgnoreCase( this.rootAdminUserId ) ){
            adminPassword = getRootAdminPassword();
        }
        else if ( isAuthorizedUser ( userId )){
            AuthorizedUser user = getAuthorizedUser( userId, true, false );
            adminPassword = user.password;
        }

        return adminPassword;
    }

    public final void
    setRdsPassword (String p)
    {
        authenticateAdmin();
        // The RDS password is encrypted with the seed rather than hashed because checkRdsPassword
        // decrypts it to compare; a null or empty value is stored as given.
        this.rdspassword = encryptPassword(p);
        savePasswordFile();
    }


     public final boolean
     isRdsPasswordSet ()
     {
         // An empty stored value counts as no RDS password.
         return (this.rdspassword.length() > 0);
     }

    public final boolean
    checkAdminPassword (String p)
    {
        // Goes through the user-id path with the root id, so the rules of checkAdminUserIdPassword
        // apply even here.
        return checkAdminUserIdPassword( this.rootAdminUserId, p);
    }

    /**
     * Checks the root admin password; internal callers may pass the stored hash.
     */
    private final boolean
    checkAdminPassword (String p, boolean isInternal)
    {
        // With isInternal true the caller may pass the stored hash itself, which is what
        // authenticateAdmin gets back from a session's security table.
        return checkAdminUserIdPassword( this.rootAdminUserId, p, isInternal, false );
    }

    public final boolean
    checkAdminUserIdPassword (String userId, String p)
    {
        return checkAdminUserIdPassword( userId, p, false, false);
    }

    public final boolean
    checkAdminUserIdPassword (String userId, String p, boolean isHashed)
    {
        return checkAdminUserIdPassword( userId, p, false,isHashed);
    }

    private final boolean
    checkAdminUserIdPassword (String userId, String p, boolean isInternal, boolean isHashed)
    {
        // When user ids are not required only the root account can log in: null or empty becomes
        // the root id, the root id in any case is accepted, and any other id fails at once. When
        // they are required, every id goes on to the password check.
        if ( isAdminUserIdRequired() == false ){
            if ((userId == null) || userId.equals("")){
                userId = this.rootAdminUserId;
            }
            else if(userId.equalsIgnoreCase( this.rootAdminUserId ) ){
                // userId is already the rootAdminUserId
            }
            else{
                return false;
            }
        }

        return checkUserIdPassword(userId, p, isInternal, isHashed);
    }



    public final boolean
    checkRDSUserIdPassword (String userId, String password)
    {
        // Root or missing user id: the value is tried as the plain RDS password, then after
        // Encryptor.decrypt as an encrypted RDS password, and last as the root admin password. For
        // example a client that sends the admin password instead of the RDS one still gets in
        // through the third step.
        if ( userId == null || userId.equalsIgnoreCase( this.rootAdminUserId ) ){
            boolean isValid = checkRdsPassword(password);
            if(!isValid){
                // The password may have been sent encrypted
                try{
                String dp = Encryptor.decrypt(password);
                isValid = checkRdsPassword(dp);
                }catch(Exception e)
                 {
                     //do nothing
                 }
            }
            if( !isValid ){
                isValid = checkAdminPassword(password);
            }
            return isValid;
        }

        // Other users are checked against their own stored hashes; no RDS role check happens here.
        return checkUserIdPassword(userId, password);
    }

    private boolean checkUserIdPassword (String userId, String password)
    {
        return checkUserIdPassword (userId, password, false);
    }

    private boolean checkUserIdPassword (String userId, String password, boolean isInternal)
    {
        return checkUserIdPassword (userId, password, isInternal,false);
    }

    private boolean checkUserIdPassword (String userId, String password, boolean isInternal, boolean isHashed)
    {
        // We do not accept null userId or password
        if ((password == null) || (userId == null) ){
            // Null user id or password is refused before any lookup.
            return false;
        }
        else{
            String storedPassword= null;
            String salt = null;

            // Root id matches ignoring case and uses rootSalt; other users use their own salt, and
            // an unknown user returns false instead of throwing.
            if ( userId.equalsIgnoreCase( this.rootAdminUserId ) ){
                storedPassword = getRootAdminPassword();
                salt= this.rootSalt;
            }
            else {
                try {
                    AuthorizedUser user =  getAuthorizedUser ( userId, true, false );
                    storedPassword = user.password;
                    salt = user.salt;
                }
                catch (AuthorizedUserNotFound e) {
                    return false;
                }
            }

            if ( storedPassword == null ){
                return false;
            }
            // Used internally -- no hashing needed
            if (isInternal){
                // Internal callers pass the stored hash; on a mismatch the code falls through to
                // the hashed comparisons below.
                if (storedPassword.equals(password)){
                    return true;
                }
            }

            // Assume password is unhashed
            try {
                // Stored hashes are SHA-256 of the SHA-1 of the password with the salt, so this
                // one-step hash matches when the caller passes the SHA-1 form of the password
                // instead of the plain text.
                String hashedPwd =  SecurityUtils.hash(password, "SHA-256", "",salt); //NoSonar:InsecureHash
                if (storedPassword.equals(hashedPwd))
                    return true;

                // A hashed password must match the salted hash above
                if( isHashed )
                    return false;
                
                //Check if stored password is already a SHA-1 hash
                String hashedPassword =  SecurityUtils.hash( SecurityUtils.hash( password,"SHA-1","",""),
                                                                                 "SHA-256", "",
                                                                                 salt); //NoSonar:InsecureHash

                // Second attempt for a plain-text password: the full two-stage hash, the same form
                // setAuthorizedUser and setAdminPassword store.
                if ( !storedPassword.equals(hashedPassword) )
                    return false;
                else
                    return true;
            } catch (IOException ex) {
                return false;
            }
        }
    }



    public String checkAdminUserClientCertificate () {
        // Returns the certificate subject only when authenticateUsingClientCert accepts it for the
        // current request, else null.
        return authenticateUsingClientCert(FusionContext.getCurrent());
    }



    public final boolean
    isAdminUser ()
    {
        // The role name is "CFAdmin" joined to the user's stored hash, so the role is tied to the
        // current password; once the password changes, the old role no longer matches.
        String adminHash = getAdminPassword(UserUtils.getAuthUser());
        return UserUtils.isUserInRole("CFAdmin"+adminHash);
    }

    public final boolean
    isRootAdminUser ()
    {
        // The name must equal the root id exactly here, case included, unlike the case-insensitive
        // checks elsewhere in this class.
        return UserUtils.getAuthUser().equals(this.getRootAdminUserId()) && isAdminUser();
    }

    public final boolean
    checkRdsPassword (String p)
    {
        // Null or empty is refused; a decryption error also counts as a mismatch.
        if (p == null || p.length() <= 0) {
            return false;
        }
        try {
            return ( p.equals (decryptPassword(this.rdspassword)));
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Uses the current seed, which stays null until update receives the first one from
     * PasswordUtils; null or empty input comes back unchanged.
     */
    private String encryptPassword(String p){
        if(p == null || p.length() <= 0){
            return p;
        }
        return PasswordUtils.encryptPassword(p, this.seed);
    }

    private String decryptPassword(String p){
        if(p == null || p.length() <= 0){
           return p;
        }
        return PasswordUtils.decryptPassword(p, this.seed);
    }

    public final boolean
    checkAuthorizedUsers (String username, String password)
    {
        // An unknown username throws AuthorizedUserNotFound rather than returning false; the
        // password is hashed in the two-stage form with the user's salt before comparing.
        AuthorizedUser cmpUser = getAuthorizedUser(username, true, false);
        final String pwd;
        try {
            pwd =  SecurityUtils.hash( SecurityUtils.hash( password,"SHA-1","",""),
                                                                    "SHA-256", "",
                                                                    cmpUser.salt); //NoSonar:InsecureHash
        } catch (IOException ex) {
                return false;
        }

        // The name compares ignoring case and the hash exactly.
        return ( (cmpUser.username.equalsIgnoreCase(username)) && (cmpUser.password.equals(pwd)));
    }

    public final Vector
    getRoles (String adminUserId)
    {
        // No admin check and no salt; an unknown id throws AuthorizedUserNotFound.
        AuthorizedUser u = getAuthorizedUser (adminUserId, false, false);

        return u.roles;
    }


    public final FastHashtable
    getAuthorizedUsers ()
    {
        authenticateAdmin();
        FastHashtable toReturnAuthorizedUsers;
        try {
            // Salts are removed from each user map of the duplicate before it is returned.
            toReturnAuthorizedUsers = (FastHashtable) this.AuthorizedUsers.duplicate(null);
        } catch (IllegalAccessException e) {
            return this.AuthorizedUsers;
        }
        final Set<String> usernames = toReturnAuthorizedUsers.keySet();

        if ( usernames != null && !usernames.isEmpty() ){
            for ( final String uname:usernames ){
                Map userDetails = (Map) toReturnAuthorizedUsers.get ( uname );
                userDetails.remove  ( SALT );
            }
        }
        return toReturnAuthorizedUsers;
    }


    private final boolean isAuthorizedUser(String username) {
    	boolean flag = false;
        // Exact key lookup in AuthorizedUsers; setAuthorizedUser and loadUsers use this to decide
        // between new and existing users.
        if (AuthorizedUsers.containsKey(username)){
            flag = true;
        }
        return flag;
    }


	public final AuthorizedUser
    getAuthorizedUser (String username) throws AuthorizedUserNotFound
    {
        return getAuthorizedUser(username, false, false);
    }


    private final AuthorizedUser
    getAuthorizedUser (String username, boolean needSalt, boolean detailSandboxes) throws AuthorizedUserNotFound
    {
        // needSalt false clears the salt on the returned object so public callers never receive
        // it; detailSandboxes is passed to the AuthorizedUser constructor.
        if (AuthorizedUsers.containsKey(username)) {
            final AuthorizedUser authUser = new AuthorizedUser((Map) AuthorizedUsers.get(username), detailSandboxes);
            if ( !needSalt )
                authUser.salt = null;
            return authUser;
        }
        else
            throw new AuthorizedUserNotFound(username);
    }


	public final AuthorizedUser
    getAuthorizedUser (String username, boolean detailSandboxes) throws AuthorizedUserNotFound
    {
        // Public form that always clears the salt.
        if ( AuthorizedUsers.containsKey(username)) {
            final AuthorizedUser authUser = new AuthorizedUser((Map) AuthorizedUsers.get(username), detailSandboxes);
            authUser.salt = null;
            return authUser;
        }
        else
            throw new AuthorizedUserNotFound(username);
    }

    public final void
    setAuthorizedUser (AuthorizedUser user )
    {
        // The three access flags are taken from the user's roles, so setting a user back with the
        // roles it already has keeps those flags unchanged.
        boolean allowAdminAccess = user.roles.contains(ROLE_ADMINISTRATOR);
        boolean allowRDSAccess = user.roles.contains(ROLE_RDS);
        boolean allowAdminAPIAccess = user.roles.contains(ROLE_ADMINAPI);
        setAuthorizedUser(user.username, user.password, user.description, allowAdminAccess, allowRDSAccess, allowAdminAPIAccess, user.enabledds, user.filepermissions, user.roles, user.exposedServices);
	}

    public final void
    setAuthorizedUser (String username, String password,
                       String description,
                       boolean allowAdminAccess,
                       boolean allowRDSAccess,
                       boolean allowAdminAPIAccess,
                       Vector enabledDataSources,
                       Vector filePermissions,
                       Vector roles, Vector exposedServices)
    {
        // Plain-text entry point: names are checked with USERNAME_REGEX and no client certificate
        // flag is stored.
        setAuthorizedUser(username, password, description, allowAdminAccess, allowRDSAccess, allowAdminAPIAccess,
                          enabledDataSources, filePermissions, roles, exposedServices, false, false);
    }

    public final void
    setAuthorizedUser (String username, String password,
                       String description,
                       boolean allowAdminAccess,
                       boolean allowRDSAccess,
                       boolean allowAdminAPIAccess,
                       Vector enabledDataSources,
                       Vector filePermissions,
                       Vector roles, Vector exposedServices,
                       boolean isHashed, boolean allowClientCertAuth)
    {
    // The admin check runs before any validation, so an unauthenticated caller gets
    // UnauthenticatedCredentialsException even for a bad name.
    authenticateAdmin();
	try {
            // With client-certificate login and the "exact" subject format, the name may be any
            // distinguished name of 5 to 200 characters that LdapName can parse; an unparsable one
            // ends as ServiceRuntimeException. Otherwise it must match USERNAME_REGEX or
            // UsernameValidationException is thrown.
            HashMap user = new HashMap();
            
            // Validate user name
            // 'Client Certificate Authentication" supports "exact" criteria for subject format.
            // In this case we allow user names to be any valid DN.
            if ( allowClientCertAuth && subjectFormat.equalsIgnoreCase(ADMIN_CLIENT_CERT_SUBJECT_EXACT_CRITERIA) ){
                if(username.length() < 5 || username.length() > 200)
                    throw new UsernameValidationException();
                        
                // Check if username is a valid distinguished name
                new LdapName(username);     
            }
            else if (username != null && !username.matches(USERNAME_REGEX))
                throw new UsernameValidationException();
            
            // The map built here replaces the stored entry whole, so every key a user needs is put
            // on each call.
            user.put ( "username" , username );
            user.put ( "description" , description );
            user.put ( "sandboxes", AuthorizedUser.constructSandbox( enabledDataSources , filePermissions ));
            user.put ( "exposedServices", exposedServices );
            
            if ( allowClientCertAuth )
                user.put ( "allowclientcertauth", allowClientCertAuth);

            // The flags override the roles vector, which is changed in place. Granting
            // administrator when the role is missing also forces admin API on: flags admin=true,
            // rds=false, api=false with roles [coldfusion.rds] end as [coldfusion.administrator,
            // coldfusion.adminapi].
            if(!allowAdminAccess) {
                roles.remove(ROLE_ADMINISTRATOR);
            } else if(allowAdminAccess && !roles.contains(ROLE_ADMINISTRATOR)) {
                roles.add(ROLE_ADMINISTRATOR);
                allowAdminAPIAccess = true;
            }
            if(!allowRDSAccess) {
                roles.remove(ROLE_RDS);
            } else if(allowRDSAccess && !roles.contains(ROLE_RDS)) {
                roles.add(ROLE_RDS);
            }
            if(!allowAdminAPIAccess) {
                roles.remove(ROLE_ADMINAPI);
            } else if(allowAdminAPIAccess && !roles.contains(ROLE_ADMINAPI)) {
                roles.add(ROLE_ADMINAPI);
            }

            user.put ( "roles", roles );

            // See if user existed before this call.
            if (isAuthorizedUser(username)){
                // For an existing user the given password is compared with the stored hash: equal
                // keeps hash and salt, which lets callers pass the hash back untouched; different
                // gets a new salt and the two-stage hash.
                AuthorizedUser origUser = getAuthorizedUser( username, true, false );
                if ( !origUser.password.equals(password) ) {
                    final String salt = SecurityUtils.generateRandomHashedSalt();
                    origUser.salt = salt;
                    password = SecurityUtils.hash(SecurityUtils.hash( password,"SHA-1","",""),
                                                                    "SHA-256", "",
                                                                    origUser.salt); //NoSonar:InsecureHash
                    origUser.password = password;
                }
                user.put( SALT, origUser.salt );
                user.put( "password", origUser.password );
            }
            else{
                // A new user always gets a fresh salt and the two-stage hash of the given
                // password.
                final String salt = SecurityUtils.generateRandomHashedSalt();
                password = SecurityUtils.hash(SecurityUtils.hash( password,"SHA-1","",""),
                                                                   "SHA-256", "",
                                                                   salt); //NoSonar:InsecureHash
                user.put( SALT, salt );
                user.put( "password", password );
            }
            // The whole table goes back into config, and store() then writes the settings file and
            // refreshes the sandbox policy.
            this.AuthorizedUsers.put(username, user);
            this.config.put("AuthorizedUsers", this.AuthorizedUsers);
            store();
        }
        catch ( IOException io){
            throw new ServiceRuntimeException(io);
        }
        catch (ServiceException ex)
    	{
    		throw new ServiceRuntimeException(ex);
    	} catch (InvalidNameException e) {
            throw new ServiceRuntimeException("User Name must be a valid DN");        
    }
  }

    public final void
    deleteAuthorizedUser (String username)
    {
        authenticateAdmin();
    	// Throws AuthorizedUserNotFound when the name is absent; otherwise the settings file is
    	// rewritten without the user.
    	if (AuthorizedUsers.containsKey(username)){
            AuthorizedUsers.remove(username);
            try{
                this.config.put("AuthorizedUsers", this.AuthorizedUsers);
                store();
            }
            catch (ServiceException ex){
                throw new ServiceRuntimeException(ex);
            }
        }
    	else
	       throw new AuthorizedUserNotFound(username);
    }

    public final boolean
    canAccessPage (final String page)
    {
        boolean canAccess = false;

        // The root admin may open every page without a roles lookup.
        if( isRootAdminUser() )
            canAccess = true;

        else
        {

            // When the admin is behind a virtual directory, pages are invoked
            // with a path starting with that directory; strip it so the
            // page names match the configured ones.
            String pagePath = page;
            // Example: "/myvdir/CFIDE/administrator/settings/x.cfm" becomes
            // "/CFIDE/administrator/settings/x.cfm"; the match ignores case but the substring
            // keeps the original case.
            if ( IS_ADMIN_BEHIND_VIRTUAL_DIR ) {
                int index = pagePath.toLowerCase().indexOf( "/cfide/administrator/");
                if ( index != -1 )
                    pagePath = page.substring( index );
            }

            // Roles for the exact page are tried first, then roles for any path containing it; a
            // page with neither is refused.
            ArrayList rolesForPage = rolesStore.getRolesAllowedForPage(pagePath);
            if(rolesForPage != null)
                canAccess = UserUtils.isUserInRoleList(rolesForPage);

            // If user doesn't have permission for this page, check for path
            if(!canAccess) {
                ArrayList rolesForPath = rolesStore.getRolesAllowedForPagePath(pagePath);
                if(rolesForPath != null)
                    canAccess = UserUtils.isUserInRoleList(rolesForPath);
            }
        }

        return canAccess;
    }


    public final boolean canAccessAdministrator ()
    {
        // True for the root admin or any user holding the administrator role.
        return isRootAdminUser() || UserUtils.isUserInRole(ROLE_ADMINISTRATOR);
    }

    public final boolean canAccessRDS ()
    {
        return isRootAdminUser() || UserUtils.isUserInRole(ROLE_RDS);
    }

    public final boolean canAccessRDS (String userId)
    {
        // The root id matches exactly; any other id must be a known user, or
        // AuthorizedUserNotFound is thrown.
        if(userId.equals(getRootAdminUserId()))
            return true;

        AuthorizedUser u = getAuthorizedUser (userId, false, false);
        Vector roles = u.roles;

        return roles.contains(ROLE_RDS);
    }

    public final synchronized void
    load ()
        throws ServiceException
    {
        // The observer is registered before the password file is read, so a seed published from
        // here on reaches update().
        PasswordUtils.getInstance(this.rootDir).addObserver(this);
        // loadSecurity runs setSettings while jvmSecurityEnabled still holds its earlier value, so
        // on a first load an old settings file without the sandbox key sees it as false.
        loadSecurity();
        // When sandbox security is on and no JVM SecurityManager exists one is installed; any
        // failure is ignored and the outcome is read back on the next line.
        if (isSandboxSecurityEnabled() && System.getSecurityManager() == null) {
            try {
                System.setSecurityManager(new java.lang.SecurityManager());
            } catch (Exception e) { }
        }
        jvmSecurityEnabled = System.getSecurityManager() != null;
        loadPassword();
        loadRoles();
        loadExposedServices();
        // The cache config path is built from rootDir as lib/auth-ehcache.xml.
        loadAuthCache(this.rootDir + File.separatorChar + "lib" + File.separatorChar + "auth-ehcache.xml");
        ESAPIUtils.loadESAPIUtils();
    }

    private void
    loadSecurity ()
        throws ServiceException
    {
        try {
            // setSettings calls authenticateAdmin, which returns at once when there is no current
            // FusionContext, so loading outside a request passes the check.
            setSettings((ConfigMap) deserialize(file));
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Load the hashed passwords.
     */
    private void
    loadPassword ()
    {
        // Reads the password file and brings it to one stored form: the root password as the
        // two-stage salted hash and the RDS password encrypted with the seed, writing the file
        // back when it had to change anything.
        Properties p = new Properties();

        try (FileInputStream in = new FileInputStream(password_file)) {
            // Only a missing file gets the built-in defaults below; a file that is there but
            // unreadable throws instead of being replaced.
            p.load(in);
        } catch (Exception ex) {
            // Only a missing file gets the built-in passwords: one that is there but can't be read is
            // not written over, and the passwords already loaded stay.
            if (password_file.exists()) {
                logger.error("Error loading passwords.", ex);
                throw new ServiceRuntimeException("Error loading passwords.", ex);
            }
            p.put("encrypted", "false");
            p.put("password", "admin");
            p.put ("rdspassword", "rds");
        }

        try {
            this.isEncrypted = (Boolean.parseBoolean(p.getProperty("encrypted").trim()));
            this.password    = p.getProperty("password");

            this.rdspassword = p.getProperty("rdspassword");

            // A file marked not encrypted holds plain text: the password gets its SHA-1 step here
            // and the RDS password is encrypted with the seed.
            if (!this.isEncrypted) {
                this.password = SecurityUtils.hash(this.password,"SHA-1","","");

                // Rds password is not hashed
                this.rdspassword = encryptPassword(this.rdspassword);
            }

            // Check is salt has been created
            if( this.rootSalt == null){
                // No root salt in config: a new one is made and stored in config, the SHA-256
                // salted step is applied on top of what was read, and the file is rewritten as
                // encrypted.
                this.rootSalt = SecurityUtils.generateRandomHashedSalt();
                this.config.put(ADMIN_USERID_ROOT_SALT ,this.rootSalt);
                this.password = SecurityUtils.hash(this.password,"SHA-256","",this.rootSalt); //NoSonar:InsecureHash
                this.isEncrypted = true;
                savePasswordFile();
            }
            // Check is password has been hashed but not salted.
            else if( !this.isEncrypted ){
                // Salt present but file marked not encrypted: only the salted step is applied
                // before rewriting.
                this.password = SecurityUtils.hash(this.password,"SHA-256","",this.rootSalt); //NoSonar:InsecureHash
                this.isEncrypted = true;
                savePasswordFile();
            }
        } catch (IOException e) {
                logger.error("Error loading passwords.", e);
                throw new ServiceRuntimeException("Error loading passwords.", e);
        }
    }


    /**
     * Built-in roles are loaded first and custom roles after them into the cleared store; a read
     * error on the built-in set leaves only the root admin able to log in.
     */
    private void loadRoles() {
        // Clear the old roles
        rolesStore.reset();

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream builtInRolesStream = cl.getResourceAsStream(CF_ROLES_FILE)) {
            // First load build-in roles
            Properties cfRolesProps = new Properties();
            cfRolesProps.load(builtInRolesStream);
            rolesStore.load(cfRolesProps);
        } catch (IOException e) {
            logger.error("Failed to load built-in roles. Login will be possible only by root administrator.", e);
        }

        // Load any custom roles defined by third parties
        try (InputStream customRolesStream = new FileInputStream(this.customRolesFile)) {
            Properties customRolesProps = new Properties();
            customRolesProps.load(customRolesStream);

            rolesStore.load(customRolesProps);
        } catch(FileNotFoundException e) {
            // It is fine if custom roles file is not found.
            logger.debug("Custom roles file not found, custom roles not loaded.");
        } catch (IOException e) {
            logger.error("Error loading custom roles file. Custom admin pages will be accessible only by root administrator.", e);
        }

        // File.lastModified returns 0 for a missing file, so a custom roles file created later is
        // newer and filesModified loads it.
        this.customRolesLastModified = this.customRolesFile.lastModified();
    }

    private void loadExposedServices() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // A read failure leaves the exposed service list as it was and is only logged.
        try (InputStream exposedServiceStream = cl.getResourceAsStream(CF_EXPOSED_SERVICES_FILE)) {
            Properties exposedServiceProps = new Properties();
            exposedServiceProps.load(exposedServiceStream);
            exposedServiceMgr.load(exposedServiceProps);
        } catch(IOException e) {
            logger.error("Failed to load list of exposed services. No services will be exposed.", e);
        }
    }

    private void loadAuthCache(final String authConfigFile) {
        // cacheMngr is static, so only the first load creates the manager and its caches; later
        // loads reuse them.
        if (cacheMngr == null) {
            Configuration cacheConfig = ConfigurationFactory.parseConfiguration(new File(authConfigFile));
            cacheConfig.setName("AuthCacheManager");
            cacheMngr = new CacheManager(cacheConfig);

            final boolean isTokenMappingCacheDisabled = Boolean.getBoolean(DISABLE_TOKEN_MAPPING_CACHE_PROPERTY);

            final Cache authCache = cacheMngr.getCache(AUTH_CACHE_NAME);

            // create the AuthTokenMappingCache if it does not exists already
            if (!isTokenMappingCacheDisabled &&
                    authCache != null) {
                Cache authTokenMappingCache = cacheMngr.getCache(AUTH_TOKEN_MAPPING_CACHE_NAME);
                if (authTokenMappingCache == null) {
                    CacheConfiguration authMappingCacheConfig = authCache.getCacheConfiguration().clone();
                    authMappingCacheConfig.setTimeToLiveSeconds(AUTH_TOKEN_MAPPING_TIMETOLIVE);
                    authMappingCacheConfig.setEternal(false);
                    authMappingCacheConfig.setName(AUTH_TOKEN_MAPPING_CACHE_NAME);
                    authTokenMappingCache = new Cache(authMappingCacheConfig);
                    cacheMngr.addCache(authTokenMappingCache);
                }
                // The listener is registered whether the mapping cache came from the XML file or
                // was created just above; it removes the old token's security table whenever a
                // mapping leaves the cache.
                authTokenMappingCache.getCacheEventNotificationService().registerListener(new AuthMappingCacheEventListener(), NotificationScope.LOCAL);

                // Scheduler to periodically remove expired auth token mappings from the authtokenmappingcache

                final Cache tokenMappingCache = authTokenMappingCache;
                Runnable AuthOldTokenMappingHandler = new Runnable() {
                    public void run() {
                        if (tokenMappingCache != null) {
                            tokenMappingCache.evictExpiredElements();
                        }
                    }
                };

                // One daemon-less thread sweeps expired mappings right away and then every mapping
                // lifetime; 60 seconds when the cache was created here, otherwise the lifetime
                // from the XML.
                final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                final ScheduledFuture<?> schedulerHandle = scheduler.scheduleAtFixedRate(AuthOldTokenMappingHandler, 0, authTokenMappingCache.getCacheConfiguration().getTimeToLiveSeconds(), TimeUnit.SECONDS);
                // The shutdown hook cancels the sweep and stops the pool, ignoring any error.
                Runtime.getRuntime().addShutdownHook(new Thread() {public void run() {
                    try {
                        schedulerHandle.cancel(true);
                        scheduler.shutdownNow();
                    }
                    catch (Exception ign) {
                        //pass
                    }
                }
                });
            }
        }
    }

    /*
    ** Builds a Permissions object for every sandbox rule, as needed for
    ** initializing the BasicPolicy class.
    */
    private Hashtable
    map2Permissions ()
    {
        // Builds one Permissions per sandbox rule: the configured grants plus fixed grants the
        // server needs. Errors are collected into buffer so every bad entry is reported at once in
        // one IllegalArgumentException.
        StringBuffer buffer = new StringBuffer();
        Hashtable h = new Hashtable();

        // contexts maps a context name to a map of rule key to a list of permission maps holding
        // class, target and action; the result is keyed by rule key alone.
        for (Iterator it = contexts.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            ConfigMap contextMap = (ConfigMap) contexts.get(key);

            for (Iterator ruleIterator = contextMap.keySet().iterator(); ruleIterator.hasNext();) {
                String ruleKey = (String) ruleIterator.next();
                List value = (List) contextMap.get(ruleKey);

                Permissions permissions = new Permissions();
                // Every rule gets logging control and a fixed set of MBean read and invoke actions
                // before its own grants.
                permissions.add(new LoggingPermission("control", null));
                //allow access to the VM using RMI connector (JMX)
                permissions.add(new MBeanPermission("*","getMBeanInfo,getObjectInstance,queryMBeans,queryNames,getAttribute,invoke" ));

                if (value.size() != 0) {
                    for (int i = 0; i < value.size(); i++) {
                        // Each entry is read with the "permission" section of getResourceBundle,
                        // which declares its class, target and action keys.
                        ConfigMap map = ConfigMap.toConfigMap(value.get(i));
                        map.init(this, "permission");

                        String name   = (String) map.get("class");
                        String target = (String) map.get("target");
                        String action = (String) map.get("action");

                        try {
                            // Only the class names listed here become grants; any other name is
                            // skipped with no error.
                            if ("java.net.NetPermission".equals(name)) {
                                permissions.add(new NetPermission(target));
                            } else if ("java.util.PropertyPermission".equals(name)) {
                                permissions.add(new PropertyPermission(target, action));
                            } else if ("java.lang.reflect.ReflectPermission".equals(name)) {
                                permissions.add(new ReflectPermission(target));
                            } else if ("java.lang.RuntimePermission".equals(name)) {
                                permissions.add(new RuntimePermission(target));
                            } else if ("java.security.SecurityPermission".equals(name)) {
                                permissions.add(new SecurityPermission(target));
                            } else if ("java.io.SerializablePermission".equals(name)) {
                                permissions.add(new SerializablePermission(target));
                            } else if ("java.sql.SQLPermission".equals(name)) {
                                permissions.add(new SQLPermission(target));
                            } else if ("java.io.FilePermission".equals(name)) {
                                permissions.add(new FilePermission(target, action));
                            } else if ("coldfusion.vfs.VFilePermission".equals(name)) {
                                permissions.add(new VFilePermission(target, action));
                            } else if ("java.net.SocketPermission".equals(name)) {
                                permissions.add(new SocketPermission(target, action));
                            } else if ("coldfusion.tagext.GenericTagPermission".equals(name)) {
                                permissions.add(new GenericTagPermission(target));
                            } else if ("coldfusion.runtime.FunctionPermission".equals(name)) {
                                permissions.add(new FunctionPermission(target));
                            } else if ("coldfusion.sql.DataSourcePermission".equals(name)) {
                                permissions.add(new DataSourcePermission(target));
                            } else if ("coldfusion.tagext.lang.ModulePermission".equals(name)) {
                                permissions.add(new ModulePermission(target));
                            }
                        } catch (Throwable t) {
                            // The failing entry is removed from the config list itself and the
                            // index stepped back because later entries shift left: with three
                            // entries failing at index 1, the loop goes on at 1 with the former
                            // third entry.
                            value.remove(i); // If we hit an error, remove the bad permission
                            i--;
                            buffer.append(t.getLocalizedMessage());
                            buffer.append(' ');
                        }
                    }
                }

                // Add permission for classes used by server
                File libDir = new File(this.rootDir + File.separatorChar + "lib");
                // Keeps names whose last extension is jar, zip, dll or so in any case: "Foo.JAR"
                // passes, "readme" with no dot fails.
                File[] libFiles = libDir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        int index = name.lastIndexOf('.');
                        if (index != -1) {
                            String extension = name.substring(index + 1).toLowerCase();
                            return extension.equals("jar") ||
                                   extension.equals("zip") ||
                                   extension.equals("dll") ||
                                   extension.equals("so");
                        }
                        return false;
                    }
                });
                // Each library file gets read access by absolute path.
                for (int i = 0; i < libFiles.length; i++) {
                    permissions.add(
                        new FilePermission(
                            libFiles[i].getAbsolutePath(), "read"));
                }

                // Add permission for files used by Web Services plug-in
                File stubDir = new File(this.rootDir + File.separatorChar + "stubs");
                // In FilePermission a trailing "-" covers every file below the directory at any
                // depth.
                permissions.add(
                    new FilePermission(stubDir.getAbsolutePath() + File.separator + "-", "read"));

                //add permission to access OpenOffice.java SDK jar files for spreadsheet functions and OOoUtils
                File openOfficeDir = new File(this.rootDir + File.separatorChar + "lib" + File.separator + "oosdk");
                permissions.add(
                    new FilePermission(openOfficeDir.getAbsolutePath() + File.separator + "-", "read"));

                // dotnet tag requires permission to access
                permissions.add(new FilePermission(this.rootDir + File.separator + "CustomTags" + File.separator + "com" + File.separator + "-", "read,execute"));


                // get /webroot/CFIDE folder
                String cfideDir = this.servletContext.getRealPath("/CFIDE");
                // A trailing separator is added so the subfolder names below join onto the path.
                if ((cfideDir != null) && (!cfideDir.endsWith(File.separator))){
                    cfideDir += File.separator;
                }
                // Read permission on CFIDE sub folders
                permissions.add(new FilePermission(cfideDir + "AIR" + File.separatorChar + "-", "read"));
                permissions.add(new FilePermission(cfideDir + "orm" + File.separatorChar + "-", "read"));
                permissions.add(new FilePermission(cfideDir + "portlets" + File.separatorChar + "-", "read"));
                permissions.add(new FilePermission(cfideDir + "services" + File.separatorChar + "-", "read"));
                permissions.add(new FilePermission(cfideDir + File.separator + "scripts" + File.separatorChar + "-", "read"));

                //Read permission to access cftags
                String webInfDir = this.servletContext.getRealPath("/WEB-INF");
                if ((webInfDir != null) && (!webInfDir.endsWith(File.separator))) {
                    webInfDir += File.separator;
                }
                // A trailing "*" covers only the files directly in the cftags directory, unlike
                // "-".
                permissions.add(new FilePermission(webInfDir + "cftags" + File.separatorChar + '*', "read,execute"));
                permissions.add(new FilePermission(webInfDir + "cftags" + File.separatorChar + "META-INF" + File.separatorChar + "taglib.cftld", "read,execute"));
                /*read, execute permission on .NET Proxy classes jar*/
                permissions.add(new FilePermission (webInfDir + "cfclasses" + File.separator + "dotNetProxy" + File.separator + "-", "read,execute"));
                permissions.add(new FilePermission (webInfDir + "cfclasses" + File.separator + "dotNetProxy", "read,execute"));

                // Read permission on application classes
                String appClassesDir = this.rootDir + File.separatorChar + "tmpCache" + File.separatorChar + "appClasses";
                // Compiled application classes under tmpCache/appClasses are readable at any
                // depth.
                permissions.add(new FilePermission(appClassesDir + File.separatorChar + "-", "read"));

                //For ORM home dir, user should have read/write permission
                permissions.add(new FilePermission(this.rootDir + File.separator + "ormindex", "read,write"));
                permissions.add(new FilePermission(this.rootDir + File.separator + "ormindex" + File.separator + "-", "read,write"));


                // Add "localhost:0" in rule so that user-defined java code
                // has permission to open socket to localhost. Otherwise,
                // having rule in "remote" context with some host name
                // will start throwing security exception with the
                // java code that opens socket to localhost.
                permissions.add(new SocketPermission ("localhost:0", "listen"));
                // Opening a listening socket on localhost with any port is allowed in every rule,
                // as the comment above explains.
                h.put(ruleKey, permissions);
            }
        }

        // The table is returned only when no entry failed; otherwise nothing is installed and the
        // messages of all failures are thrown together.
        if ( buffer.length() == 0 ) {
            return h;
        } else {
            throw new IllegalArgumentException(buffer.toString());
        }
    }

    public synchronized void
    store ()
    throws ServiceException
    {
        // Permissions are rebuilt before writing, so a bad permission entry throws here and the
        // settings file is not serialized.
        Hashtable policy_info = map2Permissions();

        // The new permissions reach the installed policy only when sandbox security is on and a
        // BasicPolicy has been installed by loadSandboxes.
        if (_sbsEnabled && (basic_policy != null)) {
            basic_policy.setNewPermissions(policy_info);
        }

        serialize(config, file);
        helper.setSanboxSecuritySwitches(_sbsEnabled);
    }



    public final Map getSettings ()
    {
        authenticateAdmin();
        // Returns the live config map after the admin check; changes made through it are written
        // only by the next store().
        return config;
    }


    public final void
    setSettings (Map newConfig)
        throws ServiceException
    {
            authenticateAdmin();
        try {

            // A ConfigMap is adopted as is; any other map is copied, given this object as listener
            // and written out at once, before any field is read from it.
            if (newConfig instanceof ConfigMap) {
                config = (ConfigMap) newConfig;
            } else {
                config = new ConfigMap();
                config.putAll(newConfig);
                config.setConfigMapListener(this);
                this.store();
            }

            // This key must be present as a Boolean; a missing key or another type fails the whole
            // call with ServiceException.
            adminSecurityEnabled = ((Boolean)this.config.get("admin.security.enabled")).booleanValue() ;

            if(config.containsKey("secureprofile.enabled")){
                final String secureProfile = (String)this.config.get("secureprofile.enabled" );
                isSecureProfile = Boolean.valueOf( secureProfile ).booleanValue();
            }

            // Missing RDS keys read as false, since Boolean.valueOf(null) is false.
            final String rdauthsenabled =(String)this.config.get("rds.security.enabled");
            rdsSecurityEnabled = Boolean.valueOf(rdauthsenabled).booleanValue();


            final String rdsenabled =(String)this.config.get("rds.enabled");
            rdsEnabled = Boolean.valueOf(rdsenabled).booleanValue();

            if(config.containsKey("rds.security.usesinglerdspassword")){
                useSingleRdsPassword = ((Boolean)this.config.get("rds.security.usesinglerdspassword" )).booleanValue() ;
            }


            // A missing admin.userid.required key means user ids are not required.
            this.adminUserIdRequired = ((this.config.containsKey("admin.userid.required")) && ((Boolean)this.config.get("admin.userid.required")).booleanValue());
            this.rootAdminUserId = (String)this.config.get("admin.userid.root");

            // Without a configured root id the default "admin" is used; the value is then trimmed.
            if (this.rootAdminUserId == null)
                this.rootAdminUserId = DEFAULT_ROOT_ADMIN_USER_ID;

            // May be null; loadPassword treats a null salt as the signal to create one and re-hash
            // the root password.
            this.rootSalt = (String)this.config.get(ADMIN_USERID_ROOT_SALT);

            this.rootAdminUserId = this.rootAdminUserId.trim();

            // to read from a file that has older version.
            try{
               // Settings files without this key throw NullPointerException here, caught so
               // sandbox security follows jvmSecurityEnabled instead.
               _sbsEnabled = ((Boolean)this.config.get("sbs.security.enabled")).booleanValue();
            }  catch (NullPointerException e){
                // not set in the old file format
                _sbsEnabled = jvmSecurityEnabled;
            }


            allowedIPList = (String)this.config.get("allowedIPList");

            // Missing IP lists become empty strings, so the getters never return null after
            // setSettings.
            if (allowedIPList == null)
                allowedIPList = "";

            allowedAdminIPList = (String)this.config.get("allowedAdminIPList");

            if (allowedAdminIPList == null)
                allowedAdminIPList = "";

            final ConfigMap crossSiteScriptPatterns = (ConfigMap) config.get("CrossSiteScriptPatterns");
            // Patterns are only added to the compiled map; ones compiled by an earlier call stay.
            loadCrossSiteScriptPatterns(crossSiteScriptPatterns);

            final FastHashtable users = (FastHashtable)this.config.get("AuthorizedUsers");
            // The user table is replaced by an empty one before loadUsers runs, so every user from
            // config is treated as new and re-read.
            this.AuthorizedUsers = new FastHashtable(); //NoSonar - In this context it is internal class FastHashtable which extends Hashtable.
            boolean updateConfigMap = loadUsers(users);

            final ConfigMap sandboxes = (ConfigMap) config.get("contexts");
            // loadSandboxes rebuilds permissions, and a bad permission entry throws there and
            // fails the call.
            loadSandboxes(sandboxes);

            config.setConfigMapListener(this);

            if (clientCertAuthEnabled) {
                // clientCertAuthEnabled comes from a system property read once; the mapping is
                // null when neither CGI mode nor a subject header property is set.
                ccaMappingConfig = getDefaultClientCertAuthMappingConfig();
            }

            // Since every user was added fresh, this is true whenever config held any users or
            // held none at all, so such a load also rewrites the settings file.
            if ( updateConfigMap ) {
                this.config.put("AuthorizedUsers", AuthorizedUsers);
                this.store();
            }
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }


    public void loadSandboxes ( final ConfigMap sandboxes ){
        // contexts is replaced by the given map, which must not be null.
        contexts = sandboxes;
        contexts.init(this, "appcontexts");
        initMap(contexts, "contexts");

        // Permissions are built even when sandbox security is off, so bad entries are still pruned
        // and still throw.
        Hashtable policy_info = map2Permissions();

        if (isSandboxSecurityEnabled()) {
            try {
                // The first install wraps the current JVM Policy in a BasicPolicy and sets it;
                // later calls swap only the permission table. A failure turns off both sandbox and
                // JVM security flags.
                if (basic_policy == null) {
                    basic_policy = new BasicPolicy(Policy.getPolicy(), policy_info);
                    Policy.setPolicy(basic_policy);
                } else {
                    basic_policy.setNewPermissions(policy_info);
                }
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(RB.getString(this, "SecurityManager.policyNotSet"), e);
                this.jvmSecurityEnabled = false;
                this._sbsEnabled = false;
            }
        }

        // Each context map and the contexts map get this object as listener so later edits to them
        // reach it.
        final Iterator i = contexts.values().iterator();
        while (i.hasNext()) {
            ((ConfigMap) i.next()).setConfigMapListener(this);
        }
        contexts.setConfigMapListener(this);

    }


    public void setAuthorizedUsers ( final FastHashtable users ){
        authenticateAdmin();
        boolean updateConfigMap = false;
        try{
        // Names already in the table are kept as they are; only new names are added and salted.
        // Any error is logged, not thrown.
        updateConfigMap = loadUsers(users);
        if ( updateConfigMap ) {
            this.config.put("AuthorizedUsers", AuthorizedUsers);
            this.store();
        }
        }catch(Exception ex){
            CFLogs.SERVER_LOG.error(ex);
        }

    }

    public void setCrossSiteScriptPatterns(final ConfigMap crossSiteScriptPatterns){
        authenticateAdmin();
        updateCrossSiteScriptPatterns(crossSiteScriptPatterns);
    }

    private void updateCrossSiteScriptPatterns(final ConfigMap crossSiteScriptPatterns){
        // Merges the given patterns into config and the compiled map; a pattern that fails to
        // compile is logged and skipped, and none are removed.
        if (crossSiteScriptPatterns != null){
        final Iterator itr = crossSiteScriptPatterns.keySet().iterator();
        if (this.config.get("CrossSiteScriptPatterns") == null)
            this.config.put("CrossSiteScriptPatterns", new ConfigMap());
        final ConfigMap temp = (ConfigMap) this.config.get("CrossSiteScriptPatterns");
        while (itr.hasNext()){
            final String item = (String) itr.next();
            try{
                // Patterns are compiled case-insensitive, and the map value is the replacement
                // text.
                final Pattern pattern = this.compiler.compile(item,
                        Perl5Compiler.CASE_INSENSITIVE_MASK);
                this.CompiledCrossSiteScriptPatterns.put(pattern, crossSiteScriptPatterns.get(item));
                temp.put(item, crossSiteScriptPatterns.get(item));
            }
            catch (final Exception ex)
            {
                CFLogs.SERVER_LOG.error(ex);
            }
        }
        this.config.put("CrossSiteScriptPatterns", temp);
        try{
        // A failed store is only logged, so the compiled patterns stay in force even when the file
        // was not written.
        this.store();
        }catch(final Exception ex){
                CFLogs.SERVER_LOG.error(ex);
        }
        }
    }

    private void loadCrossSiteScriptPatterns(final ConfigMap crossSiteScriptPatterns){
        if (crossSiteScriptPatterns != null){
            // Same compile step as the update path, without touching config or writing the file.
            final Iterator itr = crossSiteScriptPatterns.keySet().iterator();
            while (itr.hasNext()){
                final String item = (String) itr.next();
                try{
                    final Pattern pattern = this.compiler.compile(item,
                            Perl5Compiler.CASE_INSENSITIVE_MASK);
                    this.CompiledCrossSiteScriptPatterns.put(pattern, crossSiteScriptPatterns.get(item));
                }
                catch (final Exception ex)
                {
                    CFLogs.SERVER_LOG.error(ex);
                }
            }
        }
    }



    private boolean loadUsers( final FastHashtable users ) throws IOException{

        boolean updateConfigMap = false;
            // If there are no users on the disk then we will take it as initialization of the Security service
            // and clear the user hashtable.
        if ( users == null){
            this.AuthorizedUsers = new FastHashtable();
            return true;
        }
        else{
            final Set<String> usernames = users.keySet();
            if ( usernames != null && !usernames.isEmpty() ){
                for ( final String uname:usernames ){
                    // Users already present are skipped, so an existing entry is never overwritten
                    // by this merge.
                    if( !isAuthorizedUser(uname) ){
                        final Map userDetails   = (Map) users.get( uname );
                        String salt           = (String)userDetails.get( SALT );
                        // A user with no salt gets one, and the stored password gets the SHA-256
                        // salted step; when the stored value was the SHA-1 hash of the password
                        // this yields the two-stage form checked elsewhere. The user map is
                        // changed in place.
                        if ( salt == null ) {
                            salt = SecurityUtils.generateRandomHashedSalt();
                            String pwd = (String)userDetails.get( "password" );
                            if ( pwd != null ) {
                                pwd = SecurityUtils.hash(pwd,"SHA-256","",salt);
                                userDetails.put("password", pwd);
                            }
                            userDetails.put ( SALT, salt );
                        }
                        updateConfigMap = true;
                        this.AuthorizedUsers.put(uname, userDetails);
                    }
                }
            }
        }
        return updateConfigMap;
    }


    private ClientCertAuthenticationMappingConfig getDefaultClientCertAuthMappingConfig(){
        final ClientCertAuthenticationMappingConfig mappingConfig = new ClientCertAuthenticationMappingConfig();
        // In CGI mode the subject is read from the CERT_SUBJECT header and no match criteria is
        // set.
        final boolean useCGIScope = Boolean.getBoolean( ADMIN_CLIENT_CERT_USE_CGI );
        if ( useCGIScope )
            mappingConfig.setUseCGI( useCGIScope );
        else{
            final String subjectHeader = System.getProperty(ADMIN_CLIENT_CERT_SUBJECT_HEADER);
            // Without a subject header property there is no mapping, so
            // authenticateUsingClientCert then returns null on every call.
            if( subjectHeader == null ) return null;
            mappingConfig.setSubjectHeader( subjectHeader );
            mappingConfig.setMatchCriteria(subjectFormat);
        }
    	return mappingConfig;
    }



    public final Map
    getResourceBundle()
    {
        // Built once and cached; each section such as "permission" or "appcontexts" gives its
        // keys, value types and formatter classes, the same section names passed to the init calls
        // on ConfigMaps above.
        if ( rb == null )
        {
            rb = new HashMap();
            rb.put ( "permission.keys", "class,target,action" );
            rb.put ( "permission.types", "java.lang.String,java.lang.String,java.lang.String" );
            rb.put ( "permission.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter" );
            rb.put ( "appcontexts.keys", "" );
            rb.put ( "appcontexts.types", "coldfusion.server.ConfigMap");
            // changes for mapformatter
            rb.put ( "appcontexts.formats", "coldfusion.server.MapFormatter" );
            rb.put ( "appcontexts.value", "contexts" );
            rb.put ( "contexts.keys", "" );
            rb.put ( "contexts.types", "coldfusion.server.ConfigMap" );
            rb.put ( "contexts.formats", "coldfusion.server.MapFormatter" );
            rb.put ( "contexts.value", "" );

            rb.put ( "CrossSiteScriptPatterns.keys", "" );
            rb.put ( "CrossSiteScriptPatterns.types", "coldfusion.server.ConfigMap" );
            rb.put ( "CrossSiteScriptPatterns.formats","coldfusion.server.MapFormatter");
            rb.put ( "CrossSiteScriptPatterns.value", "" );


            rb.put ( "authorizedUsers.keys", "");
            rb.put ( "authorizedUsers.types", "coldfusion.server.ConfigMap");
            rb.put ( "authorizedUsers.formats","coldfusion.server.MapFormatter");
            rb.put ( "authorizedUsers.value", "");
        }

        return rb;
    }

    private static String slash = File.separator;

    /**
     * Path endings of the admin pages allowed to call getAdminHash through an include; the
     * separator is the platform one.
     */
    private static String[] admin_pages = {
        slash + "CFIDE" + slash + "administrator" + slash + "Application.cfm",
        slash + "CFIDE" + slash + "administrator" + slash + "security" + slash + "cfadminpassword.cfm",
        slash + "CFIDE" + slash + "administrator" + slash + "security" + slash + "userpassword.cfm",
        slash + "CFIDE" + slash + "administrator" + slash + "filedialog" + slash + "archivefilebrowser.cfm",
        slash + "CFIDE" + slash + "administrator" + slash + "filedialog" + slash + "index.cfm",
        slash + "CFIDE" + slash + "componentutils" + slash + "Application.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "setdsn.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "geturldefaults.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "formatjdbcurl.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "getaccessdefaultsfromregistry.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "setmsaccessregistry.cfm",
        slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "setsldatasource.cfm"
    };

    /**
     * Path endings of the admin API components allowed to call getAdminHash.
     */
    private static String[] adminapi_cfcs = {
        slash + "CFIDE" + slash + "adminapi" + slash + "administrator.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "base.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "collections.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "datasource.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "debugging.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "eventgateway.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "extensions.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "flex.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "mail.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "office.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "runtime.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "security.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "serverinstance.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "servermonitoring.cfc",
        slash + "CFIDE" + slash + "adminapi" + slash + "scheduler.cfc"
    };



    /**
     * Thrown by authenticateAdmin and getAdminHash when the caller can't be accepted.
     */
    public final class UnauthenticatedCredentialsException extends SecurityException
    {
        private static final long serialVersionUID = 1L;
    }

    public final class UsernameValidationException extends NeoException
    {
        private static final long serialVersionUID = 1L;
    }

    public final class AuthenticationFailedException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Logs the mixed-cookie message and the cause to the security log at construction;
         * parseAuthInfo wraps every failure in it.
         */
        public AuthenticationFailedException(final Throwable e)
        {
            CFLogs.SECURITY_LOG.error(RB.getString(this, "MixedCookieFound"));
            CFLogs.SECURITY_LOG.error(e);
        }
    }

    public final class AuthorizedUserNotFound extends NeoException
    {
        private static final long serialVersionUID = 1L;

        public final String username;

        public AuthorizedUserNotFound(final String username)
        {
            // Keeps the name that was looked up so callers can report it.
            this.username = username;
        }
    }


    /**
     * Authenticate an administrator. Credentials are taken, in this order, from
     * the cflogin password, the session or security cookie, the secure
     * credentials of the context, the j_username/j_password attributes, the
     * basic authorization header or a client certificate.
     */
    public final void
    authenticateAdmin ()
    {
        // Without a current FusionContext, such as during load, there is no caller to check and
        // the method returns.
        final FusionContext fContext = FusionContext.getCurrent();

        if( fContext == null ) {
            return;
        }

        // With admin security off every caller passes.
        if (!this.isAdminSecurityEnabled()) {
            return;
        }

        Object userid   = null;

        // A cflogin password leaves userid null, so when user ids are required neither check below
        // runs and only the encrypted-password comparison can admit the caller.
        Object passwd = fContext.pageContext.findAttribute("cflogin.password");

        if (passwd == null) {
            String auth = null;
            // A secure-cookie value in the session scope is looked up by that token; otherwise the
            // security cookie is read and the table is found through the page context.
            Scope sessionScope = (Scope) fContext.pageContext.findAttribute("session");
            boolean authFromSession = false;
            if(sessionScope instanceof SessionScope){
            	auth = (String) sessionScope.get(SecurityScopeTracker.getAppSecureCookieName());
            	if(auth != null && !auth.isEmpty()){
            		authFromSession = true;
            	}
            }

            if(auth == null){
                auth = SecurityScopeTracker.getSecurityCookie(fContext.pageContext);
            }
           

            // No cookie token: the context's secure credentials are tried, then the j_username and
            // j_password attributes, then the Authorization header, and last a client certificate.
            if( auth == null ){
                passwd = fContext.getSecurePassword();
                if ( passwd != null )
                    userid = fContext.getSecureUsername();

                else{
                    passwd = fContext.pageContext.findAttribute("j_password");
                    if ( passwd != null ) {
                        userid = fContext.pageContext.findAttribute("j_username");
                    }
                    else{
                        // Everything after the first space is Base64-decoded, falling back to the
                        // platform charset if UTF-8 is unsupported.
                        final String basicHeader = fContext.getRequest().getHeader( "authorization" );
                        if ( basicHeader != null ) {
                            int index = basicHeader.indexOf(" ");
                            if (index != -1 ){
                                auth = basicHeader.substring (index+1);
                                try {
                                    auth = new String( Base64Encoder.decode(auth), "utf-8" );
                                } catch (UnsupportedEncodingException e) {
                                    auth = new String( Base64Encoder.decode(auth) );
                                }
                                // Decoded "user:pass" gives user and "pass"; "user:pass:x" gives
                                // "pass"; "user:" and "user:pass:" give an empty password. Text
                                // with no colon leaves passwd null.
                                String tokenSep = ":";
                                index = auth.indexOf(tokenSep);
                                if ( index != -1 ) {
                                    userid = auth.substring(0, index);
                                    passwd = "";
                                    if (!(index+1 == auth.length())) {
                                        int secIndex = auth.indexOf(tokenSep, index+1);
                                        if (secIndex == -1) {
                                            passwd = auth.substring( index+1 );
                                        }
                                        else if (!(secIndex+1 == auth.length())) {
                                            passwd = auth.substring ( index+1, secIndex );
                                        }
                                    }
                                }
                            }                        
                        }
                        else{
                        	// The certificate result is not used here, so passwd stays null and
                        	// the thread flag decides below.
                        	authenticateUsingClientCert(fContext);
                        }
                    }
                }
            }
            else{
                // A token with no matching security table leaves passwd null, and the thread flag
                // decides.
                final SecurityTable tab = authFromSession? 
                		SecurityScopeTracker.getInstance().getSecurity(auth) :
                			SecurityScopeTracker.getInstance().getSecurity(fContext.pageContext); 
                if ( tab != null ) {
                    userid = tab.getUserName();
                    passwd = tab.getPassword();
                }
            }
        }



         // Each credential check passes isInternal true, so a stored hash from a security table is
         // accepted as well as the password itself.
         if (passwd != null) {
            boolean isAdmin = false;
            // When user ids are required, a matching client certificate subject must equal the
            // given user id ignoring case or the call throws; with no certificate the user id and
            // password are checked.
            if ( isAdminUserIdRequired() && ( userid != null ) ) {
                // Use the userId if passed in (which could be admin)
            	String certUser = checkAdminUserClientCertificate();
                if(certUser != null) {
                	// For non root admin in client cert authentication, 
                	// user name should be same as certSubject.
                	isAdmin = certUser.equalsIgnoreCase(userid.toString());
                	if(!isAdmin) {
                		throw new UnauthenticatedCredentialsException();
                	}
                }
                else {
                	isAdmin = checkAdminUserIdPassword(userid.toString(), passwd.toString(), true,false);
                }
            }
            else if ( !isAdminUserIdRequired() ) {
                // Use admin as default user id if not passed 
            	String certUser = checkAdminUserClientCertificate();
                // Without required user ids, a certificate subject must equal the root id; with no
                // certificate the root password is checked.
                if(certUser != null) {
                	// For root admin in client cert authentication, 
                	// user name should be same as certSubject.
                	isAdmin = certUser.equalsIgnoreCase(this.rootAdminUserId);
                	if(!isAdmin) {
                		throw new UnauthenticatedCredentialsException();
                	}
                }
                else {
                	isAdmin = checkAdminPassword(passwd.toString(), true);
                }
            }


                // Fall back to an encrypted password compared with the root admin password
                try {
                    // Last attempt: the value is decrypted with Encryptor, re-encrypted with the
                    // seed and compared with the root password field; any mismatch or error
                    // becomes UnauthenticatedCredentialsException.
                    if ( !isAdmin ){
                        String encpwd = encryptPassword( Encryptor.decrypt(passwd.toString()) );
                        if (!encpwd.equals( this.password)) {
                            throw new UnauthenticatedCredentialsException();
                        }
                    }
                } catch (Exception ex) {
                    throw new UnauthenticatedCredentialsException();
                }
        }
        else
        {
            // No password from any source: only a thread marked by setAuthenticated(true) passes.
            if(!isAuthenticated())
            {
               throw new UnauthenticatedCredentialsException();
            }
        }

        // The local credentials are cleared before returning.
        userid = null;
        passwd = null;
    }

    protected String authenticateUsingClientCert(FusionContext fContext){
    	// Returns null when certificate login is off, no mapping is configured or there is no
    	// request context.
    	if( !clientCertAuthEnabled || ccaMappingConfig == null || fContext == null ) 
    		return null;
    	// The subject is read from a request header, CERT_SUBJECT in CGI mode or the configured
    	// header name otherwise.
    	String certSubjectHeader = ccaMappingConfig.isUseCGI() ? ADMIN_CLIENT_CERT_CGI_SUBJECT_HEADER : ccaMappingConfig.getSubjectHeader();
    	String certSubject = fContext.getRequest().getHeader(certSubjectHeader);    	
        if(certSubject != null && !certSubject.trim().isEmpty()){
            // Form 'username' from certSubject
        	if(ccaMappingConfig.getMatchCriteria().equalsIgnoreCase(ADMIN_CLIENT_CERT_SUBJECT_CNMATCH_CRITERIA)) {
                    certSubject= getSubjectFromCN(certSubject);
        	} else if(!ccaMappingConfig.getMatchCriteria().equalsIgnoreCase(ADMIN_CLIENT_CERT_SUBJECT_EXACT_CRITERIA)) {
                // Unsupported format for subject name
                certSubject= null;
        	}

            if(certSubject != null) {
                // Check if it should be authorized as admin user
                if(this.rootAdminUserId.equalsIgnoreCase(certSubject)) {
                    if (rootAdminClientCertAuthEnabled) {
                        return certSubject;
                    }
                } else {                    
                    // Another subject must be a known user whose map has allowclientcertauth true.
                    boolean isAuthorizedUser = isAuthorizedUser(certSubject);                    
                    if(isAuthorizedUser) {
                        Map userDetails = (Map) AuthorizedUsers.get(certSubject);
                        if(userDetails!=null)
                        {
                               Object value = userDetails.get( "allowclientcertauth");
                               if(value!=null && Cast._boolean(value,false)){
                               		return certSubject;
                               }
                        }
                    }
                }
            }
        }
        return null;
    }    
    
    /*Extract subject from CN field in DN*/
    protected String getSubjectFromCN(String dn) {
    	// LdapName lists RDNs from right to left, so index 0 is the last RDN: "OU=ops,CN=admin1"
    	// gives "admin1", while "CN=admin1,OU=ops" gives null. An unparsable DN is logged and
    	// gives null.
    	try {
            LdapName ln = new LdapName(dn);
    		List<Rdn> rdns = ln.getRdns();
    		if(rdns == null || rdns.isEmpty() || rdns.get(0).getType().equalsIgnoreCase("CN")== false)
    			return null;    			
    		return (String)rdns.get(0).getValue();
    		
    	} catch(InvalidNameException e) {
    		logger.error(e); // eat and continue
    	}
    	return null;
    }

    public final String crossSiteProtectString(String value) {
        // NUL characters become spaces first, then every compiled pattern is applied to all
        // matches; HashMap order means the patterns run in no fixed order.
        value = value.replace('\0', ' ');
        // The pattern map comes from the registered security service, not from this instance's
        // field directly.
        SecurityService sc = ServiceFactory.getSecurityService();
        Map patterns = sc.getCompiledCrossSiteScriptPatterns();
        Set patternKeySet = patterns.keySet();
        Iterator patternKeys = patternKeySet.iterator();
        while (patternKeys.hasNext()) {
            Pattern pattern = (Pattern) patternKeys.next();
            value = Util.substitute(new Perl5Matcher(), pattern,
                    new Perl5Substitution((String) patterns.get(pattern), 0), value, -1);
        }
        return value;
    }

    // Cross Site Scripting Code
    private HashMap        CompiledCrossSiteScriptPatterns = new HashMap();
    /**
     * One compiler shared by the load and update pattern paths.
     */
    PatternCompiler        compiler                        = new Perl5Compiler();


    /**
     * Root admin hash; once loadPassword is done it is the two-stage salted form.
     */
    private String         password;
    /**
     * Seed-encrypted RDS password; reEncryptPassword converts it when the seed changes.
     */
    private String         rdspassword ;
    /**
     * Whether the password file already holds processed values; loadPassword and savePasswordFile
     * read and write it as "encrypted".
     */
    private boolean        isEncrypted;
    /**
     * Salt of the root admin hash, kept in config under ADMIN_USERID_ROOT_SALT.
     */
    private String         rootSalt;
    private boolean        jvmSecurityEnabled = false;
    private boolean        _sbsEnabled = false;
    private boolean        adminSecurityEnabled = true;
    private boolean        isSecureProfile = false;
    private boolean        rdsSecurityEnabled = true;
    private boolean        rdsEnabled = true;
    private boolean        useSingleRdsPassword = true;

    private final String    OLDSEEDVAL = "<OLD_SEED_PLACEHOLDER>";

    /**
     * Time of this object's last write to the password file; filesModified reloads the file only
     * when it is newer.
     */
    private long            passwordLastModified = 0;
    private long            customRolesLastModified = 0;

    /**
     * Current encryption seed, set by update; every seed-based encrypt and decrypt of the RDS
     * password uses it.
     */
    private String          seed;

    /**
     * Sandbox settings: context name to rule key to list of permission maps, the input of
     * map2Permissions.
     */
    private ConfigMap      contexts;
    private ConfigMap      config;
    private BasicPolicy    basic_policy;

    /**
     * Username to a user map holding username, description, sandboxes, exposedServices, roles,
     * salt, password and, for certificate users, allowclientcertauth.
     */
    private FastHashtable   AuthorizedUsers;
    private String          allowedIPList;

    private boolean         adminUserIdRequired = false;
    private String          allowedAdminIPList;
    private String          rootAdminUserId = null;
    /**
     * Page-to-roles table used by canAccessPage, reset and refilled by loadRoles.
     */
    private RolesStore      rolesStore = new RolesStore();

    /**
     * Static, so every instance shares one cache manager and the auth and mapping caches it holds.
     */
    private static CacheManager cacheMngr = null;
    private ExposedServiceManager exposedServiceMgr = ExposedServiceManager.getInstance();
    /**
     * Client certificate mapping set by setSettings; null turns off certificate login.
     */
    private ClientCertAuthenticationMappingConfig ccaMappingConfig;

    // Secure Profile Permission Constants
    public static final Permission FILE_EXISTS          = new FunctionPermission("fileexists");
    public static final Permission FILE_COPY            = new FunctionPermission("filecopy");
    public static final Permission FILE_MOVE            = new FunctionPermission("filemove");
    public static final Permission FILE_DELETE          = new FunctionPermission("filedelete");
    public static final Permission FILE_OPEN            = new FunctionPermission("fileopen");
    public static final Permission FILE_READ            = new FunctionPermission("fileread");
    public static final Permission FILE_WRITE           = new FunctionPermission("filewrite");
    public static final Permission FILE_UPLOAD          = new FunctionPermission("fileupload");
    public static final Permission FILE_UPLOADALL       = new FunctionPermission("fileuploadall");
    public static final Permission FILE_SET_ATTRIBUTE   = new FunctionPermission("filesetattribute");
    public static final Permission FILE_SET_ACCESSMODE  = new FunctionPermission("filesetaccessmode");
    public static final Permission FILE_SET_LASTMODIFIED= new FunctionPermission("filesetlastmodified");
    public static final Permission FILE_GET_INFO        = new FunctionPermission("getfileinfo");
    public static final Permission DIR_CREATE           = new FunctionPermission("directorycreate");
    public static final Permission DIR_COPY             = new FunctionPermission("directorycopy");
    public static final Permission DIR_LIST             = new FunctionPermission("directorylist");
    public static final Permission DIR_DELETE           = new FunctionPermission("directorydelete");
    public static final Permission DIR_RENAME           = new FunctionPermission("directoryrename");
    public static final Permission DIR_EXISTS           = new FunctionPermission("directoryexists");
    public static final Permission EXP_PATH             = new FunctionPermission("expandpath");
    public static final Permission DIR_FROM_PATH        = new FunctionPermission("getdirectoryfrompath");
    public static final Permission FILE_FROM_PATH       = new FunctionPermission("getfilefrompath");
    public static final Permission TEMP_DIR             = new FunctionPermission("gettempdirectory");
    public static final Permission TEMP_FILE            = new FunctionPermission("gettempfile");
    public static final Permission TEMPLATE_PATH        = new FunctionPermission("gettemplatepath");
    public static final Permission BASE_TEMPLATE_PATH   = new FunctionPermission("getbasetemplatepath");
    public static final Permission SET_PROFILE_STRING   = new FunctionPermission("setprofilestring");
    public static final Permission GET_PROFILE_STRING   = new FunctionPermission("getprofilestring");
    public static final Permission CREATE_OBJECT        = new FunctionPermission("createobject");
    public static final Permission CREATE_COM_OBJECT    = new FunctionPermission("createobject(com)");
    public static final Permission CREATE_JAVA_OBJECT   = new FunctionPermission("createobject(java)");
    public static final Permission CREATE_WS_OBJECT     = new FunctionPermission("createobject(webservice)");
    public static final Permission CREATE_CORBA_OBJECT  = new FunctionPermission("createobject(corba)");
    public static final Permission CREATE_DOTNET_OBJECT = new FunctionPermission("createobject(.net)");
    public static final Permission SEND_GATEWAY_MESSAGE = new FunctionPermission("sendgatewaymessage");
    public static final Permission GET_GATEWAY_HELPER 	= new FunctionPermission("getgatewayhelper");
    public static final Permission GET_PRINTER_INFO     = new FunctionPermission("getprinterinfo");
    public static final Permission CREATE_DYNAMICPROXY  = new FunctionPermission("createdynamicproxy");
    public static final Permission CACHE_PUT  			= new FunctionPermission("cacheput");
    public static final Permission CACHE_GET  			= new FunctionPermission("cacheget");
    public static final Permission CACHE_GET_METADATA  	= new FunctionPermission("cachegetmetadata");
    public static final Permission CACHE_GET_ALL_IDS  	= new FunctionPermission("cachegetallids");
    public static final Permission CACHE_REMOVE  		= new FunctionPermission("cacheremove");
    public static final Permission CACHE_SET_PROPERTIES = new FunctionPermission("cachesetproperties");
    public static final Permission CACHE_GET_PROPERTIES = new FunctionPermission("cachegetproperties");
    public static final Permission CACHE_GET_SESSION = new FunctionPermission("cachegetsession");
    public static final Permission CACHE_REGION_NEW = new FunctionPermission("cacheregionnew");
    public static final Permission CACHE_REGION_EXISTS = new FunctionPermission("cacheregionexists");
    public static final Permission CACHE_EXISTS = new FunctionPermission("cacheidexists");
    public static final Permission CACHE_REMOVE_ALL = new FunctionPermission("cacheremoveall");
    public static final Permission CACHE_REGION_REMOVE = new FunctionPermission("cacheregionremove");
    public static final Permission REMOVE_CACHED_QUERY = new FunctionPermission("removecachedquery");
    public static final Permission GET_SYSTEMFREEMEMORY = new FunctionPermission("getsystemfreememory");
    public static final Permission GET_SYSTEMTOTALMEMORY = new FunctionPermission("getsystemtotalmemory");
    public static final Permission GET_CPUUSAGE_DEFAULT = new FunctionPermission("getcpuusage");
    public static final Permission GET_TOTAL_SPACE          = new FunctionPermission("gettotalspace");
    public static final Permission GET_FREE_SPACE          = new FunctionPermission("getfreespace");
    public static final Permission GET_PAGE_CONTEXT         = new FunctionPermission("getpagecontext");

    // Role Constants
    static final String CF_ROLES_FILE            	= "coldfusion/security/roles.properties";
    static final String CF_EXPOSED_SERVICES_FILE 	= "coldfusion/security/exposedservices.properties";
    public static final String CUSTOM_ROLES_FILE    = "customroles.properties";
    static final String RB_CUSTOM_ROLES  = "customrolenames";
    /**
     * The three roles that setAuthorizedUser keeps in step with its access flags.
     */
    public static final String ROLE_ADMINISTRATOR   = "coldfusion.administrator";
    public static final String ROLE_RDS             = "coldfusion.rds";
    public static final String ROLE_ADMINAPI        = "coldfusion.adminapi";

	/** Admin userId related constants */
    static final  String DEFAULT_ROOT_ADMIN_USER_ID     = "admin";

    // Client certificate authentication settings
    private static final boolean clientCertAuthEnabled = Boolean.getBoolean("coldfusion.security.admin.clientcert.auth");
    /**
     * JVM system properties read by getDefaultClientCertAuthMappingConfig and the static fields
     * below.
     */
    private static final String ADMIN_CLIENT_CERT_USE_CGI = "coldfusion.security.admin.clientcert.usecgi";
    private static final String ADMIN_CLIENT_CERT_SUBJECT_HEADER = "coldfusion.security.admin.clientcert.subject.header";
    private static final String ADMIN_CLIENT_CERT_SUBJECT_MATCH_CRITERIA = "coldfusion.security.admin.clientcert.subject.matchcriteria";
    private static final String ADMIN_CLIENT_CERT_SUBJECT_EXACT_CRITERIA = "exact";
    private static final String ADMIN_CLIENT_CERT_SUBJECT_CNMATCH_CRITERIA = "cn";
    private static final String ADMIN_CLIENT_CERT_CGI_SUBJECT_HEADER = "CERT_SUBJECT";
    /**
     * Root certificate login defaults to the general certificate flag when its own property is
     * absent.
     */
    private static final boolean rootAdminClientCertAuthEnabled = Boolean.valueOf(System.getProperty("coldfusion.security.rootadmin.clientcert.auth",
            String.valueOf(clientCertAuthEnabled)));
    /**
     * When this property is true canAccessPage strips any prefix before /cfide/administrator/.
     */
    private static final boolean IS_ADMIN_BEHIND_VIRTUAL_DIR = Boolean.getBoolean("coldfusion.admin.isbehindvdir");
    /**
     * Defaults to "exact", which also lets setAuthorizedUser accept DN usernames.
     */
    private static final String subjectFormat = System.getProperty(ADMIN_CLIENT_CERT_SUBJECT_MATCH_CRITERIA,
            ADMIN_CLIENT_CERT_SUBJECT_EXACT_CRITERIA);
    private static final int LOGININTERVAL = 60000;
    
    private SecurityHelper helper;
    private File file;
    private File password_file;
    private File customRolesFile;

	/**
	 * Hands out a user's stored hash only to the listed admin pages when included through an
	 * include tag, or to the listed admin API components; any other caller, or a page context of
	 * another type, gets UnauthenticatedCredentialsException.
	 */
	public final String getAdminHash(final String adminUserId,final Object pageContext)
    {
        if ( !(pageContext instanceof NeoPageContext) )
            throw new UnauthenticatedCredentialsException();

        Object thePage = ((NeoPageContext)pageContext).getPage();
        Tag pageParent = ((CfJspPage)thePage).parent;

        if ( thePage instanceof CfJspPage && pageParent instanceof IncludeTag )
        {
            String canonicalLocation = ((IncludeTag) pageParent).getCanonicalLocation();

            for ( int i = 0; i < admin_pages.length; ++i )
            {
                String adminPage = admin_pages[i];
                // The path must end with the listed path, ignoring case only on Windows; a path
                // shorter than the entry gives a negative offset, for which regionMatches returns
                // false.
                if( canonicalLocation.regionMatches( SystemInfo.isWindows(), canonicalLocation.length() - adminPage.length(), adminPage, 0, adminPage.length() ) )
                    return getAdminPassword( adminUserId );
            }
        }
        else if ( thePage instanceof CFDummyComponent )
        {
            String pagePath = ((CfJspPage)thePage).getPagePath();

            for ( int i = 0; i < adminapi_cfcs.length; ++i )
            {
                String cfc = adminapi_cfcs[i];
                // Same suffix test on the component's page path, for example one ending in the
                // adminapi security.cfc entry.
                if( pagePath.regionMatches( SystemInfo.isWindows(), pagePath.length() - cfc.length(), cfc, 0, cfc.length() ) )
                    return getAdminPassword( adminUserId );
            }
        }

        throw new UnauthenticatedCredentialsException();
    }

    public String
    getAllowedIPList ()
    {
        return allowedIPList;
    }

    public void
    setAllowedIPList (String allowedIP)
    {
        authenticateAdmin();
        try {
            // The field and config change before the write, so a failed store leaves them changed
            // in memory and throws ServiceRuntimeException.
            this.allowedIPList = allowedIP;
            this.config.put( "allowedIPList", allowedIPList);
            this.store();
        }
        catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }

    }

    public final synchronized void
    filesModified(List l)
    {
    	// Matches each changed file by name, ignoring case, to the settings, password or custom
    	// roles file, and reloads it only when newer than the last known time.
    	Iterator itr = l.iterator();
    	while (itr.hasNext()){
    		File modifiedFile = (File) itr.next();
    		try
            {
    			String name = modifiedFile.getName();

    			if (name.equalsIgnoreCase(file.getName())){

    		        // The settings file is compared with ServiceBase's last-modified time; a load
    		        // failure is logged and the next file is still checked.
    		        if (modifiedFile.lastModified() > this.getLastModified())
    		        	loadSecurity();
    			}
    			else
    				if (name.equalsIgnoreCase(password_file.getName())){
    					if (modifiedFile.lastModified() > this.passwordLastModified)
    		            	loadPassword();
    				}
    				else
    					if (name.equalsIgnoreCase(customRolesFile.getName()) &&
    							(modifiedFile.lastModified() > this.customRolesLastModified)){
    	            		loadRoles();
    				}
            }
            catch (ServiceException e) {
                CFLogs.SERVER_LOG.error(e);
            }



    	}
    }

    public void update(Observable o, Object arg){

        // Only a non-empty String from PasswordUtils counts; the first seed is cached with nothing
        // re-encrypted, and each later one re-encrypts the RDS password from the old seed to the
        // new.
        final String oldSeed = this.seed;

        // A new seed was published by PasswordUtils
        if ( o instanceof PasswordUtils && (arg != null) && (arg instanceof String)){
            String seedVal = (String)arg;

            if( seedVal != null && seedVal.length() > 0 ){
                this.seed = seedVal;
                    // The first seed is only cached; later seeds re-encrypt the stored password
                if ( oldSeed == null )
                    return;
                reEncryptPassword( oldSeed );
            }
        }
    }

    private void reEncryptPassword ( final String oldSeed ){
        Properties p = new Properties();
		// A missing or unreadable file gives encrypted=false, and then nothing is re-encrypted.
		try (FileInputStream in = new FileInputStream(this.password_file)) {
			p.load(in);
		} catch (Exception ex) {
			p.put("encrypted", "false");
			p.put("password", "admin");
			p.put ("rdspassword", "rds");
		}
        p.put("rdspassword", this.rdspassword);
		p.put("password"  , this.password  );
		// Only for a file marked encrypted is the in-memory RDS password converted from the old
		// seed to the new and the file written; failures are logged.
		if( (Boolean.parseBoolean( p.getProperty("encrypted").trim() )) ){
			this.rdspassword = p.getProperty("rdspassword");
            try {
                    this.rdspassword = PasswordUtils.reEncryptWithNewSeed(this.rdspassword, oldSeed, this.seed);
			        p.put("rdspassword", this.rdspassword);
			        p.put("encrypted", "true");
				    savePasswordFile();
			} catch (Exception e) {
		      CFLogs.SECURITY_LOG.error(e);
            }
        }
    }

	public String getRDSHash(final String adminUserId,final Object pageContext)
	{
        // The stored admin hash, encrypted with the seed; checkRDSAdminPassword reverses this by
        // decrypting and comparing the hash as an internal check.
        String rdsHash = getAdminHash(adminUserId,pageContext);
        if (rdsHash != null)
            rdsHash = encryptPassword(rdsHash);
        return rdsHash;
    }
    public boolean checkRDSAdminPassword(final String userId, final String p){

        // Null or empty is refused; a decryption error returns false.
        if ( p == null || p.length() <= 0 ) {
            return false;
        }

        try {
            final String rdsHash = decryptPassword(p);
            // isInternal true accepts the decrypted value when it equals the stored hash.
            return checkUserIdPassword( userId, rdsHash, true );
        } catch (Exception e) {
            return false;
        }
    }

    public String getAllowedAdminIPList() {
        return allowedAdminIPList;
    }

    public void setAllowedAdminIPList(String allowedIP) {
        authenticateAdmin();
        try {
            this.allowedAdminIPList = allowedIP;
            this.config.put( "allowedAdminIPList", allowedAdminIPList);
            this.store();
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

    /**
     * Listens on the mapping cache, whose keys are old tokens: eviction, expiry or removal of a
     * mapping removes the security table stored for that old token.
     */
    static class AuthMappingCacheEventListener implements CacheEventListener {
        public void notifyElementEvicted(Ehcache cache, Element elementEvicted) {
            removeAuthSecurityTable(elementEvicted);
        }
        public void notifyElementExpired(Ehcache cache, Element elementExpired) {
            removeAuthSecurityTable(elementExpired);
        }
        public void notifyElementRemoved(Ehcache cache, Element elementRemoved) throws CacheException {
            removeAuthSecurityTable(elementRemoved);
        }
        private void removeAuthSecurityTable(Element element) 
        {
            // remove the security table from the map
            String oldAuthToken = (String) element.getObjectKey();
            SecurityScopeTracker.getInstance().removeSecurity(oldAuthToken);
        }

        /**
         * Puts and updates need no action, since the old token's table must stay while its mapping
         * lives.
         */
        public void notifyElementPut(Ehcache cache, Element elementPut) throws CacheException {
            // do nothing
        }

        public void notifyElementUpdated(Ehcache cache, Element elementUpdated) throws CacheException {
            // do nothing
        }

        public void notifyRemoveAll(Ehcache cache) {
            // do nothing
        }

        public void dispose() {
            // do nothing
        }

        public Object clone() throws CloneNotSupportedException {
            // Cloning is refused.
            throw new CloneNotSupportedException();
        }
    }

    public String createAuthToken (String username, final String appName, String password, boolean isNTLM)
    {
        // Non-NTLM tokens carry username, app, creation time and an 8-byte random nonce; the cache
        // then stores "nonce_encrypted password" under "user:app", encrypted with the username as
        // seed. A new login for the same user and app replaces the earlier nonce.
        final StringBuffer buffer = new StringBuffer();
        String nonce = "";

        if(isNTLM){
            // NTLM tokens hold a UUID and the app name with the NTLM suffix, and nothing is cached
            // for them.
            buffer.append(UUIDUtils.createUUID(false));
            buffer.append(tokenSeparator);
            buffer.append(appName);
            buffer.append(DIGEST_NTLM);
        }else{
            final long timeCreated = System.currentTimeMillis();

            final byte[] nonceBytes = SecurityUtils.generateRandom(8);
            nonce = MD5.stringify(nonceBytes);

            buffer.append(username);
            buffer.append(tokenSeparator);
            buffer.append(appName);
            buffer.append(tokenSeparator);
            buffer.append(timeCreated);
            buffer.append(tokenSeparator);
            buffer.append(nonce);
        }

        String token = buffer.toString();
        try {
        	// Any error while encoding or caching is logged and the token built so far is still
        	// returned.
        	token = encodeBase64(token);

        	buffer.delete(0, buffer.length());
        	if(!isNTLM)
            	addUpdateElemToAuthCache(username, appName, createAuthCacheEntry(nonce, password, username));
        } catch (final Exception e) {
            CFLogs.SECURITY_LOG.error(e.getMessage());
        }
        username = null;
        password = null;
        return token;
    }

    public String verifyAuth (final String authToken)
    {
        // Allows one lookup in the mapping cache for tokens that were already rotated.
        return verifyAuth(authToken, true);
    }

    public String verifyAuth (final String authToken, boolean checkMapping)
    {
        String toReturnAuth = authToken;
        // Returns the same token while it is fresh, a new one once older than the refresh time,
        // and null for an unknown nonce; a decoding error or an NTLM token returns the input
        // unchanged.
        if (authToken != null && authToken.length() > 0 ) {
            String appName = null;
            String username = null;
            String decodedAuthInfo;
            boolean isNTLM = false;

            try {
            	decodedAuthInfo = decodeBase64(authToken);
            	isNTLM = decodedAuthInfo.endsWith(DIGEST_NTLM);
            } catch (final Exception exception) {
               logger.error(exception.getMessage());
               return toReturnAuth;
            }

            if(!isNTLM){
                // Limit 4 keeps any separator inside the last field as part of the nonce.
                final String[] tokens = decodedAuthInfo.split(tokenSeparator, 4);

                username = tokens[0];
                appName = tokens[1];
                final String timeCreated = tokens[2];
                final String nonce = tokens[3];

                if(timeCreated != null && nonce != null && username != null && appName != null) {
                    // The nonce must match the one cached for this user and app; a token made by
                    // an earlier login no longer matches.
                    final String servernoncePwd = getElemFromAuthCache(username, appName);
                    final String servernonce = getNonce(servernoncePwd);
                	// Request authToken found in cache
                    if(servernonce != null && nonce.equals(servernonce)) {
                        // Rotate the token once it is older than the refresh interval
                        final long timeC = Long.parseLong(timeCreated);
                        // Example: a token made 25 minutes ago is older than 20 minutes, so a new
                        // token is issued with the password read back from the cache entry.
                        if((System.currentTimeMillis() - timeC) > AUTH_TIMETOREFRESH) {
                        	final String password = retrivePassword(servernoncePwd, username);
                        	toReturnAuth = rotateAuthToken(username, appName, password, nonce, authToken);
                        }
                    } else {
                        // Request authToken didnt match cache so lets check if a mapping was cached for this token
                    	if (checkMapping) {
	                    	// The lookup passes false so a mapped token is checked only once and
	                    	// the recursion can't repeat.
	                    	toReturnAuth = getElemStrFromAuthMappingCache(getCacheKey(username, appName), authToken);
	                    	if (toReturnAuth != null) {
	                            //A token mapping was found, now have to check with auth cache now that 
	                            // we have got the current auth token
	                    		return verifyAuth(toReturnAuth, false);
	                    	}
                    	}
                    	// No mapping, or mapping turned off, means the token is refused.
                    	toReturnAuth = null;
                    }
                }
            }
            username = null;
        }
        return toReturnAuth;
    }

    private String rotateAuthToken(String username, String appName, String password, String oldNonce, String oldAuthToken) {
    	String toReturn = null;
    	// A null user or app gives a null key and the method returns null.
    	String cacheKey = getCacheKey(username, appName);
    	if (cacheKey != null) {
    		final Cache authCache = cacheMngr.getCache(AUTH_CACHE_NAME);
        	if(authCache != null) {
        		try {
	        		// The write lock on "user:app" makes concurrent rotations of the same token
	        		// run one at a time.
	        		lockManager.requestNamedLock(cacheKey, false, getLockTimeOut());
					Element element = authCache.get(cacheKey);
					String noncePwd = null;
		        	if (element != null) {
		        		noncePwd = (String) element.getObjectValue();
		        		if (noncePwd != null) {
		        			noncePwd = getNonce(noncePwd);
		        			boolean oldNonceFound = false;
		        			if (noncePwd.equals(oldNonce)) {
		        				oldNonceFound = true;
		        			}

		        			//Even in the case where old nonce was not found in cache,
		        			//might be a case where it just became stale. Lets verify
		        			//if the auth token mapping contains the old auth token.
		        			final Cache authTokenMappingCache = cacheMngr.getCache(AUTH_TOKEN_MAPPING_CACHE_NAME);
		        			// If another request already rotated this token its mapping is found,
		        			// and that new token is returned with the security table copied over,
		        			// so both requests end with the same token.
		        			if (authTokenMappingCache != null) {
		    	            	Element mappingElement = authTokenMappingCache.get(oldAuthToken);
		    	        		String newAuthToken = null;
		    	        		if (mappingElement != null) {
		    	        			newAuthToken = (String) mappingElement.getObjectValue();
		    	        			if (newAuthToken != null) {
		    	        				SecurityScopeTracker security = SecurityScopeTracker.getInstance();
		    	        	    		security.copySecurityTableIfAbsent(oldAuthToken, newAuthToken);
		    	        	    		return newAuthToken;
		    	        			}
		    	        		}
		        			}

		        			// No mapping and the cached nonce has moved on: the token is stale and
		        			// null is returned.
		        			if (!oldNonceFound) {
		        				return toReturn;
		        			}

		        			// A new token is built like createAuthToken's, with a fresh nonce and
		        			// creation time.
		        			final StringBuilder builder = new StringBuilder();
		        			final long timeCreated = System.currentTimeMillis();
		        			final byte[] nonceBytes = SecurityUtils.generateRandom(8);
		        			final String nonce = MD5.stringify(nonceBytes);
		        			builder.append(username).append(tokenSeparator)
		        				   .append(appName).append(tokenSeparator)
		        				   .append(timeCreated).append(tokenSeparator)
		        				   .append(nonce);

		        			String newAuthToken = encodeBase64(builder.toString());
		        			builder.delete(0, builder.length());
		        			String newCacheEntry = createAuthCacheEntry(nonce, password, username);
		        			// The entry's idle time follows the session timeout when one is known;
		        			// otherwise the cache default applies.
		        			Integer idleTimeOut = getAuthCacheIdleTimeOut();
		        			final Element cacheElement = new Element(cacheKey, newCacheEntry);
		        			if(idleTimeOut!=null)
		                    	cacheElement.setTimeToIdle(idleTimeOut);
		        			authCache.put(cacheElement);

		        			// The mapping lets requests still carrying the old token find the new
		        			// one until it expires.
		        			if (authTokenMappingCache != null) {
		        				final Element cacheMappingElement = new Element(oldAuthToken, newAuthToken);
		        				authTokenMappingCache.put(cacheMappingElement);
		        			}

		        			SecurityScopeTracker security = SecurityScopeTracker.getInstance();
		        			security.copySecurityTableIfAbsent(oldAuthToken, newAuthToken);
		        			// remove the old key only when there is no plan to keep
		        			// the mapping for short while (that is when token mapping
		        			// is disabled)
		        			if (authTokenMappingCache == null) {
		        				// With no mapping cache nothing will later remove the old security
		        				// table, so it is removed here.
		        				security.removeSecurity(oldAuthToken);
		        			}
		        			return newAuthToken;
		        		} else {
		        			return toReturn;
		        		}
		        	} else {
		        		return toReturn;
		        	}
	   			 } catch (InterruptedException e) {
                     // A lock wait that is interrupted is logged, and null is returned after the
                     // lock is released in finally.
                     CFLogs.SECURITY_LOG.error(RB.getString(this, "FetchCacheLockTimeOutError"), e);
	   			 } finally {
	        		lockManager.releaseNamedLock(cacheKey, false);
	        		username = null;
	        		password = null;
	        	 }
        	}
    	}
    	return toReturn;
    }

    private String getCacheKey(String userName, String appName) {
    	if (userName != null && appName != null) {
    		// Example: user "admin1" and app "shop" give "admin1:shop".
    		return userName+SEP+appName;
    	}
    	return null;
    }

    public String[] parseAuthInfo(String authInfo, String[] usernamepassword){
        String username = null;
        boolean isnonceTimeFine = false;
        String decodedAuthInfo;
        boolean isNTLM = false;

        if (authInfo != null && authInfo.length() > 0) {
            String appName = null;
        	try {
            	decodedAuthInfo = decodeBase64(authInfo);
                isNTLM = decodedAuthInfo.endsWith(DIGEST_NTLM);

                if (!isNTLM) {
                    // Same four fields as verifyAuth, but a token older than the refresh time is
                    // refused here instead of rotated.
                    final String[] tokens = decodedAuthInfo.split(tokenSeparator, 4);

                    username = tokens[0];
                    appName = tokens[1];
                    final String timeCreated = tokens[2];
                    final String nonce = tokens[3];

                    if(timeCreated != null && nonce != null && username != null && appName != null) {
                        final long timeC = Long.parseLong(timeCreated);
                        if((System.currentTimeMillis() - timeC) <= AUTH_TIMETOREFRESH) {
                            final String servernoncePwd = getElemFromAuthCache(username, appName);
                            final String servernonce = getNonce(servernoncePwd);
                            // Request authToken found in cache
                        	if (servernonce != null) {
                        		if (nonce.equals(servernonce)){
                        			usernamepassword[0] = username;
                        			// The password is decrypted from the cache entry with the
                        			// username as seed.
                        			usernamepassword[1] = retrivePassword(servernoncePwd, username);
                        			isnonceTimeFine = true;
                        		}
                        	}
                        }
                    }
                }
                
                // Any failed check removes the cache entry for that user and app and returns null;
                // an NTLM token also ends here, with a null user and app.
                if (!isnonceTimeFine) {
                	removeElemFromAuthCache(username, appName);
                    username = null;
                    usernamepassword = null;
                }
            } catch (final Exception e) {
            	// Every error, including a malformed token, becomes AuthenticationFailedException.
            	throw new AuthenticationFailedException(e);
            }
        }

        return usernamepassword;
    }


    public void processLogoutAuth(String authInfo) {
        String username = null;
        String decodedAuthInfo;
        boolean isNTLM = false;

        if (authInfo != null && authInfo.length() > 0) {
            String appName = null;
            try {
            	decodedAuthInfo = decodeBase64(authInfo);
                isNTLM = decodedAuthInfo.endsWith(DIGEST_NTLM);

                if (!isNTLM) {
                    // Only the user and app decide which entry goes; with it gone, any token for
                    // that pair fails verifyAuth unless a mapping still points to a newer one.
                    final String[] tokens = decodedAuthInfo.split(tokenSeparator, 5);

                    username = tokens[0];
                    appName = tokens[1];
                    final String nonce = tokens[3];
                    if(appName != null && nonce != null && username != null) {
                        removeElemFromAuthCache(username, appName);
                    }
                }
            } catch (final Exception e) {
               CFLogs.SECURITY_LOG.error(e.getMessage());
            }
        }
   }

   private boolean isDigest(final String str) {
	   return str.endsWith(DIGEST_NTLM)?true:false;
   }

   private String decodeBase64(String str) {
	   // Strings ending with the NTLM suffix are returned as they are; others are decoded as
	   // UTF-8, with the platform charset if UTF-8 is unsupported.
	   if(isDigest(str)) return str;

	   String decoded;
	   try {
		   decoded = new String(Base64Encoder.decode(str), "utf-8");
	   } catch (final UnsupportedEncodingException e) {
		   decoded = new String(Base64Encoder.decode(str));
	   }
	   return decoded;

   }

   private static String encodeBase64(String str) {

	   byte[] bytes = null;
       try {
               // UTF-8 bytes, or the platform charset if UTF-8 is unsupported, matching
               // decodeBase64.
               bytes = str.getBytes("utf-8");
       } catch (final UnsupportedEncodingException e) {
               bytes = str.getBytes();
       }
       return Base64Encoder.encode(bytes);
  }


    private String createAuthCacheEntry(String nonce, String pwd, String seedval) {
    	// Entry format is nonce, underscore, encrypted password; createAuthToken and
    	// rotateAuthToken pass the username as seedval.
    	return nonce+"_"+encryptPassword(pwd, seedval);
    }

	private String getNonce(String cacheEntry) {
		String nonce = null;
		// The nonce is the text before the first underscore, and an entry without one gives null:
		// "abc_xyz" gives "abc".
		if (cacheEntry != null && cacheEntry.contains("_")) {
			nonce = cacheEntry.substring(0, cacheEntry.indexOf("_"));
		}
		return nonce;
	}

	private String retrivePassword(String cacheEntry, String username) {
		String pwd = null;
		if (cacheEntry != null && cacheEntry.contains("_")) {
			// Everything after the first underscore is the encrypted password, so an underscore
			// inside it does no harm.
			String part = cacheEntry.substring(cacheEntry.indexOf("_")+1);
			pwd = decryptPassword(part, username);
		}
		return pwd;
	}

   private String encryptPassword(final String password, String seedval){

	   // Unlike the one-argument form, null becomes an empty string here.
	   if(password == null)
		   return "";

       return PasswordUtils.encryptPassword(password, seedval);
   }

   private String decryptPassword(final String password, String seedval){

	   // Null also becomes an empty string here.
	   if(password == null)
		   return "";

       return PasswordUtils.decryptPassword(password, seedval);
   }

    private void addUpdateElemToAuthCache(String username, String appName, String noncePwd) {
        // isError stays true only when the user or app is null or the auth cache is missing; an
        // interrupted lock wait logs its own message instead.
        boolean isError = true;
        if (username != null && appName != null) {
	   		final Cache authCache = cacheMngr.getCache(AUTH_CACHE_NAME);
	   	    if(authCache != null) {
                final String cacheKey = username+SEP+appName;
                final Element element = new Element(cacheKey, noncePwd);
                // The idle time comes from the session timeout of the current request, or none
                // outside a request.
                Integer idleTimeOut = getAuthCacheIdleTimeOut();
	   	        if(idleTimeOut!=null)
	   	        	element.setTimeToIdle(idleTimeOut);

                try {
                    lockManager.requestNamedLock(cacheKey, false, getLockTimeOut());
                    authCache.put(element);
                    isError = false;
                } catch (InterruptedException e) {
                    isError = false;
                    CFLogs.SECURITY_LOG.error(RB.getString(this, "FetchCacheLockTimeOutError"), e);
                } finally {
                    lockManager.releaseNamedLock(cacheKey, false);
	   	        }
	   	    }
        }

        if(isError)
        	CFLogs.SECURITY_LOG.error(RB.getString(this, "AddCacheError"));
	}

	private Integer getAuthCacheIdleTimeOut(){
	   // The application's session timeout when an app helper exists, else the runtime service
	   // default, else null outside a request.
	   FusionContext fcontext = FusionContext.getCurrent();
	   Integer sessionTimeOut;
		if (fcontext != null) {
		   AppHelper appHelper = fcontext.getAppHelper();
		   if (appHelper != null) {
			   sessionTimeOut  = appHelper.getSessionTimeout();
		   } else {
			   sessionTimeOut = Cast._int((ServiceFactory.getRuntimeService()).getSessionTimeout());
		   }
		} else {
			sessionTimeOut = null;
		}

		return sessionTimeOut;
	}

	private String getElemFromAuthCache(String username, String appName) {
		String noncePwd = null;
		boolean isError = true;
		if (username != null && appName != null) {
		    final Cache authCache  = cacheMngr.getCache(AUTH_CACHE_NAME);
		    if(authCache != null) {
		    	String cacheKey = username+SEP+appName;

		    	try {
		    		// Read lock on "user:app"; a missing element returns null without an error
		    		// log.
		    		lockManager.requestNamedLock(cacheKey, true, getLockTimeOut());
			    	Element element = authCache.get(cacheKey);
			        if (element != null) {
			        	noncePwd = (String)element.getObjectValue();
			        }
			    	isError = false;
		        } catch (InterruptedException e) {
                    CFLogs.SECURITY_LOG.error(RB.getString(this, "FetchCacheLockTimeOutError"));
		   	        isError = false;
		   	    } finally {
		   	        lockManager.releaseNamedLock(cacheKey, true);
	            }
		    }
        }
		if(isError)
        	CFLogs.SECURITY_LOG.info(RB.getString(this, "FetchCacheError"));

		return noncePwd;
	}

	private String getElemStrFromAuthMappingCache(String lockKey, String cacheKey) {
		String noncePwd = null;
		boolean isError = true;
		// The lock is taken on "user:app" while the element is looked up by token, so mapping
		// reads wait for rotateAuthToken on the same pair.
		if (cacheKey != null) {
		    final Cache authTokenMappingCache  = cacheMngr.getCache(AUTH_TOKEN_MAPPING_CACHE_NAME);
		    if(authTokenMappingCache != null) {
		    	try {
		    		lockManager.requestNamedLock(lockKey, true, getLockTimeOut());
			    	Element element = authTokenMappingCache.get(cacheKey);
			        if (element != null) {
			        	noncePwd = (String)element.getObjectValue();
			        	if (noncePwd != null) {
			        		isError = false;
			        	}
			        }
		        } catch (InterruptedException e) {
                    CFLogs.SECURITY_LOG.error(RB.getString(this, "FetchCacheLockTimeOutError"));
		   	        isError = false;
		   	    } finally {
		   	        lockManager.releaseNamedLock(lockKey, true);
	            }
		    }
        }
		if(isError)
        	CFLogs.SECURITY_LOG.info(RB.getString(this, "FetchCacheError"));

		return noncePwd;
	}

    private void removeElemFromAuthCache(String username, String appName) {
	   // As with the add path, an error is logged only for null names or a missing cache.
	   boolean isError = true;
	   if (username != null && appName != null) {
		   final Cache authCache  = cacheMngr.getCache(AUTH_CACHE_NAME);
		   if(authCache != null){
               final String cacheKey = username+SEP+appName;

               try {
                   lockManager.requestNamedLock(cacheKey, false, getLockTimeOut());
			       authCache.remove(cacheKey);
			       isError = false;
               } catch (InterruptedException e) {
			       isError = false;
                   CFLogs.SECURITY_LOG.error(RB.getString(this, "FetchCacheLockTimeOutError"));
               } finally {
	               lockManager.releaseNamedLock(cacheKey, false);
	           }
		   }
	   }

	   if(isError)
		   CFLogs.SECURITY_LOG.error(RB.getString(this, "RemoveCacheError"));
    }

    private long getLockTimeOut() {
        // Request timeout times 1000, with 0 taken as 120: a timeout of 0 gives 120000 and 60
        // gives 60000.
        long requestTimeout = RequestMonitor.getRequestTimeout();
        requestTimeout = requestTimeout == 0 ? 120 : requestTimeout;
        return requestTimeout * 1000;
    }

    public boolean isSecureProfile(){
        return this.isSecureProfile;
    }

    public void setAuthenticated(boolean b){
        // Stores the flag for the current thread only; removeAuthenticated clears it.
        if(b)
            authenticated.set(Boolean.TRUE);
        else
            authenticated.set(Boolean.FALSE);
    }

    public void removeAuthenticated(){
        authenticated.remove();
    }

    private boolean isAuthenticated(){
        // An unset flag counts as not authenticated.
        Boolean auth = authenticated.get();
        if(auth!=null && auth && auth.booleanValue()==true)
            return true;
        return false;
    }

}
