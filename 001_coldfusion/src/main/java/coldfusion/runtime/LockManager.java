package coldfusion.runtime;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Named locks shared by the whole server: many readers or one writer for each name.
 */
public class LockManager
{
    private static final LockManager instance = new LockManager();

    private final ConcurrentMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<String, ReentrantReadWriteLock>();

    public static LockManager get()
    {
        return instance;
    }

    /**
     * Takes the named lock, shared when readOnly, else exclusive.
     *
     * @param timeout how long to wait, in milliseconds
     * @throws InterruptedException when the lock is not had within the time-out, or the wait is
     *         interrupted
     */
    public void requestNamedLock(String name, boolean readOnly, long timeout) throws InterruptedException
    {
        ReentrantReadWriteLock lock = locks.computeIfAbsent(name, k -> new ReentrantReadWriteLock());
        boolean locked = readOnly ? lock.readLock().tryLock(timeout, TimeUnit.MILLISECONDS)
                                  : lock.writeLock().tryLock(timeout, TimeUnit.MILLISECONDS);
        if (!locked) {
            throw new InterruptedException("Timed out waiting for the lock " + name);
        }
    }

    /**
     * Releases the named lock if this thread holds it.
     */
    public void releaseNamedLock(String name, boolean readOnly)
    {
        ReentrantReadWriteLock lock = locks.get(name);
        if (lock == null) {
            return;
        }
        if (readOnly && lock.getReadHoldCount() > 0) {
            lock.readLock().unlock();
        } else if (!readOnly && lock.isWriteLockedByCurrentThread()) {
            lock.writeLock().unlock();
        }
    }
}
