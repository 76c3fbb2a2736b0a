package coldfusion.rds;

import java.nio.charset.StandardCharsets;

/**
 * The encoding in which RDS clients may send a password instead of plain text: the password's
 * UTF-8 bytes, each XOR-ed with the bytes of the key in turn, as hexadecimal digits.
 */
public class Encryptor
{
    private static final byte[] KEY = "RDS client password".getBytes(StandardCharsets.UTF_8);

    /**
     * @throws IllegalArgumentException if the text is not such hexadecimal digits
     */
    public static String decrypt(String encrypted)
    {
        if (encrypted.length() % 2 != 0) {
            throw new IllegalArgumentException("Not an encrypted password");
        }
        byte[] bytes = new byte[encrypted.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = Integer.parseInt(encrypted.substring(2 * i, 2 * i + 2), 16);
            bytes[i] = (byte) (b ^ KEY[i % KEY.length]);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
