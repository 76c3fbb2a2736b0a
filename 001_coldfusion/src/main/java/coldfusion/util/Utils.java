package coldfusion.util;

public class Utils
{
    /**
     * Joins the parts with the separator between them, e.g. ("," , "10", "0") gives "10,0".
     */
    public static String joinStrings(String separator, String... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
