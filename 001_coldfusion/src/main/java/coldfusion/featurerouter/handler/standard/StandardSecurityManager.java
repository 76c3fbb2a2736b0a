/*
 * Adapts a coldfusion.security.SecurityManager to the SecurityService interface. The constructor
 * builds one inner manager from the given settings, password and custom-roles files, working
 * directory, security helper and servlet context. Every method forwards its arguments to the
 * same-named method on that manager and returns its result unchanged. The wrapper holds no state
 * beyond that reference, so settings, users and authentication state all live in the inner
 * manager. Only load and store add anything of their own, by locking on this wrapper before
 * forwarding.
 */
package coldfusion.featurerouter.handler.standard;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.BasicPolicy;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;

/**
 * SecurityService that delegates every call to an instance of
 * coldfusion.security.SecurityManager.
 */
public final class StandardSecurityManager extends ServiceBase implements SecurityService  {


	/**
	 * The single delegate built in the constructor; no method here reassigns it, so every call
	 * made through this wrapper reaches the same manager instance.
	 */
	coldfusion.security.SecurityManager securityManager = null;

    /**
     * Arguments are passed in the same order to the inner manager's constructor; any exception it
     * throws propagates out, and no wrapper is created.
     */
    public StandardSecurityManager(File settings, File password_file, File customRolesFile, String workingDir, SecurityHelper securityHelper, ServletContext context) {
		securityManager = new coldfusion.security.SecurityManager(settings, password_file, customRolesFile, workingDir, securityHelper, context);
    }

	@Override
	public void authenticateAdmin() {
		securityManager.authenticateAdmin();
	}

	@Override
	public boolean canAccessAdministrator() {
		return securityManager.canAccessAdministrator();
	}

	@Override
	public boolean canAccessPage(String page) {
		return securityManager.canAccessPage(page);
	}

	@Override
	public boolean canAccessRDS() {
		return securityManager.canAccessRDS();
	}

	/**
	 * Overload that takes a user id; the no-argument form above forwards without one, so which
	 * user it checks is decided entirely by the inner manager.
	 */
	@Override
	public boolean canAccessRDS(String userId) {
		return securityManager.canAccessRDS(userId);
	}

	@Override
	public boolean checkAdminPassword(String password) {
		return securityManager.checkAdminPassword(password);
	}

	@Override
	public boolean checkAdminUserIdPassword(String userId, String password) {
		return securityManager.checkAdminUserIdPassword(userId, password);
	}
	
	/**
	 * Variant with an isHashed flag forwarded as given; the two-argument overload above omits it,
	 * leaving the default to the inner manager.
	 */
	@Override
	public final boolean checkAdminUserIdPassword(String userId, String password, boolean isHashed) {
		return securityManager.checkAdminUserIdPassword(userId, password, isHashed);
	}

	public String checkAdminUserClientCertificate() {
		return securityManager.checkAdminUserClientCertificate();
	}

	@Override
	public boolean checkAuthorizedUsers(String username, String password) {
		return securityManager.checkAuthorizedUsers(username, password);
	}

	@Override
	public void checkPermission(Permission permission) {
		 // Returns nothing, so a refused permission can only surface as whatever the inner call
		 // throws; that exception passes through uncaught.
		 securityManager.checkPermission(permission);
	}

	@Override
	public boolean checkRDSUserIdPassword(String userId, String password) {
		return securityManager.checkRDSUserIdPassword(userId, password);
	}

	@Override
	public boolean checkRdsPassword(String password) {
		return securityManager.checkRdsPassword(password);
	}

	@Override
	public String crossSiteProtectString(String s) {
		return securityManager.crossSiteProtectString(s);
	}

	@Override
	public String getAdminHash(String adminUserId, Object value) {
		return securityManager.getAdminHash(adminUserId, value);
	}

	@Override
	public List getAllAdminRoles() {
		return securityManager.getAllAdminRoles();
	}

	/**
	 * Returns the inner manager's table as is; this wrapper makes no copy of it.
	 */
	public final FastHashtable getAuthorizedUsers() {
		return securityManager.getAuthorizedUsers();
	}
	@Override
	public AuthorizedUser getAuthorizedUser(String username) {
		return securityManager.getAuthorizedUser(username);
	}

	/**
	 * Overload with includeSandboxSettings, forwarded unchanged; the one-argument form above
	 * leaves that choice to the inner manager.
	 */
	@Override
	public final AuthorizedUser getAuthorizedUser(String userId, boolean includeSandboxSettings) {
		return securityManager.getAuthorizedUser(userId, includeSandboxSettings);
	}

	@Override
	public BasicPolicy getBasicPolicy() {
		return securityManager.getBasicPolicy();
	}

	@Override
	public HashMap getCompiledCrossSiteScriptPatterns() {
		return securityManager.getCompiledCrossSiteScriptPatterns();
	}

	@Override
	public Map getContexts() {
		return securityManager.getContexts();
	}
	
	public final Map getAllExposedServices() {
		return securityManager.getAllExposedServices();
	}
	
	@Override
	public String getL10NRoleName(String role, String locale) {
		return securityManager.getL10NRoleName(role, locale);
	}

	@Override
	public Vector getRoles(String adminUserId) {
		return securityManager.getRoles(adminUserId);
	}

	@Override
	public String getRootAdminUserId() {
		return securityManager.getRootAdminUserId();
	}

	@Override
	public Map getSettings() {
		return securityManager.getSettings();
	}

	@Override
	public boolean getUseSingleRdsPassword() {
		return securityManager.getUseSingleRdsPassword();
	}

	@Override
	public boolean isAdminSecurityEnabled() {
		return securityManager.isAdminSecurityEnabled();
	}

	@Override
	public boolean isAdminUser() {
		return securityManager.isAdminUser();
	}
	
	@Override
	public boolean isAdminUserIdRequired() {
		return securityManager.isAdminUserIdRequired();
	}

	@Override
	public boolean isJvmSecurityEnabled() {
		return securityManager.isJvmSecurityEnabled();
	}

	@Override
	public boolean isRdsSecurityEnabled() {
		return securityManager.isRdsSecurityEnabled();
	}

	@Override
	public boolean isRdsEnabled() {
		return securityManager.isRdsEnabled();
	}

	@Override
	public boolean isRootAdminUser() {
		return securityManager.isRootAdminUser();
	}

	@Override
	public boolean isSandboxSecurityEnabled() {
		return securityManager.isSandboxSecurityEnabled();
	}

	@Override
	public void setAdminPassword(String password) {
		securityManager.setAdminPassword(password);
	}

	@Override
	public void setAdminSecurityEnabled(boolean enabled) {
		securityManager.setAdminSecurityEnabled(enabled);
	}

	@Override
	public void setAdminUserIdRequired(boolean required) {
		securityManager.setAdminUserIdRequired(required);
	}

	@Override
	public void setRdsPassword(String password) {
		securityManager.setRdsPassword(password);
	}

	@Override
	public void setRdsSecurityEnabled(boolean enabled) {
		securityManager.setRdsSecurityEnabled(enabled);
	}

	@Override
	public void setRdsEnabled(boolean enabled) {
		securityManager.setRdsEnabled(enabled);
	}

	@Override
	public void setSandboxSecurityEnabled(boolean sandboxSecurityEnabled) {
		securityManager.setSandboxSecurityEnabled(sandboxSecurityEnabled);
	}

	@Override
	public void setSettings(Map newSettings) throws ServiceException {
		// A ServiceException from the inner manager passes straight through to the caller.
		securityManager.setSettings(newSettings);
	}

	@Override
	public void setUseSingleRdsPassword(boolean useSingle) {
		securityManager.setUseSingleRdsPassword(useSingle);
	}
	
	/**
	 * Synchronized on this wrapper, so load and store calls made through it run one at a time;
	 * calls that reach the inner manager another way are not covered by this lock.
	 */
	public final synchronized void load() throws ServiceException {
		securityManager.load();
	}
	
	/**
	 * Shares the wrapper's lock with load, so a store through this object never overlaps a load
	 * through it.
	 */
	public synchronized void store() throws ServiceException {
		securityManager.store();
	}
	
	@Override
	public final void setAuthorizedUser(AuthorizedUser authUser) {
		securityManager.setAuthorizedUser(authUser);
	}
	
	/**
	 * Ten-argument form; the twelve-argument overload at the end adds isHashed and
	 * allowClientCertAuth, and each forwards to the matching inner overload.
	 */
	@Override
	public final void setAuthorizedUser(String authUserId, String authPassword, String authDesc, boolean adminUser, boolean rdsUser, boolean adminApiUser, Vector dataSourceList, Vector fileResources, Vector roleList, Vector exposedServices) {
		securityManager.setAuthorizedUser(authUserId, authPassword, authDesc, adminUser, rdsUser, adminApiUser, dataSourceList, fileResources, roleList, exposedServices);
	}

	@Override
	public String getAllowedIPList(){
		return securityManager.getAllowedIPList();
	}
	
	@Override
	public void setAllowedIPList(String allowedIPString){
		securityManager.setAllowedIPList(allowedIPString);
	}
	
	/**
	 * Declares Exception, so callers must handle any checked exception the inner manager raises.
	 */
	@Override
	public void setSeed(String seed) throws Exception{
		securityManager.setSeed(seed);
	}
	
	@Override
	public void setAuthorizedUsers(FastHashtable authorizedUsers){
		securityManager.setAuthorizedUsers(authorizedUsers);
	}
	
	@Override
	public void setCrossSiteScriptPatterns(ConfigMap crossSiteScriptPatterns){
		securityManager.setCrossSiteScriptPatterns(crossSiteScriptPatterns);
	}
	
	@Override
	public void loadSandboxes(ConfigMap sandBoxes){
		securityManager.loadSandboxes(sandBoxes);
	}
	
	@Override
	public String getRDSHash(String adminUserId, Object value) {
		
		return securityManager.getRDSHash(adminUserId, value);
	}
	
	@Override
	public boolean checkRDSAdminPassword(String userId, String password) {
		
		return securityManager.checkRDSAdminPassword(userId, password);
	}

	@Override
	public String createAuthToken(String username, String appName,
			String password, boolean isNTLM) {
		// All four arguments, including isNTLM, go to the inner manager unchanged, and its token
		// string is returned as is.
		return securityManager.createAuthToken(username, appName, password, isNTLM);
	}

	@Override
	public void processLogoutAuth(String authInfo) {
		securityManager.processLogoutAuth(authInfo);
	}

	@Override
	public String verifyAuth(String authInfo) {
		return securityManager.verifyAuth(authInfo);
	}
	
	@Override
	public String[] parseAuthInfo(String authInfo, String[] usernamePassword) {
		 // The array passed in goes to the inner manager along with authInfo, and whatever array
		 // it returns comes back to the caller.
		 return securityManager.parseAuthInfo(authInfo, usernamePassword);
	}
	
	@Override
	public String getAllowedAdminIPList(){
		return securityManager.getAllowedAdminIPList();
	}
	
	@Override
	public void setAllowedAdminIPList(String allowedAdminIPString){
		securityManager.setAllowedAdminIPList(allowedAdminIPString);
	}
	
	@Override
	public boolean isSecureProfile(){
		return securityManager.isSecureProfile();
	}
	
	@Override
	public boolean isRdsPasswordSet(){
		return securityManager.isRdsPasswordSet();
	}
	
	@Override
	public void setAuthenticated(boolean isAuthenticated){
		securityManager.setAuthenticated(isAuthenticated);
	}
	
	@Override
	public void removeAuthenticated(){
		securityManager.removeAuthenticated();
	}
	
	public final void deleteAuthorizedUser(String userId){
		securityManager.deleteAuthorizedUser(userId);
	}

	@Override
	public boolean isAdminClientCertAuthEnabled() {
		return securityManager.isAdminClientCertAuthEnabled();
	}

	@Override
	public void setAuthorizedUser(String authUserId, String authPassword, String authDesc,
			boolean adminUser, boolean rdsUser, boolean adminApiUser, Vector dataSourceList,
			Vector fileResources, Vector roleList, Vector exposedServices,
			boolean isHashed, boolean allowClientCertAuth) {
		// Twelve-argument form adding isHashed and allowClientCertAuth; arguments keep their order
		// when forwarded.
		securityManager.setAuthorizedUser(authUserId, authPassword, authDesc, adminUser, rdsUser,
				adminApiUser, dataSourceList, fileResources, roleList, exposedServices, isHashed, allowClientCertAuth);
	}

}
