package coldfusion.runtime;

import javax.servlet.http.Cookie;

/**
 * A cookie that a page sets. It expires after the given number of days, or with the browser's
 * session when expires is "".
 */
public class CFCookie extends Cookie
{
    public CFCookie(String name, String value, String expires)
    {
        super(name, value);
        if (expires != null && expires.length() > 0) {
            setMaxAge((int) (Double.parseDouble(expires) * 24 * 60 * 60));
        }
    }
}
