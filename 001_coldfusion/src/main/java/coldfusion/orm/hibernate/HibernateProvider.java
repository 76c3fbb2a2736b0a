/*
 * Sets up and tears down Hibernate ORM state for each ColdFusion application, and registers itself
 * for application and request events when it is constructed. Setup runs from
 * beforeApplicationStart, or lazily on a page request for an application that has no configuration
 * yet. It only proceeds when the application settings have "ormenabled" set to true. It builds the
 * configuration through ConfigurationManager, then the session factory and the search metadata.
 * Application stop and reload tear this down: they remove the search factory, the configuration
 * and the cached persistence manager for that configuration. Setup and teardown both lock on the
 * ApplicationScope object, so for one application they never overlap.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ConfigManager;
import coldfusion.orm.ORMConfiguration;
import coldfusion.orm.ORMProvider;
import coldfusion.orm.PersistenceManager;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.runtime.ApplicationEventListener;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Cast;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.RequestEventListener;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HibernateProvider extends ORMProvider 
		implements ApplicationEventListener, RequestEventListener {
	/**
	 * One persistence manager per configuration object. The concurrent map lets
	 * getPersistenceManager read without a lock. Entries leave only through
	 * closeORMForApplication, when their configuration is removed.
	 */
	private Map<ORMConfiguration, HibernatePersistenceManager> persistenceMgrMap;

	public HibernateProvider(){
		persistenceMgrMap = new ConcurrentHashMap<ORMConfiguration, HibernatePersistenceManager>();
		// Because registration happens in the constructor, each instance built receives every
		// application and request event from then on.
		EventListeners.addApplicationEventListener(this);
		EventListeners.addRequestEventListener(this);
	}

	// return PersistenceManager based on ORM config 
	public PersistenceManager getPersistenceManager(ORMConfiguration config) {
		HibernatePersistenceManager persistenceManager = persistenceMgrMap.get(config); 
		if(persistenceManager == null){
			// Double-checked creation: a miss on the lock-free read is checked again under the
			// provider's monitor, so two threads cannot both create a manager for the same
			// configuration.
			synchronized(this){
				persistenceManager = persistenceMgrMap.get(config);
				if(persistenceManager == null){
					// The cast requires the configuration to be a HibernateConfiguration; any
					// other ORMConfiguration fails here with ClassCastException.
					persistenceManager = new HibernatePersistenceManager((HibernateConfiguration)config);
					persistenceMgrMap.put(config, persistenceManager);
				}
			}
		}
		return persistenceManager;
	}

	public ConfigManager getConfigManager() {
		return ConfigurationManager.getInstance();
	}

	public void beforeApplicationStart(ApplicationScope app) {
		InitializeORMForApplication(app);
	}

	public void onApplicationChange(ApplicationScope app){
	}

	private boolean isORMEnabledForApplication (ApplicationScope appScope) {

		if (appScope != null) {

			Map appSetting = appScope.getApplicationSettingsMap();

			Object ormStr = appSetting.get("ormenabled");

			// A null scope, a missing "ormenabled" key or a value that Cast._boolean reads as
			// false all leave ORM disabled.
			if(ormStr != null && Cast._boolean(ormStr) == true) {
				return true;
			}

		}

		return false;
	}

	public void onApplicationStart(ApplicationScope app) {

	}

	public void beforeApplicationStop(ApplicationScope app) {

	}

	public void onApplicationStop(final ApplicationScope app) {

		// With a security manager installed, teardown runs inside doPrivileged, so it uses this
		// code's permissions rather than those of the caller that triggered the stop.
		if (System.getSecurityManager() == null) {
			closeORMForApplication (app);
		} else {

			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					closeORMForApplication(app);
					return null;
				}
			});

		}
	}

	public void onRequestStart() {
		//not used
	}

	public void onPageRequestStart() {
		
		String appName = FusionContext.getCurrent().getApplicationName();
		
		ConfigurationManager configMgr = ConfigurationManager.getInstance();
		
		// The lookup runs on every page request, but setup is attempted only while no
		// configuration exists for the application name.
		if (configMgr.getConfiguration(appName) == null) {
		
			ApplicationScope appScope = (ApplicationScope) ApplicationScopeTracker.getApplicationScope(appName);
			
			if (isORMEnabledForApplication(appScope)) {
				InitializeORMForApplication(appScope);
			}
			
		}
		
	}

	public void onPageRequestEnd(Throwable e) {

	}

	public void onRequestEnd() {

	}

	private void closeORMForApplication(ApplicationScope app) {

		ORMSearchManager.removeSearchFactory(app);

		ConfigurationManager configManager = ConfigurationManager.getInstance();
		
		synchronized (app) {
			
			// A null result means ORM was never set up or has already been closed, so nothing
			// further is cleaned up. The search factory removal above still runs in that case.
			HibernateConfiguration config = configManager.removeConfiguration(app.getName());
			if(config == null){
				return;
			}

			HibernatePersistenceManager persistenceManager = persistenceMgrMap.remove(config);
			if(persistenceManager != null){
				persistenceManager.cleanup();
			}
			config.close();
			
		}
		
	}

	private void InitializeORMForApplication(ApplicationScope app) {
		
		if(!isORMEnabledForApplication(app)) return;

		FusionContext context = FusionContext.getCurrent();
		ConfigurationManager configMgr = ConfigurationManager.getInstance();

		synchronized (app) {
		
			// Checked again inside the lock, so a start event and a page request that race on the
			// same application set it up only once.
			if (configMgr.getConfiguration(app.getName()) == null) {

				configMgr.initConfiguration(app.getName(), context.getApplicationPath());
				HibernateConfiguration config = (HibernateConfiguration) configMgr.getConfiguration(app.getName());

				if (config != null) {
					try{
						config.buildSessionFactory();
						// build search meta data from configuration
						configMgr.buildSearchMetadata(app.getName());
					}
					catch(RuntimeException e){
						// Closing and removing the half-built configuration makes the next page
						// request see no configuration and try setup again, rather than keep a
						// broken one.
						config.close();
						configMgr.removeConfiguration(app.getName());
						ORMSearchManager.removeSearchFactory(app);
						throw e;
					}
				}
				
			}

		}
		
	}

	public synchronized void reloadORMForApplication(final String applicationName) {
		
		if (System.getSecurityManager() == null) {

			_reloadORMForApp(applicationName);
		
		} else {
		
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					_reloadORMForApp(applicationName);
					return null;
				}
			});
		
		}		
	}

	private void _reloadORMForApp (String applicationName) {
		
		ApplicationScope appScope = (ApplicationScope) ApplicationScopeTracker.getApplicationScope(applicationName);
		
		if (appScope == null) {
			return;
		}
		
		// Close then set up again; setup re-reads "ormenabled", so an application that has turned
		// ORM off ends with no configuration.
		closeORMForApplication (appScope);
		InitializeORMForApplication (appScope);			
	}
	

}
