package coldfusion.util;

import java.util.List;
import java.util.Map;

public class MapUtils
{
    /**
     * Puts each item of the list into the map as a key, with itself as its value, and returns the
     * map.
     */
    public static Map listToMap(List list, Map map)
    {
        for (Object item : list) {
            map.put(item, item);
        }
        return map;
    }
}
