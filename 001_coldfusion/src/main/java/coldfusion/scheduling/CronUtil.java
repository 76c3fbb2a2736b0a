package coldfusion.scheduling;

import java.util.Locale;

/**
 * Helpers of the scheduled tasks.
 */
public class CronUtil
{
    /**
     * True for a null, empty or blank string.
     */
    public static boolean stringNullCheck(String value)
    {
        return value == null || value.trim().length() == 0;
    }

    /**
     * The Quartz job name of a task: task names are not case sensitive.
     */
    public static String getJobname(String taskname)
    {
        return taskname.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * A new name for a file that is not to be overwritten: the time in milliseconds goes
     * before the extension, as in result_1700000000000.htm.
     */
    public static String getOverwriteFilename(String filename)
    {
        int dot = filename.lastIndexOf('.');
        String stamp = "_" + System.currentTimeMillis();
        return dot < 0 ? filename + stamp : filename.substring(0, dot) + stamp + filename.substring(dot);
    }
}
