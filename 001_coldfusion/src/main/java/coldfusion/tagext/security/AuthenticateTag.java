/*
 * Works out who is making the request for a login tag body and, once the body is done, records the
 * resulting security table for later requests. doStartTag looks for credentials in a fixed order:
 * the j_username and j_password attributes, then the filter context's secure username and
 * password, then a token held in the session scope, then the security cookie, and finally the HTTP
 * authorization header. If a security table already exists for the token, the body is skipped.
 * Otherwise the name and password are exposed as cflogin.name and cflogin.password and the body
 * runs, where a nested UserTag can set the name, password and roles. doEndTag then stores the
 * table in the filter context and keeps its token in the session or a cookie, or logs out when no
 * table was set. cleanup resets the per-use fields in both release and doFinally.
 */
package coldfusion.tagext.security;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.SessionScope;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.wddx.Base64Encoder;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.tagext.TryCatchFinally;

public class AuthenticateTag extends GenericTag implements
        TryCatchFinally {

    /**
     * Scheme prefixes compared case-insensitively with the authorization header; Negotiate and
     * NTLM only mark the request as NTLM and yield no credentials.
     */
    private static final String NTLM = "NTLM";
    private static final String NEGOTIATE = "NEGOTIATE";
    private static final String BASIC = "BASIC";
    private static final long   serialVersionUID = 1L;

    private Scope  _sessionScope;
    private Scope  _applicationScope;

    private SecurityTable           _secTab;
    private SecurityScopeTracker    _securityScopeTracker   = null;

    private String _auth;
    private String _name;
    private String _password;
    private String _domain;        // domain for the security cookie
    private String _appToken = null;
    private boolean credenialsUpdated = false; //Flag to determine when build in
                                               //cflogin variables are updated
                                               //inside cflogin body
    private long   _maxInactiveInterval = 30 * 60 * 1000;
    /**
     * Set only when the header uses the Negotiate or NTLM scheme; createAuthToken turns it into
     * the last argument passed to the security service.
     */
    private boolean _isNTLM = false;
    private boolean isAdminAPI = false;
    /**
     * Replaces the first colon of decoded Basic credentials, so the username ends at the first
     * colon and any later colons stay in the password.
     */
    private static final String tokenSeparator = "\r";

    @Override
    public void release() {
        super.release();
        cleanup();
    }

    /**
     * Restores every per-use field to its default, with 30 * 60 * 1000 milliseconds (30 minutes)
     * for the idle interval, so a reused tag instance carries no credentials into its next use;
     * the scopes and tracker are not reset because doStartTag reassigns them.
     */
    private void cleanup() {
        credenialsUpdated   = false;
        _auth = null;
        _name = null;
        _password = null;
        _domain = null;
        _appToken = null;
        _maxInactiveInterval = 30 * 60 * 1000;
        _secTab = null;
        _isNTLM = false;
        isAdminAPI = false;
    }

    @Override
    public int doStartTag() {
        _securityScopeTracker   = SecurityScopeTracker.getInstance();

        String auth = null;
        // Both scopes are looked up on each start because storeSecurityKeyInSession and
        // setupSecurityContext depend on their concrete types.
        _sessionScope = (Scope) pageContext.findAttribute("session");
        _applicationScope = (Scope) pageContext.findAttribute("application");

        // May be null, in which case getApplicationToken falls back to the filter context's
        // application name.
        FusionContext.getCurrent().setApplicationToken(_appToken);


        SecurityService securityService = ServiceFactory.getSecurityService();

        // First priority, Form Login support via form variables
        if(auth == null) {
            String username = (String) pageContext.findAttribute("j_username");
            String password = (String) pageContext.findAttribute("j_password");
            // A posted username with no password still builds a token, using an empty password.
            if (username != null) {
                if (password == null) {
                    password = "";
                }
                auth = securityService.createAuthToken(username, getApplicationToken(), password, false);
                _auth = auth;
                setName(username);
                setPassword(password);
            }
            username = null;
            password = null;
        }

        //2nd priority, login variable in filter context object
        if(auth == null) {
            String username=fContext.getSecureUsername();
            String password=fContext.getSecurePassword();
            // Either value alone is enough; the missing one becomes an empty string.
            if (username != null || password != null) {
                if (username == null) {
                    username = "";
                }
                if (password == null) {
                    password = "";
                }
                auth = securityService.createAuthToken(username, getApplicationToken(), password, false);
                setName(username);
                setPassword(password);
                _auth = auth;
                username = null;
                password = null;
            }
        }

        //3rd priority, if login credentials are stored in the session, retrieve auth-token from the session.
        if(auth == null && storeSecurityKeyInSession()) {
            // The token is stored under the application's secure cookie name; _secTab stays null
            // when the tracker has no table for it, which later lets the body run.
            auth = (String) _sessionScope.get(SecurityScopeTracker.getAppSecureCookieName());
            if(auth != null) {
                _secTab = _securityScopeTracker.getSecurity(auth);
            }
        }
        //4th priority, If auth token not found in the session, try retrieving the security cookie
        if (auth == null) {
            auth = SecurityScopeTracker.getSecurityCookie(pageContext);
            if (auth != null) // if the cookie is found, retrieve the secure table for the authentication token from cookie
            {
                _secTab = _securityScopeTracker.getSecurity(auth);
            }

        }//if
        //5th priority, Check BASIC/DIGEST authentication info in the header
        if (auth == null || (auth.length() == 0 && _secTab == null)) {
            String prevAuth = auth;
            auth = request.getHeader("authorization");
            if (auth == null) {
                auth = prevAuth;
            } else {
                int index = auth.indexOf(" ");
                String scheme = "";
                boolean hasspace = true;
                // For example, "Basic dXNlcjpwdw==" splits at the space, giving scheme "Basic" and
                // index 5; a header with no space is matched by prefix instead, and an unknown
                // prefix leaves index at -1, so no scheme applies.
                if (index != -1)
                    scheme = auth.substring(0, index);
                else {
                    hasspace = false; // negotiate or NTLM
                    String upperAuth = auth.toUpperCase();
                    if (upperAuth.startsWith(BASIC))
                        index = BASIC.length();
                    else if (upperAuth.startsWith(NEGOTIATE))
                        index = NEGOTIATE.length();
                    else if (upperAuth.startsWith(NTLM))
                        index = NTLM.length();
                    if (index != -1)
                        scheme = auth.substring(0, index);
                }
                // Any exception thrown while decoding or building the token is caught below and
                // treated as no credentials, so the body runs.
                try {
                    String username = null;
                    String password = null;
                    if (index != -1 && scheme.equalsIgnoreCase(BASIC))
                    { // basic auth
                        debug("logintag: BASIC AUTH");
                        if (hasspace) {
                            // With a space, the payload starts after it; without one, it starts
                            // right after the scheme prefix.
                            auth = auth.substring(index + 1);
                        } else {
                            auth = auth.substring(index);
                        }
                        auth = decodeBase64(auth);
                        auth = auth.replaceFirst(":", tokenSeparator); // user:password -> user\rpassword; the password may hold colons
                        int separatorIndex = auth.indexOf(tokenSeparator);
                        // With no separator, username and password stay null and the token is
                        // still built from those nulls.
                        if (separatorIndex != -1) {
                            if (!isDigest(auth)) {
                                username = auth.substring(0, separatorIndex);
                                password = auth.substring(separatorIndex + 1);
                            } else {
                                username = request.getRemoteUser(); // fall back to the remote user
                            }
                        }
                        auth = securityService.createAuthToken(username, getApplicationToken(),password,false);
                        _auth = auth;
                        // If the tracker already holds a table for this token, the body is skipped
                        // below.
                        _secTab = _securityScopeTracker.getSecurity(auth);
                        setName(username);
                        setPassword(password);
                        username = null;
                        password = null;
                    } else if (index != -1
                            && (scheme.equalsIgnoreCase(NEGOTIATE) || scheme.equalsIgnoreCase(NTLM)))
                    { // negotiate/NTLM auth
                        debug("login tag: DIGEST AUTH or NTLM");
                        // Negotiate and NTLM only set _isNTLM; auth becomes null so the body runs
                        // with no cflogin values.
                        auth = null;
                        _isNTLM = true;
                    } else {
                        // no authentication found
                        auth = null;
                    }
                } catch (Exception e) {
                    // don't need to do anything.
                    auth = null;
                }
            }
        }

        // No source supplied credentials, so the body runs and can authenticate the user itself.
        if (auth == null) {
            // no auth info found, check if they're trying to use cflogin.*
            CFLogs.SERVER_LOG.debug("no auth info found, executing cflogin...");
            return EVAL_BODY_INCLUDE;
        }

        // An existing table means the token is already authenticated; skipping the body keeps it,
        // and doEndTag refreshes its app token and idle interval.
        if (_secTab != null) {
            // Already authenticated
            // force skip body in already authenticated.
            return SKIP_BODY;
        }

        // see if there is an auth token we can rehydrate
        if (auth != null) {
            if (auth.length() > 0 && _name == null && _password == null) //Dont parseAuth if user/pass are set
            {
                CFLogs.SERVER_LOG.debug("auth:[<hidden>], apptoken:["+getApplicationToken()+"]");
                    // Recovers the name and password from a token taken from the session or cookie
                    // that had no table.
                    parseAuthUpdate(auth, securityService);
                }
            if (_name != null) {
                debug("logintag/username:"+_name);
                debug("logintag/password:<hidden>");
                // Exposes the credentials to the body under the cflogin prefix; doEndTag removes
                // the cflogin attribute afterwards.
                pageContext.setAttribute("cflogin.name", _name);
                pageContext.setAttribute("cflogin.password", _password);
            }
        }
        debug("unknown auth info found, executing cflogin...: " + pageContext.getAttribute("cflogin"));
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Asks the security service to split a token into username and password. A result with fewer
     * than two entries leaves the name, password and _auth unchanged, and a null or empty username
     * falls back to the request's remote user.
     */
    private void parseAuthUpdate(String auth, SecurityService securityService) {

        String username = null;
        String password = null;
        String[] usernamePassword = {username, password};
        usernamePassword = securityService.parseAuthInfo(auth, usernamePassword);
        if (usernamePassword != null && usernamePassword.length >= 2) {
            username = usernamePassword[0];
            password = usernamePassword[1];
            if ((username == null) || (username != null) && username.isEmpty())
            {
                username = request.getRemoteUser();
            }
            setName(username);
            setPassword(password);
        _auth = auth;
        }
    }

    /**
     * Called by a nested UserTag; a non-null table makes doEndTag treat the login as successful.
     */
    protected void setRoles(SecurityTable roles) {
        _secTab = roles;
    }

    protected void setName(String name) {
        _name = name;
    }

    protected void setPassword(String pwd) {
        _password = pwd;
    }

    protected String getPassword() {
        return _password;
    }

    protected String getName() {
        return _name;
    }
    /**
     * Marks the credentials as changed inside the body, so setupSecurityContext builds a fresh
     * token instead of reusing _auth.
     */
    protected void setCredentialsUpdated(boolean flag) {
        credenialsUpdated = true;
    }


    public void setIdleTimeOut(long idle) {
        _maxInactiveInterval = idle;
    }

    public void setApplicationToken(String token) {
        _appToken = token;
    }

    private String getApplicationToken() {
        // An explicitly set token wins; otherwise the filter context's application name is used.
        return _appToken != null ? _appToken : fContext.getApplicationName();
    }

    public void setCookieDomain(String domain) {
        _domain = domain;
    }


	public void setAdminAPI(boolean isAdminAPI) {
		this.isAdminAPI = isAdminAPI;
	}


    /**
     * Builds the token from the current name, password and application token, passing true as the
     * last argument only for Negotiate or NTLM requests.
     */
    private String createAuthToken() {
        String appName = getApplicationToken();
        String encrypToken;

        SecurityService securityService = ServiceFactory.getSecurityService();
        if (!_isNTLM) {
            encrypToken = securityService.createAuthToken(_name, appName, _password, false);
        } else {
            encrypToken = securityService.createAuthToken(_name, appName, _password, true);
        }
        return encrypToken;
    }

    private void setCFAuthorizationCookie(String token) {
        Cookie cook = SecurityScopeTracker.createSecurityCookie(pageContext, token);
        // The cookie domain is applied only when one was set on the tag.
        if (_domain != null) {
            cook.setDomain(_domain);
        }
        SecurityScopeTracker.setSecurityCookie(pageContext, cook);
    }

    private boolean isDigest(String str) {
        return str.endsWith(":DIGEST-NTLM");
    }

    /**
     * Values ending in ":DIGEST-NTLM" pass through undecoded; otherwise the Base64 bytes are read
     * as UTF-8, falling back to the platform charset if UTF-8 is unsupported.
     */
    private String decodeBase64(String str) {
        if (isDigest(str)) {
            return str;
        }

        String sr;
        try {
        sr = new String(Base64Encoder.decode(str), "utf-8");
        } catch (UnsupportedEncodingException e) {
            sr = new String(Base64Encoder.decode(str));
        }

        return sr;
    }

    /**
     * True only when both scopes are the concrete session and application types and the
     * application asks to keep login credentials in the session; otherwise the token goes into a
     * cookie.
     */
    private boolean storeSecurityKeyInSession(){
        boolean rc = false;

        if(  _sessionScope instanceof SessionScope 
        && _applicationScope instanceof ApplicationScope
        && ((ApplicationScope)_applicationScope).getStoreloginCredentialInSession() == true) {
            rc = true;
        }
        return rc;
    }

    /**
     * Reuses the token from doStartTag unless the body changed the credentials or no non-empty
     * token exists. Admin API calls only flag the security service as authenticated and store
     * nothing. Otherwise the table is registered under the token, and the token is kept in the
     * session or a cookie.
     */
    private void setupSecurityContext(SecurityTable table) {
        String securityToken = _auth;
        if(credenialsUpdated || securityToken == null || (securityToken != null && securityToken.length() == 0)) {
            securityToken = createAuthToken();
        }

		if (isAdminAPI) {
			ServiceFactory.getSecurityService().setAuthenticated(true);
		} else {
            _securityScopeTracker.setSecurity(securityToken, table);
            if(storeSecurityKeyInSession()) {
                _sessionScope.put(SecurityScopeTracker.getAppSecureCookieName(),securityToken);
                // Overrides the interval doEndTag just set, making the table's idle limit one more
                // than the session's max inactive interval.
                table.setMaxInactiveInterval(((SessionScope)_sessionScope).getMaxInactiveInterval()+1);
            } else {
            // Now set the auth token in the cookie
            setCFAuthorizationCookie(securityToken);
            }
        }
    }

    @Override
    public int doEndTag() {
        try {
            // Non-null when a table was found at start or a UserTag set roles in the body.
            if (_secTab != null) {
                // authentication was successful.
                _secTab.setAppToken(getApplicationToken());
                _secTab.setMaxInactiveInterval(_maxInactiveInterval);
                fContext.setSecureTable(_secTab);

                // setup the authorization cookie
                if (_name != null && _name.length() > 0) {
                    // A token is stored only for a non-empty name; otherwise the table lives only
                    // in the filter context for this request.
                    setupSecurityContext(_secTab);
                }
            } else {
                // Without a table, the tracker logs the user out.
                _securityScopeTracker.logout(pageContext);
            }
        } finally {
            // always clean up cflogin.* attributes
            pageContext.removeAttribute("cflogin");
        }
        return EVAL_PAGE;
    }

    @Override
    public void doFinally() {
        super.doFinally();
        cleanup();
    }

    @Override
    public void doCatch(Throwable throwable) throws Throwable {
        // Rethrows unchanged; doFinally still runs cleanup afterwards.
        throw throwable;
    }
}
