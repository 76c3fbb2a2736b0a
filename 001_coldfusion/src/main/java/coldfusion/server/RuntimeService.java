package coldfusion.server;

import java.io.File;
import java.util.Map;

/**
 * The runtime settings of the server, read from their settings file: whether files are locked
 * while they are written ("fileLock"), and the session and request time-outs in seconds
 * ("sessionTimeout", "requestTimeout").
 */
public class RuntimeService extends ServiceBase
{
    private final File file;
    private Map settings = new ConfigMap();

    public RuntimeService(File file)
    {
        this.file = file;
    }

    public void load() throws ServiceException
    {
        try {
            settings = (Map) deserialize(file);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public void store() throws ServiceException
    {
        serialize(settings, file);
    }

    public boolean isFileLockEnabled()
    {
        return Boolean.TRUE.equals(settings.get("fileLock"));
    }

    public Object getSessionTimeout()
    {
        return settings.get("sessionTimeout");
    }

    public Object getRequestTimeout()
    {
        return settings.get("requestTimeout");
    }
}
