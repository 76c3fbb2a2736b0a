package coldfusion.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A map of a service's settings. The service that listens to it writes its settings whenever a
 * value is put into or removed from it.
 */
public class ConfigMap extends HashMap
{
    private static final long serialVersionUID = 1L;

    private transient ServiceBase listener;

    public static ConfigMap toConfigMap(Object value)
    {
        if (value instanceof ConfigMap) {
            return (ConfigMap) value;
        }
        ConfigMap map = new ConfigMap();
        map.putAll((Map) value);
        return map;
    }

    public void setConfigMapListener(ServiceBase listener)
    {
        this.listener = listener;
    }

    /**
     * Converts the values to the types that the service's description "name.keys" and
     * "name.types" gives them: the listed keys, or every value when the keys are "". A map that
     * becomes a ConfigMap is initialized in turn with the description that "name.value" names.
     */
    public void init(ServiceBase service, String name)
    {
        Map rb = service.getResourceBundle();
        String keys = (String) rb.get(name + ".keys");
        String types = (String) rb.get(name + ".types");
        String inner = (String) rb.get(name + ".value");
        if (keys == null || types == null) {
            return;
        }
        String[] keyList = keys.split(",");
        String[] typeList = types.split(",");
        Iterator i = keys.length() == 0 ? keySet().iterator() : java.util.Arrays.asList(keyList).iterator();
        for (int n = 0; i.hasNext(); n++) {
            Object key = i.next();
            Object value = super.get(key);
            String type = typeList[Math.min(n, typeList.length - 1)];
            if (value == null) {
                continue;
            }
            if (type.equals(String.class.getName()) && !(value instanceof String)) {
                super.put(key, value.toString());
            } else if (type.equals(ConfigMap.class.getName()) && value instanceof Map) {
                ConfigMap map = toConfigMap(value);
                if (inner != null && inner.length() > 0) {
                    map.init(service, inner);
                }
                super.put(key, map);
            }
        }
    }

    public Object put(Object key, Object value)
    {
        Object old = super.put(key, value);
        changed();
        return old;
    }

    public Object remove(Object key)
    {
        Object old = super.remove(key);
        changed();
        return old;
    }

    private void changed()
    {
        if (listener != null) {
            listener.settingsChanged();
        }
    }
}
