/*
 * Formats bytes as text: each byte gives its high then its low four bits as upper-case hex digits.
 */
package coldfusion.runtime;

public class MD5
{
    /**
     * The bytes as upper-case hexadecimal digits, two a byte.
     */
    public static String stringify(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops the sign bits, so byte -1 gives "FF".
            sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
        }
        return sb.toString();
    }
}
