/*
 * Declares every operation of the security service that ServiceFactory hands out; callers get the
 * implementation last passed to setSecurityService, and that object answers each method below.
 * Several of them come in overloads that differ only by trailing flags, and the setters take raw
 * Vectors, a FastHashtable and ConfigMaps rather than typed collections.
 */
package coldfusion.server;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.BasicPolicy;
import coldfusion.util.FastHashtable;

import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The server's security service: admin and RDS passwords, authorized users and their roles,
 * sandbox permissions and login tokens.
 */
public interface SecurityService
{
    void authenticateAdmin();
    boolean canAccessAdministrator();
    boolean canAccessPage(String page);
    boolean canAccessRDS();
    /**
     * Overload of canAccessRDS that names the user to check, where the other form takes no
     * argument.
     */
    boolean canAccessRDS(String userId);
    boolean checkAdminPassword(String password);
    boolean checkAdminUserIdPassword(String userId, String password);
    /**
     * Same arguments as the two-argument form, plus the isHashed flag.
     */
    boolean checkAdminUserIdPassword(String userId, String password, boolean isHashed);
    boolean checkAuthorizedUsers(String username, String password);
    void checkPermission(Permission permission);
    boolean checkRDSUserIdPassword(String userId, String password);
    boolean checkRdsPassword(String password);
    String crossSiteProtectString(String s);
    String getAdminHash(String adminUserId, Object value);
    List getAllAdminRoles();
    AuthorizedUser getAuthorizedUser(String username);
    /**
     * Adds the includeSandboxSettings flag to the one-argument lookup.
     */
    AuthorizedUser getAuthorizedUser(String userId, boolean includeSandboxSettings);
    BasicPolicy getBasicPolicy();
    HashMap getCompiledCrossSiteScriptPatterns();
    Map getContexts();
    String getL10NRoleName(String role, String locale);
    Vector getRoles(String adminUserId);
    String getRootAdminUserId();
    Map getSettings();
    boolean getUseSingleRdsPassword();
    boolean isAdminSecurityEnabled();
    boolean isAdminUser();
    boolean isAdminUserIdRequired();
    boolean isJvmSecurityEnabled();
    boolean isRdsSecurityEnabled();
    boolean isRdsEnabled();
    boolean isRootAdminUser();
    boolean isSandboxSecurityEnabled();
    void setAdminPassword(String password);
    void setAdminSecurityEnabled(boolean enabled);
    void setAdminUserIdRequired(boolean required);
    void setRdsPassword(String password);
    void setRdsSecurityEnabled(boolean enabled);
    void setRdsEnabled(boolean enabled);
    void setSandboxSecurityEnabled(boolean sandboxSecurityEnabled);
    /**
     * The only setter declared to throw ServiceException, the checked failure that services' load
     * and store also report.
     */
    void setSettings(Map newSettings) throws ServiceException;
    void setUseSingleRdsPassword(boolean useSingle);
    void setAuthorizedUser(AuthorizedUser authUser);
    /**
     * The four vectors are passed as dataSourceList, fileResources, roleList and exposedServices,
     * in that order; the longer overload at the end of the interface adds isHashed and
     * allowClientCertAuth.
     */
    void setAuthorizedUser(String authUserId, String authPassword, String authDesc, boolean adminUser, boolean rdsUser, boolean adminApiUser, Vector dataSourceList, Vector fileResources, Vector roleList, Vector exposedServices);
    String getAllowedIPList();
    void setAllowedIPList(String allowedIPString);
    /**
     * Declared to throw any Exception, so callers must handle a general checked exception.
     */
    void setSeed(String seed) throws Exception;
    void setAuthorizedUsers(FastHashtable authorizedUsers);
    /**
     * Takes a ConfigMap, whose put and remove make the ServiceBase set as its listener store its
     * settings at once.
     */
    void setCrossSiteScriptPatterns(ConfigMap crossSiteScriptPatterns);
    void loadSandboxes(ConfigMap sandBoxes);
    String getRDSHash(String adminUserId, Object value);
    boolean checkRDSAdminPassword(String userId, String password);
    String createAuthToken(String username, String appName, String password, boolean isNTLM);
    void processLogoutAuth(String authInfo);
    String verifyAuth(String authInfo);
    String[] parseAuthInfo(String authInfo, String[] usernamePassword);
    String getAllowedAdminIPList();
    void setAllowedAdminIPList(String allowedAdminIPString);
    boolean isSecureProfile();
    boolean isRdsPasswordSet();
    void setAuthenticated(boolean isAuthenticated);
    void removeAuthenticated();
    boolean isAdminClientCertAuthEnabled();
    void setAuthorizedUser(String authUserId, String authPassword, String authDesc, boolean adminUser, boolean rdsUser, boolean adminApiUser, Vector dataSourceList, Vector fileResources, Vector roleList, Vector exposedServices, boolean isHashed, boolean allowClientCertAuth);
}
