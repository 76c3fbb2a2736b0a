package coldfusion.servicelayer;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The server's services that users may be allowed to call from outside, by name.
 */
public class ExposedServiceManager
{
    private static final ExposedServiceManager instance = new ExposedServiceManager();

    private final Map services = new TreeMap();

    public static ExposedServiceManager getInstance()
    {
        return instance;
    }

    /**
     * Reads the services: each key a service's name, its value the description of the service.
     */
    public synchronized void load(Properties p)
    {
        services.clear();
        services.putAll(p);
    }

    public synchronized Map getServices()
    {
        return new TreeMap(services);
    }
}
