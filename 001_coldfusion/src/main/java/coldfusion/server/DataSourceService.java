package coldfusion.server;

import java.io.File;
import java.util.Map;

/**
 * The data sources that the server knows, by name, read from their settings file.
 */
public class DataSourceService extends ServiceBase
{
    private final File file;
    private Map datasources = new ConfigMap();

    public DataSourceService(File file)
    {
        this.file = file;
    }

    public void load() throws ServiceException
    {
        try {
            datasources = (Map) deserialize(file);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public void store() throws ServiceException
    {
        serialize(datasources, file);
    }

    public Map getDatasources()
    {
        return datasources;
    }
}
