package coldfusion.server;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the server's own background tasks once at a given time.
 */
public class SchedulerService implements Service
{
    private Timer timer = new Timer("SchedulerService", true);

    public void start()
    {
    }

    public void stop()
    {
        timer.cancel();
    }

    /**
     * Runs the task once, at the time in milliseconds since the epoch.
     */
    public void schedule(final Runnable task, long time)
    {
        timer.schedule(new TimerTask() {
            public void run()
            {
                task.run();
            }
        }, new Date(time));
    }
}
