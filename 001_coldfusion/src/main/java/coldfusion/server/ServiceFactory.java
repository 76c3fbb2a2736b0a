package coldfusion.server;

import coldfusion.scheduling.CronService;

/**
 * The server's services, registered by the server's start and looked up by the handlers.
 */
public class ServiceFactory
{
    private static CronService cronService;

    public static CronService getCronService()
    {
        return cronService;
    }

    public static void setCronService(CronService service)
    {
        cronService = service;
    }
}
