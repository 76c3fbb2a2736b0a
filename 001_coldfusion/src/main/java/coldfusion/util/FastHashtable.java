package coldfusion.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A Hashtable that can duplicate itself deeply, so that a copy can be changed without touching
 * the maps and lists held in the original.
 */
public class FastHashtable extends Hashtable
{
    private static final long serialVersionUID = 1L;

    /**
     * Returns a copy of this table whose nested maps and lists are copies too.
     *
     * @param copies the copies already made, by original, or null to start afresh
     */
    public Object duplicate(Map copies) throws IllegalAccessException
    {
        if (copies == null) {
            copies = new IdentityHashMap();
        }
        FastHashtable copy = new FastHashtable();
        copies.put(this, copy);
        for (Iterator i = entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            copy.put(entry.getKey(), duplicateValue(entry.getValue(), copies));
        }
        return copy;
    }

    private static Object duplicateValue(Object value, Map copies) throws IllegalAccessException
    {
        if (copies.containsKey(value)) {
            return copies.get(value);
        }
        if (value instanceof FastHashtable) {
            return ((FastHashtable) value).duplicate(copies);
        }
        if (value instanceof Map) {
            Map copy = new HashMap();
            copies.put(value, copy);
            for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                copy.put(entry.getKey(), duplicateValue(entry.getValue(), copies));
            }
            return copy;
        }
        if (value instanceof List) {
            Vector copy = new Vector();
            copies.put(value, copy);
            for (Iterator i = ((List) value).iterator(); i.hasNext();) {
                copy.add(duplicateValue(i.next(), copies));
            }
            return copy;
        }
        return value;
    }
}
