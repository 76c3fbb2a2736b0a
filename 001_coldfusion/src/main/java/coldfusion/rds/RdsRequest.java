package coldfusion.rds;

/**
 * An RDS request as the servlet's command gets it.
 */
public interface RdsRequest
{
}
