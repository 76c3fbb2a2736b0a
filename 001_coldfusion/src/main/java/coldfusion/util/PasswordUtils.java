/*
 * Keeps one seed per server root in a properties file, making a random one when the file lacks it,
 * and derives an AES key from it to turn passwords into Base64 text that carries a random IV.
 * getInstance(rootDir) builds the shared instance and replaces it when another root is asked for;
 * getInstance() returns the last one built, or null before any. setSeed writes the file and then
 * notifies observers, while addObserver hands each new observer the current seed at once.
 */
package coldfusion.util;

import coldfusion.runtime.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords that the server stores with a seed. The seed is kept in the server's
 * root, in lib/seed.properties, made at random the first time. Observers are told the seed when
 * they are added and each time it changes, so that they can encrypt their passwords anew.
 */
public class PasswordUtils extends Observable
{
    static final String SEED_FILE = "lib" + File.separator + "seed.properties";
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    /**
     * The single shared instance, guarded by the class lock and replaced whenever
     * getInstance(rootDir) names a different seed file.
     */
    private static PasswordUtils instance;

    private final File seedFile;
    private String seed;

    private PasswordUtils(File seedFile) throws IOException
    {
        this.seedFile = seedFile;
        Properties p = new Properties();
        if (seedFile.exists()) {
            InputStream in = new FileInputStream(seedFile);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        // A missing file, a missing property or an empty value all lead to a new seed being made
        // and written, so the file exists once construction succeeds.
        seed = p.getProperty("seed");
        if (seed == null || seed.length() == 0) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            // saveSeed also sets the seed field, so a constructed instance never holds a null or
            // empty seed.
            saveSeed(MD5.stringify(bytes));
        }
    }

    /**
     * The seed of the server whose root is rootDir, read from there (or made) on first use.
     */
    public static synchronized PasswordUtils getInstance(String rootDir)
    {
        File file = new File(rootDir, SEED_FILE);
        // Files compare by their path text, so another root, or the same root spelled differently,
        // reloads the seed from disk.
        if (instance == null || !instance.seedFile.equals(file)) {
            try {
                instance = new PasswordUtils(file);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read the seed " + file, e);
            }
        }
        return instance;
    }

    public static synchronized PasswordUtils getInstance()
    {
        return instance;
    }

    public synchronized void addObserver(Observer o)
    {
        super.addObserver(o);
        // The observer gets the current seed right away, under the instance lock, without waiting
        // for a change.
        o.update(this, seed);
    }

    /**
     * Stores a new seed and tells the observers.
     */
    public void setSeed(String newSeed) throws IOException
    {
        if (newSeed == null || newSeed.length() == 0) {
            throw new IllegalArgumentException("The seed must not be empty.");
        }
        // setChanged must come before notifyObservers or the notice is dropped; the observers
        // themselves run outside this lock.
        synchronized (this) {
            saveSeed(newSeed);
            setChanged();
        }
        notifyObservers(newSeed);
    }

    private void saveSeed(String newSeed) throws IOException
    {
        Properties p = new Properties();
        p.setProperty("seed", newSeed);
        OutputStream out = new FileOutputStream(seedFile);
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
        seed = newSeed;
    }

    public static String encryptPassword(String password, String seed)
    {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The layout is the 16 IV bytes followed by the ciphertext. For example, a 5-byte
            // password pads to one 16-byte block, giving 32 bytes and 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws IllegalArgumentException if the text was not encrypted with this seed
     */
    public static String decryptPassword(String encrypted, String seed)
    {
        try {
            byte[] in = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            // The IV is read back from the first 16 bytes and the rest is decrypted. Bad Base64 or
            // input shorter than 16 bytes also ends in IllegalArgumentException, but from the
            // decoder or IvParameterSpec.
            cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not a password encrypted with this seed", e);
        }
    }

    public static String reEncryptWithNewSeed(String encrypted, String oldSeed, String newSeed)
    {
        // Needs the seed the text was made with; the result carries a fresh IV, so it differs on
        // each call.
        return encryptPassword(decryptPassword(encrypted, oldSeed), newSeed);
    }

    private static SecretKeySpec key(String seed) throws GeneralSecurityException
    {
        // The key is the first 16 bytes of the SHA-256 digest of the UTF-8 seed, so AES runs with
        // a 128-bit key and equal seeds give equal keys.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
