package coldfusion.rds;

import javax.servlet.http.HttpServletRequest;

/**
 * An RDS request read from an HTTP request: the client sends its user name and password as the
 * request parameters named in RdsGlobals; either may be missing.
 */
public class RdsRequestImpl implements RdsRequest, RdsGlobals
{
    private String userName;
    private String password;

    public void init(HttpServletRequest request)
    {
        userName = request.getParameter(USERNAME_PARAM);
        password = request.getParameter(PASSWORD_PARAM);
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void reset()
    {
        userName = null;
        password = null;
    }
}
