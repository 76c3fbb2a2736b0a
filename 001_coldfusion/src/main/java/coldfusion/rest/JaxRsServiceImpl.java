/*
 * Keeps the registry of REST applications. It holds three things: a persisted ConfigMap from
 * directory path to mapping name, an in-memory table of AppNameRootPair under the same canonical
 * path keys, and the default application path. load deserializes a two-element Vector, default
 * path then mappings, from the watched file and rebuilds the pair table. register, update and
 * unregister each work the same way: canonicalize paths with getFullPath, tell the CFRestServlet
 * instance to create, refresh or delete the running application, change both tables and the
 * default, and finally write the Vector back with store. load has to run before any of these,
 * because mappings stays null until then.
 */
package coldfusion.rest;

import coldfusion.log.CFLogs;
import coldfusion.rest.servlet.CFRestServlet;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.JaxRsService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class JaxRsServiceImpl extends ServiceBase implements JaxRsService
{
    private File file;
    private ServletContext context = null;

    public JaxRsServiceImpl(File f, ServletContext context)
    {
        super();
        this.file = f;
        this.context = context;
        setEnableWatch(true);
        // The same file is read by load, written by store and watched by the base service.
        setWatchFile(file);
    }

    /**
     * Must stay in step with mappings: every key in one is a key in the other, and both use
     * canonical paths.
     */
    private FastHashtable restServices = new FastHashtable(); //contain directory and app name associations
    private ConfigMap mappings = null;
    private String defaultApp;

    /* (non-Javadoc)
	 * @see coldfusion.server.JaxRsService#getDefaultApp()
	 */
    @Override
	public String getDefaultApp () {
    	return defaultApp;
    }

    /* (non-Javadoc)
	 * @see coldfusion.server.JaxRsService#getRestServices()
	 */
    @Override
	public FastHashtable getRestServices () {
    	return restServices;
    }

    /* (non-Javadoc)
	 * @see coldfusion.server.JaxRsService#getMappings()
	 */
    @Override
	public ConfigMap getMappings () {
    	return mappings;
    }

    /* (non-Javadoc)
	 * @see coldfusion.server.JaxRsService#unregisterApplication(java.lang.String)
	 */
    @Override
	public synchronized void unregisterApplication(String apppath)
    {
        try {
            // Callers may pass a filesystem path or a web path. The lookup key is always the
            // canonical form.
            apppath = getFullPath(apppath);
        } catch (IOException e) {
            throw new ServiceRuntimeException(e);
        }
        AppNameRootPair remove = (AppNameRootPair) restServices.get(apppath);
        if (remove != null)
        {
            //Delete rest application instance from runtime
            ((CFRestServlet)CFRestServlet.getCFRestServlet()).deleteRestApplication(remove);
            
            mappings.remove(apppath);
            restServices.remove(apppath);            
            // Removing the default application also removes the servlet's default instance and
            // clears defaultApp to "", which store then persists.
            if (apppath.equalsIgnoreCase(defaultApp)) {
            	((CFRestServlet)CFRestServlet.getCFRestServlet()).deleteDefaultRestApplication();
            	defaultApp = "";
            }
            
            try
            {
                store();
            } catch (ServiceException ex)
            {
                throw new ServiceRuntimeException(ex);
            }
        }
        else
            throw new DeleteRestAppException(apppath);
    }
    
	public synchronized void refreshApplication(String apppath) throws Exception {
        try {
            apppath = getFullPath(apppath);
        } catch (IOException e) {
            throw new ServiceRuntimeException(e);
        }
        AppNameRootPair pair = (AppNameRootPair) restServices.get(apppath);
        // Unlike unregister, an unknown path is ignored without error.
        if (pair != null) {
            try {
				CFRestServlet.getCFRestServlet().refreshRestApplication(pair);
				if (apppath.equalsIgnoreCase(defaultApp)) {
				    ((CFRestServlet)CFRestServlet.getCFRestServlet()).refreshDefaultRestApplication(pair);
				}
			} catch (ServletException e) {
				throw new ServiceRuntimeException(e);
			}
        }
    }

    /* (non-Javadoc)
	 * @see coldfusion.server.JaxRsService#registerApplication(java.lang.String, java.lang.String)
	 */
    @Override
	public void registerApplication(String apppath, String mapping) throws Exception {
        // Registering is an update whose old and new paths are the same, with register set to
        // true.
        updateApplication(apppath, apppath, mapping, true);
    }

    /* (non-Javadoc)
	 * @see coldfusion.server.JaxRsService#registerApplication(java.lang.String, java.lang.String, boolean)
	 */
    @Override
	public void registerApplication(String apppath, String mapping, boolean isDefault) throws Exception {
        updateApplication(apppath, apppath, mapping, true, isDefault);
    }
    
	public synchronized void updateApplication(String oldAppPath, String appPath, String mapping) throws Exception {
        updateApplication(oldAppPath, appPath, mapping, false);
    }

	public synchronized void updateApplication(String oldAppPath, String appPath, String mapping, boolean register, boolean defApp) throws Exception {
        updateApplication(oldAppPath, appPath, mapping, register, defApp, false);
    }

    /* (non-Javadoc)
	 * @see coldfusion.server.JaxRsService#updateApplication(java.lang.String, java.lang.String, java.lang.String, boolean, boolean, boolean)
	 */
    @Override
	public synchronized void updateApplication(String oldAppPath, String appPath, String mapping, boolean register, boolean defApp, boolean maintainDefault) throws Exception{
        
        // A null mapping is stored as "".
        mapping = (mapping != null ? mapping : "");
        try{
            appPath = getFullPath(appPath);
            oldAppPath = getFullPath(oldAppPath);
        } catch (IOException e) {
            throw new ServiceRuntimeException(e);
        }

        // check for nested app
        for (Object regDir : restServices.keySet()) {
            String strRegDir = (String) regDir;
            // A registered path of the same length is skipped. Otherwise, a prefix relation in
            // either direction counts as nesting.
            if (appPath.length() == strRegDir.length()) // this is a modification to the current app most likely
            {
                continue;
            }
            // If one startsWith the other, it is a nested dir
            else if (appPath.startsWith(strRegDir) || strRegDir.startsWith(appPath)) {
                // If we are changing the mounting point, is it a change within the same root dir? If not, throw exception
                if (appPath.length() == oldAppPath.length() || (!appPath.startsWith(oldAppPath) && !oldAppPath.startsWith(appPath))) {
                    throw new NestedRestAppException((String) regDir);
                }
            }
        }

        AppNameRootPair newPair = new AppNameRootPair(mapping, appPath);
        AppNameRootPair oldPair = (AppNameRootPair)restServices.get(oldAppPath);
        // A default-preserving call for a path that was never registered is treated as a fresh
        // registration, so the servlet creates the application rather than updating it.
        if (maintainDefault && oldPair == null) { // set register to true for a default app creation
            register = true;
        }
        oldPair = (oldPair == null ? newPair : oldPair); // if oldPair doesnt exist, null references later - just set it to new instead
        
        //initialize and register new application
        ((CFRestServlet)CFRestServlet.getCFRestServlet()).refreshRestApplication(newPair, oldPair, register);
        
        // The old keys are removed before the new ones are added. When both paths are equal, the
        // puts below simply replace the entries. If the servlet refresh above throws, neither
        // table has been touched.
        mappings.remove(oldAppPath);
        restServices.remove(oldAppPath);
            
        
        mappings.put(appPath, mapping);  // update to new; the full path version
        restServices.put(appPath, newPair); // update to new
        // The new path becomes the default when asked for, or when the application being moved was
        // the default and maintainDefault keeps it. Example: moving the default /a to /b with
        // maintainDefault sets defaultApp to /b. Without maintainDefault, the servlet's default is
        // deleted and defaultApp becomes "".
        if (defApp || (maintainDefault && oldAppPath.equalsIgnoreCase(defaultApp))) {
            ((CFRestServlet)CFRestServlet.getCFRestServlet()).refreshDefaultRestApplication(newPair);
            defaultApp = appPath;
        }
        else if (oldAppPath.equalsIgnoreCase(defaultApp)) {
            ((CFRestServlet)CFRestServlet.getCFRestServlet()).deleteDefaultRestApplication();
            defaultApp = "";
        }
        store();
    }

    private synchronized void updateApplication(String oldAppPath, String appPath, String mapping, boolean register) throws Exception {
        updateApplication(oldAppPath, appPath, mapping, register, false);
    }

    public void load() throws ServiceException
    {
        try
        {
            // Expects the layout that store writes: the default path at index 0 and the mappings
            // ConfigMap at index 1. Any failure, including a wrong layout, surfaces as
            // ServiceException.
            Vector v = (Vector) deserialize(file);
            defaultApp = (String) v.elementAt(0);
            mappings = (ConfigMap) v.elementAt(1);
            mappings.init(this, "mappings");
            _initializeRestService(); //initialize application component from mappings
        } catch (Exception ex)
        {
            throw new ServiceException(ex);
        }
    }

    private synchronized void _initializeRestService() throws Exception
    {
        boolean mappingsChanged = false;
        for (Object path : mappings.keySet())
        {
            String appPath = (String) path;
            String mapping = (String) mappings.get(path);
            try
            {
                // If canonicalization fails, the error is logged and the stored path is kept, so
                // the entry is still registered under its old key.
                appPath = getFullPath(appPath);
            } catch (Exception e)
            {
                CFLogs.RESTSERVICE_LOG.error(RB.getString(this, "JaxRsServiceImpl.ErrorOnInitializing", new Object[]{mapping, e.getMessage()}), e);
            }
            
            // Stored keys that are not in canonical form are re-keyed, and the file is rewritten
            // once after the loop.
            if (!appPath.equals(path))
            {
                mappings.remove(path);
                mappings.put(appPath, mapping);
                mappingsChanged = true;
            }
            
            AppNameRootPair pair = new AppNameRootPair(mapping, appPath);
            restServices.put(appPath, pair);
        }
        if (mappingsChanged) {
            store();
        }
    }
    
    private String getFullPath(String appPath) throws IOException {
        File appFile = new File(appPath);
        // An existing filesystem path is canonicalized directly. Otherwise the path is resolved as
        // a web path against the servlet context. If neither exists, FileDoesNotExistException is
        // thrown with the path as given. Canonical form gives one key for different spellings of
        // the same directory.
        if (appFile.exists())
        {
            appPath = appFile.getCanonicalPath(); //to avoid name case confliction.
        } else
        {
            appFile = Utils.getCanonicalFile(ServiceFactory.getRuntimeService().getRealPath(
                    context, appPath));
            if (!appFile.exists())
            {
                throw new FileDoesNotExistException(appPath);
            } else
            {
                appPath = appFile.getCanonicalPath(); //to avoid name case confliction.
            }
        }
        return appPath;
    }

    public void store() throws ServiceException {
        Vector v = new Vector();
        v.addElement(defaultApp);
        v.addElement(mappings);
        // Writes the same two-element layout that load reads back.
        serialize(v, file);
    }

    public static class DeleteRestAppException extends ApplicationException{
        public String path;
        
        public DeleteRestAppException (String path) {
            this.path = path;
        }
    }
    
    public static class NestedRestAppException extends ApplicationException{
        public String path;
        
        public NestedRestAppException (String path) {
            this.path = path;
        }
    }
    
    public static class FileDoesNotExistException extends ApplicationException{
        public String path;
        
        public FileDoesNotExistException (String path) {
            this.path = path;
        }
    }

    public Map getResourceBundle() {
        // Built once: the mappings keys carry no label, and the values are Strings formatted with
        // StringFormatter.
        if (rb == null) {
            rb = new HashMap();
            rb.put("mappings.keys", "");
            rb.put("mappings.types", "java.lang.String");
            rb.put("mappings.formats", "coldfusion.server.StringFormatter");
        }
        return rb;
    }
}
