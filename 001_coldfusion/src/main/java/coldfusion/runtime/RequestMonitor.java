package coldfusion.runtime;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

/**
 * Watches how long requests run.
 */
public class RequestMonitor
{
    /**
     * The request time-out of the runtime settings in seconds, 0 when none is set.
     */
    public static long getRequestTimeout()
    {
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        Object timeout = runtime == null ? null : runtime.getRequestTimeout();
        return timeout == null ? 0 : Cast._int(timeout);
    }
}
