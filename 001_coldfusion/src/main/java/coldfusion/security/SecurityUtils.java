package coldfusion.security;

import coldfusion.runtime.MD5;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Hashes and random values for the security service.
 */
public class SecurityUtils
{
    private static final SecureRandom random = new SecureRandom();

    /**
     * The digest of text followed by salt, as upper-case hexadecimal digits.
     *
     * @param algorithm the digest, such as SHA-256
     * @param encoding the charset of the text, UTF-8 when ""
     */
    public static String hash(String text, String algorithm, String encoding, String salt) throws IOException
    {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            String charset = encoding == null || encoding.length() == 0 ? "UTF-8" : encoding;
            digest.update(text.getBytes(charset));
            if (salt != null) {
                digest.update(salt.getBytes(charset));
            }
            return MD5.stringify(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static byte[] generateRandom(int length)
    {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * A new salt: the SHA-256 hash of 32 random bytes, in hexadecimal.
     */
    public static String generateRandomHashedSalt() throws IOException
    {
        return hash(MD5.stringify(generateRandom(32)), "SHA-256", "", null);
    }
}
