package coldfusion.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of values by key, emptied when what the values were made from changes.
 */
public abstract class AbstractCache
{
    protected final Map cache = new ConcurrentHashMap();

    public void clear()
    {
        cache.clear();
    }
}
