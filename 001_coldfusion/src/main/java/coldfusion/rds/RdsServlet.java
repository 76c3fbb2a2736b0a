package coldfusion.rds;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Root class for RDS servlets.  Provides access to the servlet engine, as well as
 * methods which handle requests and set up the object model ColdFusion wants us
 * to use.
 */
public abstract class RdsServlet extends HttpServlet implements RdsGlobals {

    /**
     * Per-thread flag, set just before processCmd and removed in the finally block so a pooled
     * thread does not carry it into its next request.
     */
    private static ThreadLocal<Boolean> authenticated = new ThreadLocal<Boolean>();

    /**
     * Initialize the servlet.
     *
     * @param config servlet configuration
     * @throws ServletException
     */
    @Override
    public void init(ServletConfig config) throws ServletException { super.init(config); }

    /**
     * POST handler.  Instantiate our request and response objects, handle authentication,
     * and invoke the servlet's processCmd() method, with some error handling.
     *
     * @param  request               The servlet request we are processing
     * @param  response              The servlet response from processing this request.
     *
     * @exception  ServletException  in case of errors triggered by the servlet class.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        RdsRequestImpl rdsReq = new RdsRequestImpl();
        RdsResponseImpl rdsResp = new RdsResponseImpl();
        rdsReq.init(request);
        rdsResp.init(response);

	    // With RDS disabled the client still gets a complete response carrying error -100 and
	    // metadata "0".
	    if (!checkRdsAccessAllowed()) {
	    	String errorMsg = RB.getString(this, "RdsServlet.AccessDenied");
            log(errorMsg);
	    	rdsResp.setError(-100, errorMsg, null);
	    	rdsResp.addMetaData("0");
	        doPostProcessCmd(rdsReq, rdsResp);

	        return;
	    }
	    
        try {

            SecurityService securityService = ServiceFactory.getSecurityService();

            // The credential check runs only when RDS security is on and this servlet reports
            // itself secure; otherwise the command runs with no authorized user.
            if(securityService.isRdsSecurityEnabled() && isSecure()) {     
                String reqPassword = rdsReq.getPassword();
                String reqUsername = rdsReq.getUserName();
                if (!checkAuthorization(reqUsername, reqPassword)) {
                    String errorMsg = RB.getString(this, "RdsServlet.AccessDenied");
                    log(errorMsg);
                    rdsResp.setError(-100, errorMsg, null);
                    rdsResp.addMetaData("0");
                    doPostProcessCmd(rdsReq, rdsResp);
                    return;
                }

                // only named non-admin users are processed with their own authorization
                if (securityService.getUseSingleRdsPassword() || reqUsername == null
                    || reqUsername.equals("") || reqUsername.equals("*")
                    || reqUsername.equalsIgnoreCase(securityService.getRootAdminUserId())) {
                    setAuthenticated();
                    processCmd(rdsReq, rdsResp, null);
                } else {
                    setAuthenticated();
                    processCmd(rdsReq, rdsResp, securityService.getAuthorizedUser(reqUsername));
                }
             } else {
                 setAuthenticated();
                 processCmd(rdsReq, rdsResp, null);
             }
        } catch (Throwable th) {
            log(th.getMessage(), th);
            rdsResp.setError(th);
        } finally {
		    removeAuthenticated();
        }
        doPostProcessCmd(rdsReq, rdsResp);
    }

    /**
     * Actually process the command.  Servlets which implement RDS must implement this.
     *
     * @param req  The request to the servlet
     * @param resp The response that will go out from the servlet
     * @throws ServletException
     */
	protected abstract void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser authUser)
		throws ServletException, IOException;

    private void doPostProcessCmd(RdsRequestImpl req, RdsResponseImpl resp)
        throws IOException, ServletException {
        // The response is finished before both objects are reset, so the reset cannot clear output
        // that has not been sent.
        resp.finish();
        // clear the contents of the request/response
        req.reset();
        resp.reset();
    }

    /**
     * Get the value of an initialization parameter.  If it is not defined in the
     * servlet context initialization parameters, return null;
     */
    public String getInitParameter(String name) {
        // Servlet parameters take precedence; the context value is used only when the servlet
        // defines none.
        String value = getServletConfig().getInitParameter(name);
        if (value == null)
            value = getServletContext().getInitParameter(name);
        return value;
    }

    /**
     * Get the value of an initialization parameter which is required.  If it is not
     * provided, through an exception.
     */
    public String getRequiredInitParameter(String name) throws ServletException {
        String value = getInitParameter(name);
        // The parameter name is HTML-encoded before it goes into the message.
        if (value == null)
            throw new ServletException(
                RB.getString(
                    this,
                    "RdsServlet.MissingRequiredInitParameter",
                    ESAPIUtils.encodeForHTML(name, false)
                )
            );
        return value;
    }

    /**
     * Get a required initialization parameter as an int.  Throw an exception if it
     * is not present or not an int.
     */
    public int getRequiredInitParameterAsInt(String name) throws ServletException {
        String value = getRequiredInitParameter(name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ServletException(
                RB.getString(
                    this,
                    "RdsServlet.InitParameterNotAnInt",
                    ESAPIUtils.encodeForHTML(name, false)
                )
            );
        }
    }

	public boolean checkAuthorization(String username, String password) {
		// A null password is rejected before any service lookup; in single-password mode the user
		// name plays no part.
		if (password == null) return false;
        if (ServiceFactory.getSecurityService().getUseSingleRdsPassword())
            return checkPassword(password);
        else
            return checkUsernamePassword(username, password);
	}

	/**
	 * Check to see if access to rds is allowed.
	 */
	private boolean checkRdsAccessAllowed() {
		return (ServiceFactory.getSecurityService().isRdsEnabled());
	}


    /**
     * Check to see whether this password is allowed to authenticate against RDS.
     *
     * @param pw The string which an object has passed in to us as a password.
     * @return true if the password is acceptable, otherwise false.
     */
    protected boolean checkPassword(String pw) {
        SecurityService securityService = ServiceFactory.getSecurityService();
        // first check the raw string
        boolean valid = securityService.checkRdsPassword(pw);
        if (valid)
            return true;
        //admin password is ok also
        valid = securityService.checkAdminPassword(pw);
        if (valid)
            return true;
        
        //admin password is ok also
        valid = securityService.checkRDSAdminPassword(securityService.getRootAdminUserId(), pw);
        if (valid)
            return true;
        
        // next, decrypt the string and check that
        try {
            pw = Encryptor.decrypt(pw);
            valid = securityService.checkRdsPassword(pw);
            if (valid)
                return true;
            //admin password is ok also
            valid = securityService.checkAdminPassword(pw);
            if (valid)
                return true;
            valid = securityService.checkRDSAdminPassword(securityService.getRootAdminUserId(), pw);
            if (valid)
                return true;
        } catch (Throwable e) {
            //do nothing, just means we weren't actually passed an encrypted string
        }

        return false;
    }

    /**
     * Check to see whether this user name and password are allowed to authenticate against RDS.
     *
     * @param userName The user name passed in to us.
     * @param pw The string which an object has passed in to us as a password.
     * @return true if the password is acceptable, otherwise false.
     */
    protected boolean checkUsernamePassword(String userName, String pw) {
        boolean isValid = false;
        SecurityService securityService = ServiceFactory.getSecurityService();

        try {
            if (securityService.checkRDSUserIdPassword(userName, pw)) {
                isValid = true;
            } else {
                // Reached only when the raw value failed; after this, the admin check below sees
                // the decrypted value, or the raw one if decryption threw.
                pw = Encryptor.decrypt(pw);
                if (securityService.checkRDSUserIdPassword(userName, pw))
                    isValid = true;
            }
        } catch (Throwable e) {}

        if (!isValid) {
            isValid = securityService.checkRDSAdminPassword(userName, pw);
        }

        // Every successful match must also pass canAccessRDS, so valid credentials alone are not
        // enough.
        if (isValid) {
            isValid = securityService.canAccessRDS(userName);
        }
        
        return isValid;
    }

    /**
     * Get the initialization parameters as a Properties object.
     *
     */
    public Properties getInitParameters() {
        Properties p = new Properties();
        ServletContext ctx = getServletContext();
        ServletConfig cfg = getServletConfig();

        //add all the context init params to the properties object
        Enumeration names = ctx.getInitParameterNames();
        while(names.hasMoreElements()) {
            String key = (String)names.nextElement();
            p.put(key, ctx.getInitParameter(key));
        }

        //add all the servlet config params to the properties object
        names = cfg.getInitParameterNames();
        while(names.hasMoreElements()) {
            String key = (String)names.nextElement();
            p.put(key, cfg.getInitParameter(key));
        }
        //now return the object
         return p;
    }

    //used by the RDS servlets to indicate whether RDS security checks apply
    boolean isSecure()
    {
        return true;
    }
    
    private static void setAuthenticated() {
    	authenticated.set(Boolean.TRUE);
    }
    
    private static void removeAuthenticated() {
    	authenticated.remove();
    }
    
    /**
     * Lets code running under processCmd on the same thread see whether the request got past the
     * RDS checks; unset counts as false.
     */
    public static boolean getAuthenticated() {
    	Boolean auth = authenticated.get();
    	if ( auth != null && auth ) {
    		return true;
    	}
    	else {return false;}
    }
}
