/*
 * Builds and holds the Hibernate setup for one ColdFusion application's ORM, with one Hibernate
 * Configuration and, later, one SessionFactory for each datasource. The constructor runs the whole
 * build: it checks the default datasource and parses the optional Hibernate config file. It then
 * collects hbmxml mapping documents and, when mapping generation is on, documents generated from
 * persistent CFCs, and groups them by datasource. It builds a Configuration per group, attaches
 * event and index listeners, and creates or updates the schema. Session factories are built later,
 * all at once by buildSessionFactory or one at a time on demand. The lookup methods read shared
 * case-insensitive maps that link CFC names, entity names and datasources, and close tears down
 * factories, caches and configurations.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.orm.CFCMetadata;
import coldfusion.orm.ORMConfiguration;
import coldfusion.orm.ORMSettings;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.log.ORMLogWriter;
import coldfusion.orm.mapping.CFCPersistenceMetadata;
import coldfusion.orm.mapping.CFPropertyBinder;
import coldfusion.orm.mapping.CustomNamingStrategy;
import coldfusion.orm.mapping.DefaultNamingStrategy;
import coldfusion.orm.mapping.NamingStrategy;
import coldfusion.orm.mapping.SmartNamingStrategy;
import coldfusion.orm.search.ORMIndexEventHandler;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.SearchPropertyBinder;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DBMetaData;
import coldfusion.sql.DataSrcImpl;
import coldfusion.util.CaseInsensitiveHashtable;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;
import coldfusion.util.XmlUtils;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.sf.ehcache.CacheManager;

import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.xml.serialize.OutputFormat;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.resolver.DialectFactory;
import org.hibernate.event.EventListeners;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostLoadEventListener;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.event.PreDeleteEventListener;
import org.hibernate.event.PreLoadEventListener;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Subclass;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.util.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HibernateConfiguration implements ORMConfiguration
{
	/**
	 * Shared by every instance and filled at most once, from the URL of the ehcache-failsafe.xml
	 * classpath resource; it stays null if that resource is absent or the lookup throws, and then
	 * no EhCache resource name is set from it.
	 */
	private static String defFile = null;

	//for each "datasource", there would be one Hibernate Configuration and a SessionFactory
	//the datasource could be the one set from ORMSettings, or from the cfc file 
	private Map<String, Configuration> datasourceVsConfigurationMap = new CaseInsensitiveMap();
	/**
	 * Filled by buildSessionFactory or lazily by _getSessionFactory, and emptied by close; keys
	 * match datasource names regardless of case.
	 */
	private Map<String, SessionFactory> datasourceVsSessionFactoryMap = new CaseInsensitiveMap();

	//entity name vs datasource
	private Map<String, String> entityNameVsDatasource = new CaseInsensitiveMap();

	/**
	 * Filled from every mapping document that names a class as "cfc:...", and cleared at the start
	 * of each build. MappingTransformer reads it, and CFC generation uses it to skip CFCs that an
	 * hbmxml file already maps.
	 */
	private Map<String, String> cfcNameVsEntityName = new CaseInsensitiveMap();
	/**
	 * Reverse of the map above; a second CFC that claims an entity name already present here
	 * triggers DuplicateEntityNameException.
	 */
	private Map<String, String> entityNameVsCfcName = new CaseInsensitiveMap();

	//shouldn't be modified
	private static final Map<String, String> DIALECT_MAP = new CaseInsensitiveMap();

	

	static {
		// Short dialect names accepted in the ORM settings; setConfigurationProperties falls back
		// to the raw value as a class name when no key matches. Lookups ignore case, so "mysql"
		// finds the MySQL entry.
		DIALECT_MAP.put("DB2", "org.hibernate.dialect.DB2Dialect");
		DIALECT_MAP.put("DB2AS400", "org.hibernate.dialect.DB2400Dialect");
		DIALECT_MAP.put("DB2OS390", "org.hibernate.dialect.DB2390Dialect");
		DIALECT_MAP.put("PostgreSQL", "org.hibernate.dialect.PostgreSQLDialect");
		DIALECT_MAP.put("MySQL", "org.hibernate.dialect.MySQLDialect");
		DIALECT_MAP.put("MySQLwithInnoDB", "org.hibernate.dialect.MySQLInnoDBDialect");
		DIALECT_MAP.put("MySQLwithMyISAM", "org.hibernate.dialect.MySQLMyISAMDialect");
		DIALECT_MAP.put("Oracle8i", "org.hibernate.dialect.Oracle8iDialect");
		DIALECT_MAP.put("Oracle9i", "org.hibernate.dialect.Oracle9iDialect");
		DIALECT_MAP.put("Oracle10g", "org.hibernate.dialect.Oracle10gDialect");
		DIALECT_MAP.put("Sybase", "org.hibernate.dialect.SybaseDialect");
		DIALECT_MAP.put("SybaseAnywhere", "org.hibernate.dialect.SybaseAnywhereDialect");
		DIALECT_MAP.put("MicrosoftSQLServer", "org.hibernate.dialect.SQLServerDialect");
		DIALECT_MAP.put("Informix", "org.hibernate.dialect.InformixDialect");
		DIALECT_MAP.put("Derby", "org.hibernate.dialect.DerbyDialect");
	}

	/**
	 * Short cache provider names; addCacheConfiguration uses any other value as a provider class
	 * name as given.
	 */
	private static final Map<String, String> CACHE_PROVIDERS = new CaseInsensitiveMap();
	static {

		CACHE_PROVIDERS.put("EhCache", "net.sf.ehcache.hibernate.EhCacheProvider");
		CACHE_PROVIDERS.put("JBossCache", "org.hibernate.cache.TreeCacheProvider");
		CACHE_PROVIDERS.put("OSCache", "org.hibernate.cache.OSCacheProvider");
		CACHE_PROVIDERS.put("SwarmCache", "org.hibernate.cache.SwarmCacheProvider");
		CACHE_PROVIDERS.put("hashtable", "org.hibernate.cache.HashtableCacheProvider");

		//route Hibernate SQL logging to the ORM log
		Logger hibernateLogger = Logger.getLogger("org.hibernate.SQL");
		// Runs once per class load: Hibernate's SQL logger gains an appender that writes
		// timestamp, thread, level, category and message to the ORM log through ORMLogWriter.
		Layout layout = new PatternLayout("%d [%t] Hibernate %-5p %c - %m%n");
		WriterAppender appender = new WriterAppender(layout, new ORMLogWriter());
		hibernateLogger.addAppender(appender);

	}

	/**
	 * The settings the constructor receives; almost every build step reads them, several per
	 * datasource.
	 */
	private ORMSettings ormSettings;
	private String appLocation;

	/**
	 * Cache of CFC metadata keyed by entity name, filled lazily by getCFCMetadataForEntity.
	 */
	private Map<String, CFCMetadataImpl> metaDataMap = new CaseInsensitiveHashtable();
	/**
	 * Each generated-from CFC file with its last-modified time at generation;
	 * isMappingsReloadNeeded compares against these.
	 */
	private Map<File, Long> annotatedCFCs;
	/**
	 * Each loaded hbmxml file with its last-modified time at load; reset on every
	 * buildConfiguration call.
	 */
	private Map<File, Long> hibernateMapFiles;

	/**
	 *
	 * @param ormSettings ORM Settings of the application
	 * @param appLocation application location
	 * @param appName used in the EhCache cache manager name
	 */
	public HibernateConfiguration(ORMSettings ormSettings, String appLocation, String appName)
	{
		this.ormSettings = ormSettings;
		this.appLocation = appLocation;
		// Assigned before initHibernateConfiguration runs, because the cache setup during that
		// build puts appName into the EhCache cache manager name.
		this.appName = appName;

		// The failsafe lookup runs only while defFile is still null; any exception is ignored and
		// defFile stays null.
		if (defFile == null) {
			try {
				URL safeURL = HibernateConfiguration.class.getClassLoader().getResource("ehcache-failsafe.xml");
				if (safeURL != null) {
					defFile = safeURL.toString();
				}
			} catch (Exception exp) {
			}
		}

		// All building happens inside the constructor, so construction can throw datasource,
		// config, mapping, schema or script exceptions.
		initHibernateConfiguration();
	}

	private void initHibernateConfiguration()
	{
		// Cleared because this method runs again from _getSessionFactory when no configurations
		// exist, for example after close.
		cfcNameVsEntityName.clear();
		entityNameVsCfcName.clear();

		String configFile = ormSettings.getConfigFile();

		// The default datasource is checked first; a null one throws DatasourceUndefinedException
		// and one unknown to the server throws DatasourceNotFoundException.
		validateDatasource();

		Document doc = createConfigDocument(configFile);

		// Must be set before buildConfiguration, because CFC mapping generation hands this
		// strategy to each CFPropertyBinder.
		namingStrategy = getNamingStrategy();

		boolean autogen = ormSettings.shouldGenerateMapping();
		String cfcLocation[] = ormSettings.getCFCLocation();
		// No CFC locations means the application root; loadFilesFromPaths then also scans the
		// application's custom mappings.
		if (cfcLocation == null || cfcLocation.length == 0) {
			cfcLocation = new String[] { appLocation };
		}

		buildConfiguration(doc, cfcLocation, autogen);

		// Also checks datasources that only CFC metadata or hbm-linked CFCs named, which appear as
		// keys only after buildConfiguration.
		validateAllDatasources();

		// Listeners are attached after the configurations exist, because both methods loop over
		// the built configurations.
		if (ormSettings.isEventHandlingEnabled()) {
			addHibernateEventListeners();
		}

		if (ormSettings.isSearchEnabled()) {
			// Search settings reach the search factory even when auto-indexing is off; index
			// listeners are added only with auto-index.
			ORMSearchManager.getCurrentSearchFactory().setSearchSettings(ormSettings.getSearchSetting());
			if (ormSettings.getSearchSetting().isAutoIndex())
				addIndexEventListeners();
		}

		// Runs last so it sees fully configured Configurations, including dialect and custom
		// properties.
		exportSchema();
	}

	private void validateAllDatasources()
	{
		for(String datasource :datasourceVsConfigurationMap.keySet())
			validateDatasource(datasource);
	}

	private void validateDatasource(String datasource)
	{
		// A datasource not registered with the server's datasource service fails the build with
		// DatasourceNotFoundException.
		boolean dsOnServer = ServiceFactory.getDataSourceService().datasourceExists(datasource);
		if(!dsOnServer)
			throw new DatasourceNotFoundException(datasource);
	}

	private void validateDatasource()
	{
		String datasource = ormSettings.getDataSource();
		if(datasource == null)
			throw new DatasourceUndefinedException();
		validateDatasource(datasource);
	}

	private void addHibernateEventListeners()
	{
		// One HibernateEventHandler is shared by every configuration; it is set as the interceptor
		// and appended to six event listener arrays.
		HibernateEventHandler listener = new HibernateEventHandler(ormSettings.getEventHandler());
		for (Configuration configuration : datasourceVsConfigurationMap.values()) {
			configuration.setInterceptor(listener);
			EventListeners eventListeners = configuration.getEventListeners();

			// Appending rather than replacing keeps Hibernate's existing listeners, which run
			// before the added one.
			eventListeners.setPostInsertEventListeners((PostInsertEventListener[]) getMergedArray(eventListeners.getPostInsertEventListeners(), listener, PostInsertEventListener.class));
			eventListeners.setPostUpdateEventListeners((PostUpdateEventListener[]) getMergedArray(eventListeners.getPostUpdateEventListeners(), listener, PostUpdateEventListener.class));
			eventListeners.setPreDeleteEventListeners((PreDeleteEventListener[]) getMergedArray(eventListeners.getPreDeleteEventListeners(), listener, PreDeleteEventListener.class));
			eventListeners.setPostDeleteEventListeners((PostDeleteEventListener[]) getMergedArray(eventListeners.getPostDeleteEventListeners(), listener, PostDeleteEventListener.class));
			eventListeners.setPreLoadEventListeners((PreLoadEventListener[]) getMergedArray(eventListeners.getPreLoadEventListeners(), listener, PreLoadEventListener.class));
			eventListeners.setPostLoadEventListeners((PostLoadEventListener[]) getMergedArray(eventListeners.getPostLoadEventListeners(), listener, PostLoadEventListener.class));
		}
	}

	private void addIndexEventListeners()
	{
		// Only insert, update and delete events are hooked for indexing. When event handling is
		// also on, this listener lands after the event handler in each array.
		ORMIndexEventHandler indexListener = new ORMIndexEventHandler();
		for (Configuration configuration : datasourceVsConfigurationMap.values()) {

			EventListeners eventListeners = configuration.getEventListeners();

			eventListeners.setPostInsertEventListeners((PostInsertEventListener[]) getMergedArray(eventListeners.getPostInsertEventListeners(), indexListener, PostInsertEventListener.class));
			eventListeners.setPostUpdateEventListeners((PostUpdateEventListener[]) getMergedArray(eventListeners.getPostUpdateEventListeners(), indexListener, PostUpdateEventListener.class));
			eventListeners.setPostDeleteEventListeners((PostDeleteEventListener[]) getMergedArray(eventListeners.getPostDeleteEventListeners(), indexListener, PostDeleteEventListener.class));
		}

	}

	/**
	 * The new array is created with the listener interface as its component type so the caller's
	 * cast to, say, PostInsertEventListener[] succeeds. With 2 existing listeners the result has
	 * length 3 and the new listener at index 2.
	 */
	private Object[] getMergedArray(Object[] listeners, Object listener, Class type)
	{
		Object[] mergedArr = (Object[]) Array.newInstance(type, listeners.length + 1);
		System.arraycopy(listeners, 0, mergedArr, 0, listeners.length);
		mergedArr[listeners.length] = listener;

		return mergedArr;
	}

	private String appName;
	private NamingStrategy namingStrategy;

	private NamingStrategy getNamingStrategy()
	{
		// "default" and "smart" match without regard to case; any other value is passed to
		// CustomNamingStrategy as given.
		String namingStrategy = ormSettings.getNamingStrategy();
		if (namingStrategy.equalsIgnoreCase("default"))
			return DefaultNamingStrategy.INSTANCE;
		else if (namingStrategy.equalsIgnoreCase("smart"))
			return SmartNamingStrategy.INSTANCE;
		else
			return new CustomNamingStrategy(namingStrategy);

	}

	private void addCacheConfiguration(Configuration configuration, String datasource)
	{
		// A null provider means EhCache. An alias such as "ehcache" maps through CACHE_PROVIDERS;
		// an unknown value such as a full class name is used unchanged.
		String provider = ormSettings.getCacheProvider();

		if (provider == null)
			provider = "EhCache";

		String providerClass = CACHE_PROVIDERS.get(provider);

		if (providerClass == null)
			providerClass = provider;

		configuration.setProperty("hibernate.cache.provider_class", providerClass);

		//To support Multiple datasource per application for same XML file name
		//the "cacheManagerName" would be named as "_ORM_appname_datasource"
		if ("EhCache".equalsIgnoreCase(provider)) {
			configuration.setProperty("net.sf.ehcache.cacheManagerName", "_ORM_" + appName + "_" + datasource);
			if (defFile != null)
				configuration.setProperty("net.sf.ehcache.configurationResourceName", defFile);
		}

		// A per-datasource cache config path, resolved against the application root when relative.
		// When the file exists it replaces the failsafe resource name set above; a missing file is
		// ignored.
		String cacheConfig = ormSettings.getCacheConfigFile(datasource);

		if (cacheConfig != null) {
			File configFile = new File(cacheConfig);
			if (!configFile.isAbsolute()) {
				configFile = new File(appLocation, cacheConfig);
			}
			if (configFile.exists()) {
				configuration.setProperty("hibernate.cache.provider_configuration_file_resource_path", configFile.getAbsolutePath());
				configuration.setProperty("net.sf.ehcache.configurationResourceName", configFile.toURI().toString());
			}
		}
		// Reached only with the second-level cache on, so the query cache is switched on alongside
		// it.
		configuration.setProperty("hibernate.cache.use_query_cache", "true");
	}

	private String determineDialect(String datasource)
	{
		// A connection is opened only so DialectFactory can read the database metadata, and the
		// finally block always closes it; a failed close is ignored.
		Connection connection = getDBConnection(datasource);
		try {
			Dialect dialect = DialectFactory.buildDialect(new Properties(), connection);
			return dialect.getClass().getName();
		}
		finally {
			try {
				connection.close();
			}
			catch (SQLException e) {
				// A failed close leaves the detected dialect valid.
			}
		}
	}

	private Connection getDBConnection(String datasource)
	{
		// The shared proxy is pointed at the datasource and validated only when its current name
		// differs, so repeated calls for the same datasource skip validation.
		DataSrcImpl dimpl = DataSrcImpl.getSqlProxy();
		try {
			if (dimpl.getName() == null || !dimpl.getName().equals(datasource)) {
				dimpl.setDatasrc(datasource);
				dimpl.validate();
			}

			// Configured credentials apply only to the default datasource and only when both user
			// name and password are set; other cases use the datasource's own login.
			if (datasource.equalsIgnoreCase(ormSettings.getDataSource())) {
				String userName = ormSettings.getDatasourceUserName();
				String password = ormSettings.getDatasourcePassword();
				if (userName != null && password != null) {
					return dimpl.getConnection(userName, password);
				}
			}

			return dimpl.getConnection();
		}
		catch (SQLException e) {
			// SQL failures while getting the connection surface as ConnectionException.
			throw new ConnectionException(e);
		}
	}

	private void exportSchema()
	{
		for (String datasource : datasourceVsConfigurationMap.keySet()) {
			exportSchema(datasource);
		}
	}

	private void exportSchema(String datasource)
	{
		Configuration configuration = datasourceVsConfigurationMap.get(datasource);
		// Option 0 skips the datasource; 1 and 2 run SchemaExport, 3 runs SchemaUpdate, and any
		// other value only sets the dialect.
		int dbCreateOption = ormSettings.getDBCreateOption(datasource);
		if (dbCreateOption == 0)
			return;

		List exceptions = null;

		//detect the dialect from the connection when none is configured
		if (configuration.getProperty("hibernate.dialect") == null) {
			String dialect = determineDialect(datasource);
			if (dialect != null) {
				configuration.setProperty("hibernate.dialect", dialect);
			}
		}

		Exception scriptException = null;
		if (dbCreateOption == 1 || dbCreateOption == 2) {
			// With halt-on-error the export stops at the first failing statement. Option 1 calls
			// execute with justCreate true, so tables are only created; option 2 passes false, so
			// existing tables are dropped before creation.
			SchemaExport export = new SchemaExport(configuration).setHaltOnError(true);
			if (dbCreateOption == 1)
				export.execute(false, true, false, true);
			else
				export.execute(false, true, false, false);
			exceptions = export.getExceptions();

			try {
				// The SQL script runs only for options 1 and 2, after the tables exist. Its
				// failure is held until the schema exceptions are checked, so a JDBC schema error
				// is reported first.
				exportSQLScript(datasource);
			}
			catch (Exception e) {
				scriptException = e;
			}
		}
		else if (dbCreateOption == 3) {
			SchemaUpdate updater = new SchemaUpdate(configuration);
			updater.setHaltOnError(true);
			// Updates the database directly without printing a script; the exceptions collected
			// are handled below.
			updater.execute(false, true);
			exceptions = updater.getExceptions();
		}

		if (exceptions != null) {
			//Throw only JDBC exceptions
			for (Object o : exceptions) {
				Exception exc = (Exception) o;
				CFLogs.APPLICATION_LOG.error(exc);
				if (exc instanceof JDBCException) {
					throw new SchemaExportException(exc, exceptions);
				}
			}
		}

		if (scriptException != null) {
			// ScriptImportException is rethrown as is to keep its file, line and SQL; other script
			// failures are wrapped with the schema exception list.
			if (scriptException instanceof ScriptImportException) {
				throw (ScriptImportException) scriptException;
			}
			throw new SchemaExportException(scriptException, exceptions);
		}
	}

	//Runs the sql script file configured for each datasource
	private void exportSQLScript() throws Exception
	{
		for (String datasource : datasourceVsConfigurationMap.keySet()) {
			exportSQLScript(datasource);
		}
	}

	private void exportSQLScript(String datasource) throws Exception
	{
		// No script configured means nothing runs; a relative path resolves against the
		// application root, and a missing file throws SqlScriptFileNotFoundException.
		String sqlScript = ormSettings.getSqlScriptFile(datasource);
		if (sqlScript != null) {
			File sqlScriptFile = new File(sqlScript);
			if (!sqlScriptFile.isAbsolute())
				sqlScriptFile = new File(appLocation, sqlScript);
			if (!sqlScriptFile.exists()) {
				throw new SqlScriptFileNotFoundException(sqlScriptFile.getAbsolutePath());
			}
			Connection connection = null;
			Statement statement = null;
			BufferedReader reader = null;
			try {
				connection = getDBConnection(datasource);
				statement = connection.createStatement();
				reader = new BufferedReader(new FileReader(sqlScriptFile));
				String sqlLine;
				StringBuilder sql = new StringBuilder();
				int lineNum = 0;
				while ((sqlLine = reader.readLine()) != null) {
					sqlLine = sqlLine.trim();
					// Counted before the skip check, so the count follows physical lines in the
					// file, comments included.
					lineNum++;

					//skip blank and comment lines
					if (sqlLine.length() == 0 || sqlLine.startsWith("--") || sqlLine.startsWith("//") || sqlLine.startsWith("/*"))
						continue;

					if (sqlLine.endsWith(";")) {
						sqlLine = sqlLine.substring(0, sqlLine.length() - 1);
						sql.append(" ").append(sqlLine);
						try {
							statement.execute(sql.toString());
						}
						catch (SQLException e) {
							// The reported line is the one holding the terminating semicolon, and
							// the SQL is the whole joined statement.
							throw new ScriptImportException(e, sqlScriptFile.getName(), lineNum, sql.toString());
						}
						// The buffer is reset only after a successful execute, so the next
						// statement starts empty.
						sql.setLength(0);
					}
					else {
						sql.append(" ").append(sqlLine);
					}

				}
			}
			finally {
				// Resources are closed in reverse order of opening.
				if (reader != null)
					reader.close();
				if (statement != null)
					statement.close();
				if (connection != null)
					connection.close();
			}

		}
	}

	public ORMSettings getORMSettings()
	{
		return ormSettings;
	}

	//Call this in thread safe manner
	public void buildSessionFactory()
	{
		// Old factories are dropped before rebuilding. This is the only method in the class that
		// fills entityNameVsDatasource, which getDataSource(entityName) and
		// getCFCMetadataForEntity depend on.
		datasourceVsSessionFactoryMap.clear();
		for (String datasource : datasourceVsConfigurationMap.keySet()) {
			Configuration configuration = datasourceVsConfigurationMap.get(datasource);
			SessionFactory sessionFactory = configuration.buildSessionFactory();
			datasourceVsSessionFactoryMap.put(datasource, sessionFactory);
			populateEntityNameDatasourceMap(configuration, datasource);
		}
	}

	private Document createConfigDocument(String configFileStr)
	{
		// Having no config file is allowed and gives a null document, which later steps treat as
		// "no config".
		if (configFileStr == null) {
			return null;
		}
		File configFile = new File(configFileStr);
		// A relative config path is resolved against the application root; a missing file throws
		// ConfigNotFoundException with the path as given.
		if (!configFile.isAbsolute())
			configFile = new File(appLocation, configFileStr);
		if (!configFile.exists())
			throw new ConfigNotFoundException(configFileStr);

		return createXmlDocument(configFile);
	}

	private void buildConfiguration(Document configDoc, String[] cfcLocations, boolean autogen)
	{
		Map<String, List<Document>> datasourceVsMapDocuments = new CaseInsensitiveMap();
		// Reset so change detection covers only the files loaded in this build.
		hibernateMapFiles = new HashMap<>();
		// Explicit hbmxml files load first and register their CFC names, so generation then skips
		// those CFCs and hand-written mappings take precedence.
		loadHBMFiles(configDoc, cfcLocations, datasourceVsMapDocuments);
		if (autogen) {
			generateAndLoadHBMFilesFromCFCs(cfcLocations, datasourceVsMapDocuments);
		}

		for (String datasource : datasourceVsMapDocuments.keySet()) {
			Configuration hibernateConfig = new Configuration();
			// The parsed Hibernate config file applies only to the default datasource's
			// Configuration; other datasources get only mapping documents and properties.
			if (configDoc != null && datasource.equalsIgnoreCase(ormSettings.getDataSource()))
				hibernateConfig.configure(configDoc);

			List<Document> documents = datasourceVsMapDocuments.get(datasource);
			for (Document mapDoc : documents) {
				// Each document is transformed only after every mapping has registered its CFC and
				// entity names, so the transformer sees the complete map.
				MappingTransformer transformer = new MappingTransformer(mapDoc, cfcNameVsEntityName);
				transformer.transform();
				hibernateConfig.addDocument(mapDoc);
			}
			// Properties are set after the mappings are added.
			setConfigurationProperties(hibernateConfig, datasource);
			datasourceVsConfigurationMap.put(datasource, hibernateConfig);
		}
	}

	private void populateEntityNameDatasourceMap(Configuration config, String datasource)
	{
		// Subclass entity names are registered too, so getDataSource finds the datasource for an
		// entity at any level of a hierarchy.
		Iterator classMappings = config.getClassMappings();
		while (classMappings.hasNext()) {
			PersistentClass persistentClass = (PersistentClass) classMappings.next();
			entityNameVsDatasource.put(persistentClass.getEntityName(), datasource);

			if (persistentClass.hasSubclasses()) {
				Iterator subclassIter = persistentClass.getSubclassIterator();
				while (subclassIter.hasNext()) {
					Subclass subClass = (Subclass) subclassIter.next();
					entityNameVsDatasource.put(subClass.getEntityName(), datasource);
				}
			}
		}
	}

	private void setConfigurationProperties(Configuration hibernateConfig, String datasource)
	{
		// The datasource name, and for the default datasource its credentials, travel as
		// Configuration properties alongside the connection provider class set below.
		hibernateConfig.setProperty("coldfusion.datasource", datasource);

		if (datasource.equalsIgnoreCase(ormSettings.getDataSource())) {
			String userName = ormSettings.getDatasourceUserName();
			String password = ormSettings.getDatasourcePassword();
			if (userName != null && password != null) {
				hibernateConfig.setProperty("coldfusion.datasource.user", userName);
				hibernateConfig.setProperty("coldfusion.datasource.password", password);
			}
		}

		hibernateConfig.setProperty("hibernate.connection.provider_class", CFConnectionProvider.class.getName());
		// Entities are handled as maps rather than Java classes.
		hibernateConfig.setProperty("hibernate.default_entity_mode", "dynamic-map");

		String dialectValue = ormSettings.getDialect(datasource);
		if (dialectValue != null) {
			// Example: "Oracle10g" becomes org.hibernate.dialect.Oracle10gDialect, while
			// "com.acme.MyDialect" is kept as is.
			String dialectProp = DIALECT_MAP.get(dialectValue);
			dialectValue = dialectProp != null ? dialectProp : dialectValue;
			hibernateConfig.setProperty("hibernate.dialect", dialectValue);
		}

		String defaultCatalog = ormSettings.getDefaultCatalog(datasource);
		// Blank or whitespace-only catalog and schema values are ignored; others are trimmed.
		if (defaultCatalog != null && defaultCatalog.trim().length() > 0)
			hibernateConfig.setProperty("hibernate.default_catalog", defaultCatalog.trim());

		String defaultSchema = ormSettings.getDefaultSchema(datasource);
		if (defaultSchema != null && defaultSchema.trim().length() > 0)
			hibernateConfig.setProperty("hibernate.default_schema", defaultSchema.trim());

		// Custom "hibernate." settings are added after dialect, catalog and schema, so they
		// replace those keys. The cache and SQL logging properties set afterwards replace any
		// custom values for their keys.
		hibernateConfig.addProperties(ormSettings.getCustomSettings("hibernate."));

		if (ormSettings.isSecondaryCacheEnabled()) {
			hibernateConfig.setProperty("hibernate.cache.use_second_level_cache", "true");
			addCacheConfiguration(hibernateConfig, datasource);
		}
		else
			hibernateConfig.setProperty("hibernate.cache.use_second_level_cache", "false");

		if (ormSettings.isSqlLogEnabled()) {
			hibernateConfig.setProperty("hibernate.show_sql", "true");
			hibernateConfig.setProperty("hibernate.format_sql", "true");
		}
	}

	private void generateAndLoadHBMFilesFromCFCs(String cfcLocations[], Map<String, List<Document>> datasourceVsMapDocuments)
	{
		// Mapping documents generated from CFCs, grouped by the datasource each CFC declares.
		Map<String, List<Document>> cfcHbmDocumentMap = generateHbmDocFromCFCs(cfcLocations);
		for (String datasource : cfcHbmDocumentMap.keySet()) {
			List<Document> cfcHbmDocList = cfcHbmDocumentMap.get(datasource);
			for (Document cfcHbmDoc : cfcHbmDocList) {
				// Generated entities go through the same duplicate-name check as hbmxml ones.
				buildEntityNameCFCNameMap(cfcHbmDoc);
			}
			// Generated documents join the list of any hbmxml documents for the same datasource.
			List<Document> hbmDocs = datasourceVsMapDocuments.get(datasource);
			if (hbmDocs != null)
				hbmDocs.addAll(cfcHbmDocList);
			else {
				datasourceVsMapDocuments.put(datasource, cfcHbmDocList);
			}

		}
	}

	private void loadHBMFiles(Document doc, String[] cfcLocations, Map<String, List<Document>> datasourceVsMapDocuments)
	{
		// The current page context is needed to read component metadata for CFCs named by hbmxml
		// files.
		NeoPageContext pageContext = FusionContext.getCurrent().pageContext;

		Set<File> mapFiles = getHbmFiles(doc, cfcLocations);
		for (File mapFile : mapFiles) {
			Document mappedFileDoc = createXmlDocument(mapFile);
			buildEntityNameCFCNameMap(mappedFileDoc);

			// A null CFC name or a missing "datasource" attribute leaves datasource null, which
			// populateDatasourceVsMapFileDoc turns into the default datasource.
			String cfcName = getCFCNameFromTheDoc(mappedFileDoc);
			String datasource = null;
			if (cfcName != null) {

				try {
					AttributeCollection metadata = (AttributeCollection) MetadataUtils.getComponentMetadata(cfcName, pageContext, null);
					datasource = (String) metadata.get("datasource");
				}
				catch (Throwable th) {
					// Any failure reading component metadata, checked or not, is wrapped in
					// RuntimeWrapper.
					throw new RuntimeWrapper(th);
				}
			}
			populateDatasourceVsMapFileDoc(datasource, mappedFileDoc, datasourceVsMapDocuments);
			hibernateMapFiles.put(mapFile, mapFile.lastModified());
		}
	}

	private void populateDatasourceVsMapFileDoc(String datasource, Document mappedFileDoc, Map<String, List<Document>> datasourceVsmapDocuments)
	{
		if (datasource == null)
			datasource = ormSettings.getDataSource();

		// The map passed in ignores case, so "ORDERS" and "orders" share one list.
		List<Document> documents = datasourceVsmapDocuments.get(datasource);
		if (documents == null)
			documents = new ArrayList<>();

		documents.add(mappedFileDoc);
		datasourceVsmapDocuments.put(datasource, documents);
	}

	@Override
	public SessionFactory getSessionFactory()
	{
		return getSessionFactory(ormSettings.getDataSource());
	}

	@Override
	public SessionFactory getSessionFactory(String datasource)
	{
		// Fast path without locking: a cached factory is returned at once when auto-rebuild is off
		// or the server's trusted cache is on. Otherwise every call goes through the synchronized
		// method.
		if (!ormSettings.shouldAutoRebuild() || ServiceFactory.getRuntimeService().isTrustedCache()) {
			SessionFactory sessionFactory = datasourceVsSessionFactoryMap.get(datasource);
			if (sessionFactory != null) {
				return sessionFactory;
			}
		}
		return _getSessionFactory(datasource);
	}

	private synchronized SessionFactory _getSessionFactory(String datasource)
	{
		// Under the lock a factory built meanwhile by another thread is reused. If the
		// configurations are empty, as after close, the full build runs again first.
		SessionFactory sessionFactory = datasourceVsSessionFactoryMap.get(datasource);
		if (sessionFactory == null) {
			if (datasourceVsConfigurationMap == null || datasourceVsConfigurationMap.size() == 0) {
				initHibernateConfiguration();
			}

			Configuration configuration = datasourceVsConfigurationMap.get(datasource);
			// A datasource with no mapping documents has no Configuration, so asking for it throws
			// ORMNotConfiguredForDatasourceException.
			if (configuration == null) {
				throw new ORMUtils.ORMNotConfiguredForDatasourceException(datasource);
			}

			sessionFactory = configuration.buildSessionFactory();
			datasourceVsSessionFactoryMap.put(datasource, sessionFactory);
		}
		return sessionFactory;
	}

	/**
	 * Returns true when any recorded hbmxml or CFC file now has a later modification time. For
	 * example, recorded 1000 and now 1500 gives true. A deleted file reports 0 and so never counts
	 * as changed.
	 */
	private boolean isMappingsReloadNeeded()
	{
		if (!ormSettings.shouldAutoRebuild())
			return false;

		if (hibernateMapFiles != null) {
			for (File file : hibernateMapFiles.keySet()) {
				if (file.lastModified() > hibernateMapFiles.get(file))
					return true;
			}
		}

		if (annotatedCFCs != null) {
			for (File file : annotatedCFCs.keySet()) {
				if (file.lastModified() > annotatedCFCs.get(file))
					return true;
			}
		}

		return false;
	}

	public Map<String, String> getCFCEntityNameMap()
	{
		// Returns the live internal map, so callers see later rebuilds and can change it.
		return cfcNameVsEntityName;
	}

	public Map<String, String> getEntityNameVsCFCName()
	{
		return entityNameVsCfcName;
	}

	public String getEntityName(String cfcName)
	{
		return cfcNameVsEntityName.get(cfcName);
	}

	/**
	 * Get the entity name as registered for the passed name, looked up case-insensitively.
	 */
	public String getExactEntityName(String entityName)
	{
		// Turns a name spelled in any case into the registered spelling. For example "ORDER" finds
		// CFC "shop.Order" and returns entity "Order"; an unknown name gives null.
		String cfcName = entityNameVsCfcName.get(entityName);
		if (cfcName == null)
			return null;
		return cfcNameVsEntityName.get(cfcName);
	}

	@Override
	public String getCFCName(String entityName)
	{
		return entityNameVsCfcName.get(entityName);
	}

	public CFCMetadata getCFCMetadataForEntity(String entityName)
	{
		// Built once per entity and cached. It needs the entity's datasource in
		// entityNameVsDatasource and a built factory for it; otherwise null comes back uncached,
		// so a later call can still succeed.
		CFCMetadataImpl cfcMetadata = metaDataMap.get(entityName);
		if (cfcMetadata == null) {
			String datasource = entityNameVsDatasource.get(entityName);
			if (datasource == null)
				return null;
			SessionFactory sessionFactory = datasourceVsSessionFactoryMap.get(datasource);
			if (sessionFactory == null)
				return null;
			ClassMetadata classMetadata = sessionFactory.getClassMetadata(entityName);
			if (classMetadata == null)
				return null;

			Configuration configuration = datasourceVsConfigurationMap.get(datasource);

			cfcMetadata = new CFCMetadataImpl(classMetadata, configuration.getClassMapping(entityName));
			metaDataMap.put(entityName, cfcMetadata);
		}
		return cfcMetadata;
	}

	public CFCMetadata getCFCMetadata(String cfcName)
	{
		String entityName = cfcNameVsEntityName.get(cfcName);
		if (entityName == null)
			return null;

		return getCFCMetadataForEntity(entityName);
	}

	public String getDataSource()
	{
		return ormSettings.getDataSource();
	}

	public String getDataSource(String entityName)
	{
		return entityNameVsDatasource.get(entityName);
	}

	public PersistentClass getHibernatePersistenceClass(String entityName)
	{
		if (entityName == null)
			return null;
		// Falls back to the default datasource when the entity is not yet in
		// entityNameVsDatasource, which happens before buildSessionFactory runs.
		String dataSource = getDataSource(entityName);
		if (dataSource == null)
			dataSource = getDataSource();
		Configuration hibernateConf = datasourceVsConfigurationMap.get(dataSource);

		if (hibernateConf != null) {
			return hibernateConf.getClassMapping(entityName);
		}

		return null;
	}

	private String getCFCNameFromTheDoc(Document mappedFileDoc)
	{
		// DOM returns "" for a missing package attribute, and "" adds no prefix. The tag kinds are
		// tried in order, and the first "cfc:" class found decides.
		String pakkage = mappedFileDoc.getDocumentElement().getAttribute("package");

		String cfcName = getCFCNameFromTheDoc(mappedFileDoc, "class", pakkage);
		if (cfcName == null)
			cfcName = getCFCNameFromTheDoc(mappedFileDoc, "subclass", pakkage);
		if (cfcName == null)
			cfcName = getCFCNameFromTheDoc(mappedFileDoc, "joined-subclass", pakkage);
		if (cfcName == null)
			cfcName = getCFCNameFromTheDoc(mappedFileDoc, "union-subclass", pakkage);

		return cfcName;
	}

	private String getCFCNameFromTheDoc(Document mappedFileDoc, String nodeName, String pakkage)
	{
		NodeList childNodes = mappedFileDoc.getElementsByTagName(nodeName);
		int length = childNodes.getLength();
		for (int i = 0; i < length; i++) {
			Node classNode = childNodes.item(i);
			String className = ((Element) classNode).getAttribute("name");
			if (className.startsWith("cfc:")) {//it could be xml based hbm mapping
				String cfcName = className.substring(4);
				// With package "model", "cfc:User" becomes "model.User", while "cfc:other.User" is
				// left unchanged because it already holds a dot.
				if (pakkage != null && pakkage.length() > 0 && cfcName.indexOf('.') < 0) {
					cfcName = pakkage + '.' + cfcName;
				}
				return cfcName;
			}
		}
		return null;

	}

	private void buildEntityNameCFCNameMap(Document mappedFileDoc)
	{
		// Unlike getCFCNameFromTheDoc, which stops at the first match, this registers every "cfc:"
		// class of all four tag kinds in the document.
		String pakkage = mappedFileDoc.getDocumentElement().getAttribute("package");

		buildEntityNameCFCNameMap(mappedFileDoc, "class", pakkage);
		buildEntityNameCFCNameMap(mappedFileDoc, "subclass", pakkage);
		buildEntityNameCFCNameMap(mappedFileDoc, "joined-subclass", pakkage);
		buildEntityNameCFCNameMap(mappedFileDoc, "union-subclass", pakkage);
	}

	private void buildEntityNameCFCNameMap(Document mappedFileDoc, String nodeName, String pakkage)
	{
		NodeList childNodes = mappedFileDoc.getElementsByTagName(nodeName);
		int length = childNodes.getLength();
		for (int i = 0; i < length; i++) {
			Node classNode = childNodes.item(i);
			buildEntityNameCFCNameMap(classNode, pakkage);
		}

	}

	private void buildEntityNameCFCNameMap(Node classNode, String pakkage)
	{
		String className = ((Element) classNode).getAttribute("name");
		// Classes whose name lacks the "cfc:" prefix are not registered in either name map.
		if (className.startsWith("cfc:")) {//it could be xml based hbm mapping
			String cfcName = className.substring(4);
			if (pakkage != null && pakkage.length() > 0 && cfcName.indexOf('.') < 0) {
				cfcName = pakkage + '.' + cfcName;
			}

			String entityName = ((Element) classNode).getAttribute("entity-name");
			// An empty entity-name attribute falls back to the simple CFC name.
			entityName = entityName.length() == 0 ? getEntityNameForCfcName(cfcName) : entityName;

			// A repeated entity name throws, giving the new CFC and the CFC already holding that
			// name.
			if (entityNameVsCfcName.containsKey(entityName))
				throw new DuplicateEntityNameException(entityName, cfcName, entityNameVsCfcName.get(entityName));

			entityNameVsCfcName.put(entityName, cfcName);
			cfcNameVsEntityName.put(cfcName, entityName);
		}
	}

	private String getEntityNameForCfcName(String cfcName)
	{
		/*
		 * used when entity-name for the cfc represented in xml hbm mapping is
		 * missing. A package path in the cfc name is not valid for an
		 * entity-name, so only the simple cfc name is used.
		 */

		int indexOfDot = cfcName.lastIndexOf('.');
		// For example "model.billing.Invoice" becomes "Invoice", and a name without a dot is
		// returned unchanged.
		if (indexOfDot != -1) {
			cfcName = cfcName.substring(indexOfDot + 1);
		}
		return cfcName;
	}

	private Map<String, List<Document>> generateHbmDocFromCFCs(String[] cfcLocation)
	{
		// Every .cfc file under the locations, searched recursively.
		Set<File> cfcFiles = loadFilesFromPaths(cfcLocation, new MyFileFilter(".cfc"));
		boolean appSaveMapping = ormSettings.shouldSaveMapping();

		Map<String, List<Document>> hbmDocs = new CaseInsensitiveMap();

		Map<String, DBMetaData> dbMetaDataMap = null;
		try {
			// Database metadata is opened only for the default datasource, so CFCs on other
			// datasources are mapped with null metadata. An SQLException here leaves the map null
			// and generation goes on without database metadata.
			if (ormSettings.shouldUseDBForMapping()) {
				dbMetaDataMap = new CaseInsensitiveMap();
				String dataSource = getDataSource();
				dbMetaDataMap.put(dataSource, new DBMetaData(dataSource, ormSettings.getDatasourceUserName(), ormSettings.getDatasourcePassword()));
			}
		}
		catch (SQLException e) {
			//mapping is then generated without database metadata
		}
		try {
			Map<String, CFCPersistenceMetadata> cfcMetaDataMap = new HashMap<>();
			Map<String, File> cfcFileMap = new HashMap<>();
			annotatedCFCs = new HashMap<>();
			for (File cfcFile : cfcFiles) {
				// Application.cfc is skipped whatever its case.
				if (cfcFile.getName().equalsIgnoreCase("application.cfc"))
					continue;

				CFPropertyBinder cfc;
				try {
					cfc = new CFPropertyBinder(cfcFile.getAbsolutePath(), dbMetaDataMap, ormSettings, namingStrategy);
				}
				catch (Exception e) {
					// A wrapped SQLException is rethrown as its root cause whatever the skip
					// setting says; the outer Throwable catch then turns it into
					// MappingGenerationException.
					if (e instanceof RuntimeWrapper) {
						RuntimeWrapper rte = (RuntimeWrapper) e;
						if (rte.getRootCause() instanceof SQLException) {
							throw rte.getRootCause();
						}
					}

					// Other CFC errors are logged and skipped only when skipping is enabled;
					// otherwise they are rethrown.
					if (ormSettings.shouldSkipCFCWithError()) {
						CFLogs.APPLICATION_LOG.error("Skipping file " + cfcFile.getAbsolutePath() + " as it has errors", e);
						continue;
					}
					else {
						throw e;
					}
				}

				// Skips CFCs already mapped by an hbmxml file, CFCs that are not persistent, and
				// CFCs that yield no persistence metadata.
				if (cfcNameVsEntityName.containsKey(cfc.getCFCName()) || !cfc.isPersistent())
					continue;

				CFCPersistenceMetadata cfcPersistenceMetadata = cfc.getCFCPersistenceMetadata();
				if (cfcPersistenceMetadata == null)
					continue;

				cfcMetaDataMap.put(cfc.getCFCName(), cfcPersistenceMetadata);
				cfcFileMap.put(cfc.getCFCName(), cfcFile);
				annotatedCFCs.put(cfcFile, cfcFile.lastModified());
			}

			// Relationships and parent links are resolved in a first full pass, before any
			// document is built, because each CFC needs the metadata of every related CFC already
			// collected.
			for (String cfc : cfcMetaDataMap.keySet()) {
				CFCPersistenceMetadata cfcPmd = cfcMetaDataMap.get(cfc);
				String cfcDatasource = cfcPmd.getDatasource();
				DBMetaData dbMetaData = dbMetaDataMap == null ? null : dbMetaDataMap.get(cfcDatasource);
				cfcPmd.resolveRelationships(cfcMetaDataMap, dbMetaData);

				String parentCfcName = cfcPmd.getParentCfcName();
				if (parentCfcName != null) {
					// Parent names are looked up among CFCs gathered in this run, so a parent not
					// gathered here resolves to null.
					cfcPmd.setParentCFCPmd(cfcMetaDataMap.get(parentCfcName), dbMetaData);
				}

			}

			for (String cfc : cfcMetaDataMap.keySet()) {
				CFCPersistenceMetadata cfcPmd = cfcMetaDataMap.get(cfc);
				String cfcDatasource = cfcPmd.getDatasource();

				DBMetaData dbMetaData = dbMetaDataMap == null ? null : dbMetaDataMap.get(cfcDatasource);
				HBMBuilder builder = new HBMBuilder(cfcPmd, dbMetaData);
				Document document = builder.build();

				populateDatasourceVsMapFileDoc(cfcDatasource, document, hbmDocs);

				boolean saveMapping = appSaveMapping;
				// A per-CFC savemapping value overrides the application setting: "true" or "yes",
				// in any case, saves the mapping, and any other value does not.
				if (cfcPmd.getSaveMapping() != null)
					saveMapping = cfcPmd.getSaveMapping().equalsIgnoreCase("true") || cfcPmd.getSaveMapping().equalsIgnoreCase("yes") ? true : false;

				if (saveMapping)
					saveDocument(document, cfcFileMap.get(cfc));
			}

		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Throwable th) {
			throw new MappingGenerationException(th);
		}
		finally {
			// Database metadata connections are closed whether generation succeeded or failed.
			if (dbMetaDataMap != null) {
				for (DBMetaData dbMetaData : dbMetaDataMap.values()) {
					dbMetaData.close();
				}
			}
		}
		return hbmDocs;
	}

	public void buildSearchMetadata()
	{
		// Ensures a session factory exists for each datasource before search metadata is bound.
		for (String datasource : datasourceVsConfigurationMap.keySet()) {
			getSessionFactory(datasource);
		}

		String cfcLocation[] = ormSettings.getCFCLocation();
		if (cfcLocation == null || cfcLocation.length == 0) {
			cfcLocation = new String[] { appLocation };
		}

		Set<File> cfcFiles = loadFilesFromPaths(cfcLocation, new MyFileFilter(".cfc"));

		for (File cfcFile : cfcFiles) {
			if (cfcFile.getName().equalsIgnoreCase("application.cfc"))
				continue;
			try {

				// A CFC that fails to bind for search has its stack trace printed and is skipped;
				// the loop continues.
				SearchPropertyBinder searchBinder = new SearchPropertyBinder(cfcFile.getAbsolutePath(), ormSettings, this);
				if (searchBinder.isIndexable()) {
					CFCSearchMetadata searchMetadata = searchBinder.getCFCSearchMetadata();
					ORMSearchManager.getCurrentSearchFactory().addCFCSearchMetadata(searchMetadata.getEntityName(), searchMetadata);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Built once after all indexable CFCs have been registered.
		ORMSearchManager.getCurrentSearchFactory().buildIndexHierarchyGraph();

	}

	private void saveDocument(Document document, File cfcfile)
	{
		String cfcname = cfcfile.getName();
		// Cuts at the first dot, so "Order.cfc" becomes "Order.hbmxml" in the CFC's own directory,
		// and "a.b.cfc" becomes "a.hbmxml".
		cfcname = cfcname.substring(0, cfcname.indexOf('.'));
		File hbmFile = VFSFileFactory.getFileObject(cfcfile.getParentFile(), cfcname + ".hbmxml");

		OutputFormat of = XmlUtils.createDefaultFormat();
		of.setDoctype("-//Hibernate/Hibernate Mapping DTD 3.0//EN", "http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd");

		OutputStream fos = null;
		try {
			fos = VFSFileFactory.getOutputStream(hbmFile);
			XmlUtils.saveDocument(document, of, fos);
		}
		catch (IOException e) {
			// Write failures are logged and do not stop the build.
			CFLogs.APPLICATION_LOG.error(e);
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	private Set<File> getHbmFiles(Document doc, String[] cfcLocations)
	{
		// Files listed in the config take priority. Only when none are listed, or there is no
		// config, are the CFC locations scanned for .hbmxml files.
		Set<File> mapFiles = doc == null ? new HashSet<File>() : getHbmFilesFromConfig(doc);
		if (mapFiles.size() == 0)
			mapFiles.addAll(loadFilesFromPaths(cfcLocations, new MyFileFilter(".hbmxml")));
		return mapFiles;
	}

	private Set<File> loadFilesFromPaths(String[] cfcLocations, FileFilter filter)
	{
		// The single-location case equal to the application root also covers the application's
		// custom mappings.
		if (cfcLocations.length == 1 && cfcLocations[0].equals(appLocation)) {
			return loadFilesFromApplication(appLocation, filter);
		}
		else {
			Set<File> files = new HashSet<>();
			FusionContext context = FusionContext.getCurrent();

			for (int i = 0; i < cfcLocations.length; i++) {
				String path = cfcLocations[i];

				//a leading '/' is first resolved as a web path
				if (cfcLocations[i].charAt(0) == '/') {
					path = context.getRealPath(cfcLocations[i]);
					File f = VFSFileFactory.getFileObject(path);
					if (!f.exists()) {
						path = cfcLocations[i];
					}

				}
				File f = VFSFileFactory.getFileObject(path);
				// Relative locations resolve against the application root, and a location that
				// does not exist throws CFCLocationNotFoundException.
				if (!f.isAbsolute()) {
					f = new File(appLocation, cfcLocations[i]);
				}
				if (!f.exists()) {
					throw new CFCLocationNotFoundException(f.getAbsolutePath());
				}
				searchAndAddMapping(f, files, filter);
			}
			return files;
		}
	}

	private Set<File> loadFilesFromApplication(String appLocation, FileFilter filter)
	{
		Set<File> files = new HashSet<>();
		searchAndAddMapping(new File(appLocation), files, filter);

		// Each custom mapping value that is a directory is also searched; mappings to
		// non-directories are skipped.
		Map appMappings = FusionContext.getCurrent().getApplicationCustomMappings();
		if (appMappings != null) {

			Collection<String> collection = appMappings.values();
			for (String mapping : collection) {
				File mappedDir = VFSFileFactory.getFileObject(mapping);
				if (mappedDir.isDirectory()) {
					searchAndAddMapping(mappedDir, files, filter);
				}
			}
		}
		return files;
	}

	private void searchAndAddMapping(File directory, Set<File> list, FileFilter filter)
	{
		// listFiles returns null for a non-directory or an I/O error, and then nothing is added.
		// The filter accepts directories, which lets the recursion descend.
		File[] files = directory.listFiles(filter);
		if (files == null)
			return;

		for (File f : files) {
			if (f.isDirectory()) {
				searchAndAddMapping(f, list, filter);
			}
			else {
				// Canonical files keep the same file, reached through two locations, from entering
				// the Set twice.
				list.add(Utils.getCanonicalFile(f));
			}
		}
	}

	private Set<File> getHbmFilesFromConfig(Document doc)
	{
		Set<File> mappingFileList = new HashSet<>();

		Element rootElement = doc.getDocumentElement();

		// Reads the first session-factory element and its mapping entries.
		Element sessionFactoryNode = (Element) rootElement.getElementsByTagName("session-factory").item(0);
		NodeList mappings = sessionFactoryNode.getElementsByTagName("mapping");

		int length = mappings.getLength();

		//Iterating backwards as file mapping nodes are removed from the document
		for (int i = length - 1; i >= 0; i--) {
			Element mappingNode = (Element) mappings.item(i);
			String mappingFileStr = mappingNode.getAttribute("file");
			if (mappingFileStr != null && mappingFileStr.length() != 0) {
				// An absolute path is taken without an existence check. A relative one is tried
				// under the application root and then through custom mappings, and is dropped if
				// neither exists.
				if (new File(mappingFileStr).isAbsolute()) {
					mappingFileList.add(new File(mappingFileStr));
				}
				else {
					File mappingFile = new File(appLocation, mappingFileStr);
					if (mappingFile.exists()) {
						mappingFileList.add(mappingFile);
					}
					else { //try to resolve using the application custom mappings
						Map appMappings = FusionContext.getCurrent().getApplicationCustomMappings();
						if (appMappings != null) {
							String mappedPath = getMappedPath(mappingFileStr, appMappings);
							if (mappedPath != null) {
								File mappedFile = VFSFileFactory.getFileObject(mappedPath);
								if (mappedFile.exists()) {
									mappingFileList.add(mappedFile);
								}
							}
						}

					}
				}

				// File mappings are removed from the document so that configure(doc) later does
				// not load them itself; they reach Hibernate through the per-datasource documents
				// instead.
				mappingNode.getParentNode().removeChild(mappingNode);
			}
		}

		return mappingFileList;
	}

	/**
	 * Finds the longest custom-mapping prefix of the path. For "/orm/maps/User.hbmxml" with only
	 * "/orm" mapped to "/srv/app/orm": "/orm/maps" fails, "/orm" matches, giving
	 * "/srv/app/orm/maps/User.hbmxml" once canonicalized. A path without '/' that has no exact
	 * entry gives null.
	 */
	private String getMappedPath(String relPath, Map mappings)
	{
		String prefix = relPath;
		String real = (String) mappings.get(relPath);
		for (; real == null;) {
			int slash = prefix.lastIndexOf('/');
			if (slash == -1) {
				return null;
			}
			// A slash at index 0 means only the root mapping "/" is left to try. Setting prefix to ""
			// makes the next pass find no slash and return null.
			if (slash != 0) {
				prefix = prefix.substring(0, slash);
				real = (String) mappings.get(prefix);
			}
			else {
				real = (String) mappings.get("/");
				prefix = "";
			}
			if (real != null)
				real = real + relPath.substring(slash);
		}

		real = Utils.getCanonicalPath(real);
		return real;
	}

	private Document createXmlDocument(File configFile)
	{
		try {
			// Hibernate's DTD resolver serves its mapping and config DTDs; any parse or read
			// failure becomes ConfigParseException.
			return XmlUtils.getDocument(configFile, XMLHelper.DEFAULT_DTD_RESOLVER, true);
		}
		catch (Exception e) {
			throw new ConfigParseException(e);
		}
	}

	public void close()
	{
		// Each factory is closed and its EhCache manager shut down under the same name used when
		// it was configured. A HibernateException skips only that datasource's cleanup.
		SessionFactory sessionFactory = null;
		for (String datasource : datasourceVsSessionFactoryMap.keySet()) {
			sessionFactory = datasourceVsSessionFactoryMap.get(datasource);
			try {
				sessionFactory.close();
				CacheManager cacheManager = CacheManager.getCacheManager("_ORM_" + appName + "_" + datasource);
				if(cacheManager!=null)
					cacheManager.shutdown();
			}
			catch (HibernateException e) {
			}
		}
		datasourceVsSessionFactoryMap.clear();
		// With configurations cleared, the next _getSessionFactory call runs the full build again.
		datasourceVsConfigurationMap.clear();
		entityNameVsDatasource.clear();
	}

	/**
	 * Accepts every directory, so searchAndAddMapping can recurse, plus files whose lower-cased
	 * name ends with the extension; the extension must therefore be given in lower case.
	 */
	private static class MyFileFilter implements FileFilter
	{
		private String extension;

		MyFileFilter(String extension)
		{
			this.extension = extension;
		}

		@Override
		public boolean accept(File file)
		{
			if (file.isDirectory())
				return true;

			return file.getName().toLowerCase().endsWith(extension);
		}
	}

	//==============Exception definitions==================

	public static class ConfigParseException extends NeoException
	{
		public ConfigParseException(Throwable e)
		{
			super(e);
		}
	}

	public static class ConfigNotFoundException extends NeoException
	{
		/**
		 * The config path as written in the settings, before resolving against the application
		 * root.
		 */
		public String file;

		public ConfigNotFoundException(String file)
		{
			this.file = file;
		}
	}

	public static class DatasourceUndefinedException extends NeoException
	{

	}

	public static class DatasourceNotFoundException extends NeoException
	{
		public String datasource;

		public DatasourceNotFoundException(String datasource)
		{
			this.datasource = datasource;
		}
	}

	public static class DuplicateEntityNameException extends NeoException
	{
		/**
		 * cfc1 is the CFC being registered and cfc2 the one that already holds the entity name.
		 */
		public String entityName;
		public String cfc1;
		public String cfc2;

		public DuplicateEntityNameException(String entityName, String cfc1, String cfc2)
		{
			this.entityName = entityName;
			this.cfc1 = cfc1;
			this.cfc2 = cfc2;
		}
	}

	public static class MappingGenerationException extends NeoException
	{
		public MappingGenerationException(Throwable ex)
		{
			super(ex);
		}
	}

	public static class ScriptImportException extends ApplicationException
	{
		public String file;
		/**
		 * The physical line, counted from 1 including comments and blanks, where the failing
		 * statement's semicolon sits.
		 */
		public int lineNo;
		public String sqlExMsg;
		public String sql;

		public ScriptImportException(SQLException sqlEx, String file, int lineNo, String sql)
		{
			super(sqlEx);
			this.sql = sql;
			this.sqlExMsg = sqlEx.getMessage();
			this.file = file;
			this.lineNo = lineNo;
		}
	}

	public static class SchemaExportException extends ApplicationException
	{
		/**
		 * Every exception the schema tool collected, passed in so getDetail can list them; it may
		 * be null when the cause came from the script step.
		 */
		private List exceptions;

		public SchemaExportException(Throwable ex, List exceptions)
		{
			super(ex);
			this.exceptions = exceptions;
		}

		/**
		 * Builds the detail text: for a JDBC cause, its SQL message and, if known, the failing
		 * SQL; otherwise the cause's message. When more than one exception was collected, the
		 * others are added as HTML list items, with the root cause skipped by identity.
		 */
		public String getDetail()
		{
			StringBuilder buff = new StringBuilder();
			if (rootCause instanceof JDBCException) {
				JDBCException jdbcException = (JDBCException) rootCause;
				buff.append(jdbcException.getSQLException().getMessage());
				if (jdbcException.getSQL() != null)
					buff.append(" SQL : ").append(jdbcException.getSQL());
			}
			else {
				//non-JDBC causes, such as sql script errors
				buff.append(rootCause.getMessage());
			}

			if (exceptions != null && exceptions.size() > 1) {
				buff.append(RB.getString(this, "otherErrors"));
				buff.append("<ul>");
				for (int i = 0; i < exceptions.size(); i++) {
					Throwable th = (Throwable) exceptions.get(i);
					if (th != rootCause)
						buff.append("<li>").append(th.getMessage()).append("</li>");
				}
				buff.append("</ul>");
			}

			return buff.toString();
		}
	}

	public static class CFCLocationNotFoundException extends NeoException
	{
		public String path;

		public CFCLocationNotFoundException(String path)
		{
			this.path = path;
		}
	}

	public static class SqlScriptFileNotFoundException extends NeoException
	{
		public String sqlscriptFile;

		public SqlScriptFileNotFoundException(String sqlscriptFile)
		{
			this.sqlscriptFile = sqlscriptFile;
		}
	}

	public static class ConnectionException extends NeoException
	{
		public ConnectionException(Throwable ex)
		{
			super(ex);
		}
	}

}
