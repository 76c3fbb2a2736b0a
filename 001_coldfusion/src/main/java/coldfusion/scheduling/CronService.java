package coldfusion.scheduling;

/**
 * The scheduled tasks service, as ServiceFactory.getCronService() gives it.
 */
public interface CronService
{
    /**
     * The task by name, group and mode, of any application, or null.
     */
    ScheduleTagData findTask(String task, String group, String mode);

    /**
     * The task by name, group, mode and application name, or null.
     */
    ScheduleTagData findTask(String task, String group, String mode, String appname);

    /**
     * Pauses every trigger of the task.
     */
    void pauseTask(String task, String group, String mode) throws Exception;
}
