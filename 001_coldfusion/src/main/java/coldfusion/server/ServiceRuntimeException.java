/*
 * Unchecked wrapper that lets ServiceBase.settingsChanged pass a ServiceException out of
 * ConfigMap's put and remove, which cannot declare checked exceptions.
 */
package coldfusion.server;

public class ServiceRuntimeException extends RuntimeException
{
    public ServiceRuntimeException(String message)
    {
        super(message);
    }

    public ServiceRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public ServiceRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
