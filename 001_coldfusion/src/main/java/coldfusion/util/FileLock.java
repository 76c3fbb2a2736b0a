package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An exclusive lock on a file shared with other processes, held on the lock file "name.lock"
 * in the file's folder while the file is written.
 */
public class FileLock
{
    private final File lockFile;
    private RandomAccessFile raf;
    private java.nio.channels.FileLock lock;

    public FileLock(String dir, String name)
    {
        this.lockFile = new File(dir, name + ".lock");
    }

    /**
     * Waits until no other process holds the lock, then takes it.
     */
    public void obtain() throws IOException
    {
        raf = new RandomAccessFile(lockFile, "rw");
        lock = raf.getChannel().lock();
    }

    public void release()
    {
        try {
            if (lock != null) {
                lock.release();
            }
            if (raf != null) {
                raf.close();
            }
        } catch (IOException e) {
            // the lock goes with the channel
        }
        lock = null;
        raf = null;
    }
}
