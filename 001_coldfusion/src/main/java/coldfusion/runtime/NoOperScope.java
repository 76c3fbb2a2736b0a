package coldfusion.runtime;

/**
 * The scope that stands for a disabled one, such as the session scope of an application without
 * sessions: it keeps nothing.
 */
public class NoOperScope extends Scope
{
    private static final long serialVersionUID = 1L;

    public Object put(Object key, Object value)
    {
        return null;
    }
}
