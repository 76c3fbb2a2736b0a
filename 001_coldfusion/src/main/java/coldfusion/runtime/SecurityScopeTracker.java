package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import coldfusion.wddx.Base64Encoder;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.jsp.PageContext;

/**
 * Process-wide registry of SecurityTable objects keyed by login key. A scheduled agent sweeps out
 * expired tables every mSweepInterval milliseconds.
 */
public class SecurityScopeTracker
{ 

    /**
     * Created when the class loads, so the constructor schedules the first sweep as soon as the
     * tracker is first used.
     */
    private static SecurityScopeTracker instance = new SecurityScopeTracker();
    private SecurityCleanUpAgent msecurityCleanUpAgent;
    private coldfusion.server.SchedulerService mScheduler;
    /**
     * Number of milliseconds to wait before sweeping through
     * the security pool for expired security tables.
     * <br/>
     * Default: 10000 milliseconds
     */
    public int mSweepInterval = 10000;

    /**
     * A Hashtable synchronizes each call, because the pool is shared by request threads and the
     * sweep agent.
     */
    private Hashtable<String, SecurityTable> msecurityPool = null;

    /**
     * Constructor
     */
    private SecurityScopeTracker() 
    {
        msecurityPool = new Hashtable<String, SecurityTable>();
        msecurityCleanUpAgent = new SecurityCleanUpAgent();
        mScheduler  = ServiceFactory.getSchedulerService(); 
        // The first sweep runs mSweepInterval after construction, e.g. 10000 ms later. Each
        // cleanUp then schedules the next one.
        mScheduler.schedule(msecurityCleanUpAgent, System.currentTimeMillis()+mSweepInterval);
    }


    public static SecurityScopeTracker getInstance()
    {
        return instance;
    }

    /**
     * Returns true if the login key should be stored in the session scope,
     * i.e. a session scope exists and the application asks for credentials in the session.
     */
    private boolean storeSecurityKeyInSession(PageContext pageContext,Scope _sessionScope)
    {
        Scope _applicationScope = (Scope)pageContext.findAttribute("application");
        boolean storeInSession = false;

        // All three checks must pass. The casts are guarded by the instanceof tests.
        if ( (_sessionScope instanceof SessionScope) && (_applicationScope instanceof ApplicationScope) && ((ApplicationScope)_applicationScope).getStoreloginCredentialInSession() )
        {
            storeInSession = true;
        }
        return storeInSession;
    }  

    /**
     * Returns a SecurityTable object for the given key.
     * If no scope is found, then null is returned.
     * Also, updates last access time of SecurityTable.
     *
     * @param key  as String
     */
    public SecurityTable getSecurity(String key)
    {
        SecurityTable retval = msecurityPool.get(key);
        // no security table for this key
        if(retval == null)
            return retval;
                
        // A null result means the login is no longer valid, so the table is dropped. A different
        // key is pushed to the client, while the pool entry stays under the old key.
        String returnKey = ServiceFactory.getSecurityService().verifyAuth(key);  
        if(returnKey == null)
        {
            msecurityPool.remove(key);
            retval = null;
        }
        else if(!returnKey.equals(key))
        {
            PageContext pageContext = FusionContext.getCurrent().pageContext;
            Scope _sessionScope = (Scope)pageContext.findAttribute("session");
            // The new key goes into the session when the application keeps credentials there.
            // Otherwise it goes into a fresh cookie.
            if(storeSecurityKeyInSession(pageContext,_sessionScope))
            {
                 _sessionScope.put(getAppSecureCookieName(), returnKey);
                // One more than the session's interval, so the table does not expire before the
                // session does.
                retval.setMaxInactiveInterval(((SessionScope)_sessionScope).getMaxInactiveInterval()+1);
            }
            else
            {
                Cookie cook = createSecurityCookie(pageContext, returnKey);
                setSecurityCookie(pageContext,cook);
            }
        }

        // Last access is refreshed only for a table that passed verification.
        if (retval != null) {
            retval.setLastAccess(new Date());
        }
        return retval;
    }

    /**
     * Returns number of security scopes
     */
    public int getSecurityScopeCount()
    {
        return msecurityPool.size();
    }

    /**
     * Returns a SecurityTable object for the given pageContext.
     * If no scope is found, then null is returned.
     * Also, updates last access time of SecurityTable.
     *
     * @param ctx the pageContext
     */
    public SecurityTable getSecurity(PageContext ctx)
    {    
        // Only the cookie is read here. Session-held keys are read by getSecurityTableFromSession.
        String cook = getKey(ctx);
        if(cook == null){
                return null;
            }
        return getSecurity(cook);
    }

     /**
     *  Removes the authentication from the securityTable(Session or Application scope)
     *  		and clears cookies.
     */
    public void logout(PageContext context) {
        String key = getKey(context);
        if(key != null) {
            // The security service processes the logout before the pool entry is removed.
            ServiceFactory.getSecurityService().processLogoutAuth(key);
            if(msecurityPool.get(key) == null) {
            } 

            msecurityPool.remove(key);
        }  // removes the key from the pool
        FusionContext.getCurrent().setSecureTable(null);
        // An empty value with max age 0 tells the client to delete the cookie.
        Cookie cookie = createSecurityCookie(context,"");
        cookie.setMaxAge(0);
        setSecurityCookie(context, cookie);
        Scope sessionScope = (Scope)context.findAttribute("session");
        if(sessionScope instanceof SessionScope)
        {
		    // When credentials live in the session, the key is held there as well. Both the
		    // session attribute and its pool entry are removed.
		    key = (String)sessionScope.get(getAppSecureCookieName());
		    if(key != null)
		    {
		        sessionScope.remove(getAppSecureCookieName());
		        msecurityPool.remove(key);
		    }
        }
        ServiceFactory.getSecurityService().removeAuthenticated();
    }

    /**
     * Return the key for either a cookie or a session based SecurityTable
     * from the pageContext.
     */

    public String getKey(PageContext ctx)
    {
        return getSecurityCookie(ctx);
    }



	/**
	 * Stores the SecurityTable object under the given key.
	 */
	public void setSecurity(String key, SecurityTable sMap)
	{
		// A null key or table is ignored, since a Hashtable rejects nulls.
		if(key !=null && sMap != null)
			msecurityPool.put(key, sMap);
	}

    /**
     * The specified securityTable is removed and returned. If securityTable is not present, then null is returned.
     */
    public SecurityTable removeSecurity(String key)
    {
        if (key != null)
        {
            return msecurityPool.remove(key);
        }
        return null;
    }

    /**
     * returns securityTable for the specified key. If securityTable is not present, then null is returned.
     */
    public SecurityTable getSecurityTable(String key)
    {
        if (key != null)
        {
            return msecurityPool.get(key);
        }
        return null;
    }

    /**
     * Copies the securityTable for the oldKey to the new Key if there is no securityTable existing for the newKey
     */
    public void copySecurityTableIfAbsent(String oldKey, String newKey)
    {
        if(oldKey != null && newKey!= null)
        {
            // An existing entry for newKey is never overwritten. A copy shares one SecurityTable
            // instance under both keys.
            SecurityTable sTab = getSecurityTable(newKey);
            if(sTab == null)
            {
                sTab = getSecurityTable(oldKey);
                if(sTab != null)
                {
                    setSecurity(newKey,sTab);
                }
            }
        }
    }

    /**
     * Returns the value of the security cookie.
     *
     * @param context PageContext
     * @return the value of security cookie, or null if a cookie is not found.
     */
	public static String getSecurityCookie(PageContext context)
	{
		Map cookieScope =  (Map) context.findAttribute("COOKIE");
		if(cookieScope == null)
			return null;
        String authCookie = (String)cookieScope.get(getAppSecureCookieName());
        // Base64 padding is restored before the value is used as a pool key.
        authCookie = Base64Encoder.fixPadding(authCookie);
		return authCookie;
	}

    /**
     * Sets the value of the security cookie.
     *
     * @param context PageContext
     *@param cook to set
     */

	public static void setSecurityCookie(PageContext context, Cookie cook)
	{
        // Stored as a page attribute under the scoped name. The cookie is not added to the
        // response here.
        context.setAttribute(getScopedAppSecureCookieName(), cook);
	}
    /**
     * Create a security cookie with the specified token and returns it.
     * This cookie must be set using setSecurityCookie() to be effective.
     *
     * @param context PageContext
     * @param token secureScopeKey to be wrapped in the cookie value
     * @return The security cookie
     */
	public static Cookie createSecurityCookie(PageContext context, String token)
	{
		Cookie cook = new CFCookie(getAppSecureCookieName(), token, "");
        String path = ((javax.servlet.http.HttpServletRequest)context.getRequest()).getContextPath();
        // The path always ends with '/', e.g. "" becomes "/" and "/app" becomes "/app/".
        if(path.equals("")||!path.endsWith("/"))
            path+="/";
	    cook.setPath(path);
		return cook;
	}

    public static String getAppSecureCookieName() {
        // The name is per application, e.g. "CFAUTHORIZATION_" plus the application token, so
        // applications do not share login cookies.
        StringBuffer buf = new StringBuffer(SECURE_COOKIE_NAME);
        buf.append("_");
        buf.append(FusionContext.getCurrent().getApplicationToken());
        return buf.toString();
    }

    public static String getScopedAppSecureCookieName() {
        StringBuffer buf = new StringBuffer(SCOPED_SECURE_COOKIE_NAME);
        buf.append("_");
        buf.append(FusionContext.getCurrent().getApplicationToken());
        return buf.toString();
    }



    /**
     * Iterate through all of the scopes and remove any scope that has expired.
     */
	public void cleanUp()
    {
        SecurityTable s;
        for (java.util.Enumeration<String> e = msecurityPool.keys(); e.hasMoreElements(); )
        {
            Object key = e.nextElement();
            s = msecurityPool.get(key);
            // A key logged out by a request since the enumeration began is gone already.
            if (s != null && s.expired())
            {
                // An expired table releases its own contents before it leaves the pool.
                s.cleanUp();
                msecurityPool.remove(key);
            }
        }
            // Set up next sweep
            mScheduler.schedule(msecurityCleanUpAgent,
                    (System.currentTimeMillis()+mSweepInterval));
    }
    /**
     *  <li>If a session scope exists, then get a reference to it.
     *  <li>If a SecurityTable exists for the session scope, then
     *      return it. Otherwise return null.
     */
    public SecurityTable getSecurityTableFromSession(PageContext pageContext)
    {
        Scope _sessionScope = (Scope)pageContext.findAttribute("session");
        // A NoOperScope counts as having no session.
        if ((_sessionScope == null) || (_sessionScope instanceof NoOperScope))
        {
            return null;
        }
         String key = (String)_sessionScope.get(getAppSecureCookieName());
        if(key != null)
            return getInstance().getSecurity(key);
        return null;
    }

    /**
     * Name of the default scoped secure Cookie.
     */
    public static final String SCOPED_SECURE_COOKIE_NAME = "COOKIE.CFAUTHORIZATION";

    /**
     * Name of the cookie that stores the value to the session secure object.
     */
    public static final String SECURE_COOKIE_NAME = "CFAUTHORIZATION";
    /**
     *  Application Token Name
     */
    public static final String APPLICATION_TOKEN = "_CFMX_AUTH_APPLICATION_TOKEN";

    /**
     * Name of the secure table object that is stored in secure scopes.
     */
    public static final String SECURE_TABLE_NAME = "_CFMX_AUTH_";

}
