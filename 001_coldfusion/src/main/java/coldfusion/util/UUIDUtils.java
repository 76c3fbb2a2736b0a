package coldfusion.util;

import java.util.UUID;

public class UUIDUtils
{
    /**
     * A new random identifier: 32 hexadecimal digits, or 36 characters with dashes.
     */
    public static String createUUID(boolean withDashes)
    {
        String uuid = UUID.randomUUID().toString();
        return withDashes ? uuid : uuid.replace("-", "");
    }
}
