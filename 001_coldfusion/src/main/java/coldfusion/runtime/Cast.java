/*
 * Converts CFML values to Java booleans, ints and text: Booleans and Numbers convert directly, and
 * any other value goes through its toString text.
 */
package coldfusion.runtime;

/**
 * Conversions of CFML values: booleans may be given as yes/no, true/false or numbers.
 */
public class Cast
{
    public static boolean _boolean(Object value)
    {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        // Text is trimmed and matched without case; anything else must parse as a number, so "2"
        // is true, "0.0" false and "maybe" throws NumberFormatException.
        String s = _String(value).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
            return false;
        }
        return Double.parseDouble(s) != 0;
    }

    /**
     * As _boolean(value), with defaultValue for null.
     */
    public static boolean _boolean(Object value, boolean defaultValue)
    {
        return value == null ? defaultValue : _boolean(value);
    }

    public static int _int(Object value)
    {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        // Truncates toward zero, so " 3.9 " gives 3; null becomes "" and throws
        // NumberFormatException.
        return (int) Double.parseDouble(_String(value).trim());
    }

    /**
     * The value as text; null gives "".
     */
    public static String _String(Object value)
    {
        return value == null ? "" : value.toString();
    }
}
