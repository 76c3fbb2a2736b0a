/*
 * Holds one instance of each service in static fields that the setters overwrite and the getters
 * return as they are. Nothing is created here, so a getter returns null until its setter has run,
 * and a later set replaces the earlier service for every caller.
 */
package coldfusion.server;

import coldfusion.scheduling.CronService;

/**
 * The server's services, registered by the server's start and looked up by the handlers.
 */
public class ServiceFactory
{
    /**
     * CronService comes from the scheduling package; the other five service types are in this
     * package.
     */
    private static CronService cronService;
    private static SecurityService securityService;
    private static RuntimeService runtimeService;
    private static DataSourceService dataSourceService;
    private static SchedulerService schedulerService;
    private static LicenseService licenseService;

    public static CronService getCronService()
    {
        return cronService;
    }

    /**
     * Passing null clears the registration, after which getCronService returns null.
     */
    public static void setCronService(CronService service)
    {
        cronService = service;
    }

    public static SecurityService getSecurityService()
    {
        return securityService;
    }

    public static void setSecurityService(SecurityService service)
    {
        securityService = service;
    }

    public static RuntimeService getRuntimeService()
    {
        return runtimeService;
    }

    public static void setRuntimeService(RuntimeService service)
    {
        runtimeService = service;
    }

    public static DataSourceService getDataSourceService()
    {
        return dataSourceService;
    }

    public static void setDataSourceService(DataSourceService service)
    {
        dataSourceService = service;
    }

    public static SchedulerService getSchedulerService()
    {
        return schedulerService;
    }

    public static void setSchedulerService(SchedulerService service)
    {
        schedulerService = service;
    }

    public static LicenseService getLicenseService()
    {
        return licenseService;
    }

    public static void setLicenseService(LicenseService service)
    {
        licenseService = service;
    }
}
