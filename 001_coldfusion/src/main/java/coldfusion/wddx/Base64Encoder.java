package coldfusion.wddx;

import java.util.Base64;

public class Base64Encoder
{
    public static String encode(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped.
     */
    public static byte[] decode(String encoded)
    {
        return Base64.getMimeDecoder().decode(encoded);
    }

    /**
     * Adds the '=' padding that the text lacks to make its length a multiple of four; null stays null.
     */
    public static String fixPadding(String encoded)
    {
        if (encoded == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(encoded.trim());
        while (sb.length() % 4 != 0) {
            sb.append('=');
        }
        return sb.toString();
    }
}
