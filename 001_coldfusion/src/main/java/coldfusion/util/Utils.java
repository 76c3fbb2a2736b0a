/*
 * Small helpers: a canonical File for a path, and a join that puts the separator only between
 * parts.
 */
package coldfusion.util;

import java.io.File;
import java.io.IOException;

public class Utils
{
    public static File getCanonicalFile(String path) throws IOException
    {
        return new File(path).getCanonicalFile();
    }

    /**
     * Joins the parts with the separator between them, e.g. ("," , "10", "0") gives "10,0".
     */
    public static String joinStrings(String separator, String... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // No separator goes before the first part, so a single part comes back alone and no
            // parts give an empty string.
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
