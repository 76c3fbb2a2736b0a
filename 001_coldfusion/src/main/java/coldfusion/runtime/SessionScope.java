package coldfusion.runtime;

import javax.servlet.http.HttpSession;

/**
 * The session scope of one HTTP session; it lasts as long as that session.
 */
public class SessionScope extends Scope
{
    private static final long serialVersionUID = 1L;

    private final transient HttpSession session;

    public SessionScope(HttpSession session)
    {
        this.session = session;
    }

    /**
     * The session's time-out in seconds.
     */
    public int getMaxInactiveInterval()
    {
        return session.getMaxInactiveInterval();
    }
}
