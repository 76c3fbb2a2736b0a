package coldfusion.runtime;

/**
 * An error that the application's own request or data caused.
 */
public class ApplicationException extends NeoException
{
    private static final long serialVersionUID = 1L;
}
