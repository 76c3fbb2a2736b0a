package coldfusion.server;

/**
 * A server service: started by the server's start, stopped when the server stops.
 */
public interface Service
{
    void start() throws ServiceException;

    void stop() throws ServiceException;
}
