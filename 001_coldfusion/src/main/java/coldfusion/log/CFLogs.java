/*
 * Fixed loggers by purpose, each created once when the class loads over the java.util.logging
 * logger of the same name.
 */
package coldfusion.log;

/**
 * The server's logs by purpose.
 */
public class CFLogs
{
    public static final Logger SERVER_LOG = new Logger("coldfusion.server");
    public static final Logger SECURITY_LOG = new Logger("coldfusion.security");
    public static final Logger SCHEDULER_LOG = new Logger("coldfusion.scheduler");
    public static final Logger ESAPI_LOG = new Logger("coldfusion.esapi");
}
