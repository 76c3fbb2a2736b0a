/*
 * Wraps a java.util.logging logger: debug writes at FINE, info at INFO and error at SEVERE, and
 * every message becomes text through String.valueOf, so null logs as "null".
 */
package coldfusion.log;

import java.util.logging.Level;

/**
 * One of the server's logs, written through java.util.logging under the log's name.
 */
public class Logger
{
    private final java.util.logging.Logger log;

    public Logger(String name)
    {
        log = java.util.logging.Logger.getLogger(name);
    }

    public void debug(Object message)
    {
        log.log(Level.FINE, String.valueOf(message));
    }

    public void info(Object message)
    {
        log.log(Level.INFO, String.valueOf(message));
    }

    public void error(Object message)
    {
        // A Throwable passed alone logs its message together with its stack trace.
        if (message instanceof Throwable) {
            error(((Throwable) message).getMessage(), (Throwable) message);
        } else {
            log.log(Level.SEVERE, String.valueOf(message));
        }
    }

    public void error(Object message, Throwable t)
    {
        log.log(Level.SEVERE, String.valueOf(message), t);
    }
}
