package coldfusion.rds;

/**
 * An RDS response as the servlet's command fills it.
 */
public interface RdsResponse
{
    void addMetaData(String value);
}
