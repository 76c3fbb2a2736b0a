package coldfusion.runtime;

/**
 * The base of the server's runtime errors.
 */
public class NeoException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
}
