package coldfusion.runtime;

import java.util.Date;
import java.util.Hashtable;

/**
 * A logged-in user: the user's roles are its keys, beside the user name, password and
 * application token. It expires when unused for longer than its inactive interval.
 */
public class SecurityTable extends Hashtable
{
    private static final long serialVersionUID = 1L;

    private String userName;
    private String password;
    private String appToken;
    private long maxInactiveInterval = 1800;
    private Date lastAccess = new Date();

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setAppToken(String appToken)
    {
        this.appToken = appToken;
    }

    /**
     * @param seconds how long the table may stay unused
     */
    public void setMaxInactiveInterval(long seconds)
    {
        this.maxInactiveInterval = seconds;
    }

    public void setLastAccess(Date lastAccess)
    {
        this.lastAccess = lastAccess;
    }

    public boolean expired()
    {
        return System.currentTimeMillis() - lastAccess.getTime() > maxInactiveInterval * 1000;
    }

    /**
     * Forgets the user's roles and credentials.
     */
    public void cleanUp()
    {
        clear();
        userName = null;
        password = null;
    }
}
