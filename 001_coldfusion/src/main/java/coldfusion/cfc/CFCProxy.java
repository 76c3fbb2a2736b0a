package coldfusion.cfc;

import coldfusion.log.CFLogs;

import java.util.Arrays;

/**
 * Stand-in for the proxy that invokes a CFML component by name. The CFML engine that loads and
 * runs components is not part of this server, so an invocation is only written to the log (the
 * scheduler's log for a scheduler event) and gives no result.
 */
public class CFCProxy
{
    private final String name;
    private boolean schedulerEvent;

    public CFCProxy(String name, boolean initialize)
    {
        this.name = name;
    }

    public void setSchedulerEvent(boolean schedulerEvent)
    {
        this.schedulerEvent = schedulerEvent;
    }

    public Object invoke(String method, Object[] args)
    {
        String message = "Component " + name + " not run, no CFML engine: " + method + Arrays.toString(args);
        if (schedulerEvent) {
            CFLogs.SCHEDULER_LOG.info(message);
        } else {
            CFLogs.SERVER_LOG.info(message);
        }
        return null;
    }
}
