package coldfusion.server;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base of the server's services. A service keeps its settings in one file, written as
 * java.beans XML (maps, lists, strings and booleans, readable as text), and is told through
 * filesModified when one of the files it watches changes on disk.
 */
public abstract class ServiceBase implements Service
{
    /** How often the watched files are checked, in milliseconds. */
    static final long WATCH_INTERVAL = 1000;

    private static final List<ServiceBase> watchers = new CopyOnWriteArrayList<ServiceBase>();
    private static Timer watchTimer;

    /** The descriptions of the settings' maps: "name.keys", "name.types" and "name.value". */
    protected Map rb;

    private final Map<File, Long> watchedFiles = new HashMap<File, Long>();
    private long lastModified;

    public void start() throws ServiceException
    {
        load();
    }

    /**
     * Stops watching the service's files. The settings are written by store, not here.
     */
    public void stop() throws ServiceException
    {
        watchers.remove(this);
    }

    public abstract void load() throws ServiceException;

    public abstract void store() throws ServiceException;

    /**
     * Called with the watched files whose time stamp changed since they were last seen.
     */
    public void filesModified(List files)
    {
    }

    public Map getResourceBundle()
    {
        return rb;
    }

    /**
     * The time stamp of the settings file when this service last read or wrote it.
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * A settings map of this service changed: the settings are written at once.
     */
    void settingsChanged()
    {
        try {
            store();
        } catch (ServiceException e) {
            throw new ServiceRuntimeException(e);
        }
    }

    protected void setWatchFile(File file)
    {
        synchronized (watchedFiles) {
            watchedFiles.put(file, Long.valueOf(file.lastModified()));
        }
        synchronized (ServiceBase.class) {
            if (watchTimer == null) {
                watchTimer = new Timer("ServiceFileWatcher", true);
                watchTimer.schedule(new TimerTask() {
                    public void run()
                    {
                        // Settings are read with the server's classes, not those of the web application that began the watch.
                        Thread.currentThread().setContextClassLoader(ServiceBase.class.getClassLoader());
                        for (ServiceBase service : watchers) {
                            service.checkFiles();
                        }
                    }
                }, WATCH_INTERVAL, WATCH_INTERVAL);
            }
        }
        if (!watchers.contains(this)) {
            watchers.add(this);
        }
    }

    private void checkFiles()
    {
        List<File> modified = new ArrayList<File>();
        synchronized (watchedFiles) {
            for (Map.Entry<File, Long> entry : watchedFiles.entrySet()) {
                long time = entry.getKey().lastModified();
                if (time != entry.getValue().longValue()) {
                    entry.setValue(Long.valueOf(time));
                    modified.add(entry.getKey());
                }
            }
        }
        if (!modified.isEmpty()) {
            try {
                filesModified(modified);
            } catch (RuntimeException e) {
                coldfusion.log.CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    /**
     * Initializes the maps held in the named map with the description stored under name.
     */
    protected void initMap(ConfigMap map, String name)
    {
        for (Iterator i = map.values().iterator(); i.hasNext();) {
            Object value = i.next();
            if (value instanceof ConfigMap) {
                ((ConfigMap) value).init(this, name);
            }
        }
    }

    protected Object deserialize(File file) throws IOException
    {
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)));
        try {
            lastModified = file.lastModified();
            return decoder.readObject();
        } finally {
            decoder.close();
        }
    }

    protected void serialize(Object settings, File file) throws ServiceException
    {
        try {
            // Written beside the file, then moved over it, so that no reader sees it half written.
            File written = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
            XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(written)));
            encoder.writeObject(settings);
            encoder.close();
            Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            lastModified = file.lastModified();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }
}
