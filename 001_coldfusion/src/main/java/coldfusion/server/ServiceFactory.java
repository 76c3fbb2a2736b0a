package coldfusion.server;

/**
 * The server's services, registered by the server's start and looked up by the handlers.
 */
public class ServiceFactory
{
}
