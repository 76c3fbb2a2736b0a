/*
 * Checked failure of a service's load, store or start, by message or cause.
 */
package coldfusion.server;

public class ServiceException extends Exception
{
    public ServiceException(String message)
    {
        super(message);
    }

    public ServiceException(Throwable cause)
    {
        super(cause);
    }
}
