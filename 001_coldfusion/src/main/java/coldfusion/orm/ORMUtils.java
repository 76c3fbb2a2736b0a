/*
 * Static facade that turns script-level ORM calls into calls on three back ends: the current
 * PersistenceManager for entity loading, saving, HQL and cache eviction, the
 * HibernateSessionManager singleton for session handling, and the ORMSearchManager singleton for
 * full-text indexing and search. Most public entry points wrap the delegated call in
 * RequestMonitorEventProcessor.onFunctionStart and onFunctionEnd under a fixed function name, so
 * request monitoring sees each ORM function. Overloads that take loosely typed arguments look at
 * runtime types (Map, List, Boolean, Number, string) to choose the persistence call. Lookups throw
 * ORMNotConfiguredException when no persistence manager or configuration is current.
 */
package coldfusion.orm;

import coldfusion.cfc.CFCBeanProxy;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.orm.hibernate.HibernateSessionManager;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.sql.QueryTable;
import coldfusion.util.RuntimeWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class ORMUtils {
	
	/**
	 * Key looked up in a query-options map by _executeQuery to pick the datasource; when the key
	 * is absent the datasource passed on is null.
	 */
	private static final String DATASOURCE = "datasource";
	
	/**
	 * Throws instead of returning null, so every method below can call the result directly without
	 * its own null check.
	 */
	public static PersistenceManager getPersistenceManager(){
		PersistenceManager pm = ORMProvider.getDefault().getCurrentPersistenceManager();
		if(pm == null){
			throw new ORMNotConfiguredException();
		}
		return pm;
	}
    
    public static ORMSearchManager getSearchManager(){
        return ORMSearchManager.getInstance();
    }
	
	/**
	 * Monitored public form; it returns whatever loadByPK yields, a single entity or null, without
	 * wrapping it in a list.
	 */
	public static Object entityLoadByPK(String componentName, Object id){
        Object entity = null;
        RequestMonitorEventProcessor.onFunctionStart("EntityLoadByPK");
        entity = getPersistenceManager().loadByPK(componentName, id);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoadByPK");
		return entity;
	}

    /**
     * With unique false the result is wrapped in a list of zero or one element, so a missing key
     * gives an empty list rather than null; with unique true the raw entity or null is returned.
     */
    private static Object entityLoadByPK(String componentName, Object id, boolean unique) {
        Object entity = getPersistenceManager().loadByPK(componentName, id);
        if(unique == false){
            List list = new ArrayList(1);
            if(entity != null){
                list.add(entity);
            }
            return list;
        }
        return entity;
    }

	public static List entityLoad(String componentName){
		List list = null;
        RequestMonitorEventProcessor.onFunctionStart("EntityLoad");
        list = getPersistenceManager().load(componentName);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoad");
        return list;
	}
	
	/**
	 * A Map second argument is a property filter; anything else is treated as a primary key and
	 * loaded through the private overload with unique false, which is why the cast to List always
	 * holds on that path.
	 */
	public static List entityLoad(String componentName, Object idOrMap){
		List result = null;
        RequestMonitorEventProcessor.onFunctionStart("EntityLoad");
        if(idOrMap instanceof Map){
			result = getPersistenceManager().load(componentName, (Map)idOrMap);
		}else{
			result = (List)entityLoadByPK(componentName, idOrMap, false);
		}
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoad");
        return result;
	}
	
	public static Object entityLoad(String componentName, Object idOrNameVsValue, Object orderByOrUniqueOrOptions){
        RequestMonitorEventProcessor.onFunctionStart("EntityLoad");
        Object result = _entityLoad(componentName, idOrNameVsValue, orderByOrUniqueOrOptions);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoad");
        return(result);
    }

    /**
     * The third argument is decoded in this order: a Map becomes options, a value getBoolean
     * understands becomes the unique flag, and any other non-null value becomes an order-by
     * string. For example, "name asc" becomes orderBy, "yes" or 1 means unique true, and null
     * leaves all three unset, which selects the default non-unique load.
     */
    private static Object _entityLoad(String componentName, Object idOrNameVsValue, Object orderByOrUniqueOrOptions) {
        Map options = null;
        Boolean unique = null;
		String orderBy = null;
        if(orderByOrUniqueOrOptions instanceof Map){
            options = (Map)orderByOrUniqueOrOptions;
        }else{
            //orderByOrUniqueOrOptions is either orderBy or unique
            unique = getBoolean(orderByOrUniqueOrOptions);
        }
        if((options == null) && (unique == null) && (orderByOrUniqueOrOptions != null)){
            // if orderByOrUniqueOrOptions is neither of map, boolean or null, treat it as orderBy
            orderBy = orderByOrUniqueOrOptions.toString();
        }
        // An unset unique flag counts as false.
        boolean unique_flag = ((unique != null) && unique);
		// For a Map filter, orderBy takes precedence over options, and unique is used only on the
		// default path. For a primary key, orderBy and options are dropped and only the unique
		// flag matters.
		if(idOrNameVsValue instanceof Map){
            if(orderBy != null){
                return getPersistenceManager().load(componentName, (Map)idOrNameVsValue, orderBy, null);
            }else if(options != null){
                return getPersistenceManager().load(componentName, (Map)idOrNameVsValue, null, options);
            }else{ //default option
                 return getPersistenceManager().load(componentName, (Map)idOrNameVsValue, unique_flag);
            }
		}else{
			return entityLoadByPK(componentName, idOrNameVsValue, unique_flag);
		}
	}

    /**
     * Tri-state conversion: null means the value is not a boolean, so the caller can treat it as
     * something else. A Number is true unless it equals zero, so 2 gives true and 0.0 gives false.
     * Strings match true, yes, false or no regardless of case; the string "1" gives null and is
     * therefore used as an order-by by _entityLoad.
     */
    private static Boolean getBoolean(Object obj) {
        if(obj == null){
            return null;
        }
        if(obj instanceof Boolean){
            return (Boolean)obj;
        }
        if(obj instanceof Number){
            return (((Number)obj).doubleValue() == 0 ? false : true);
        }
        String str = obj.toString().toLowerCase();
        if(str.equals("true") || str.equals("yes")){
            return true;
        }
        if(str.equals("false") || str.equals("no")){
            return false;
        }
        return null;
    }

    public static List entityLoad(String componentName, Map nameVsValue, String orderBy, Map options){
        List list= null;
        RequestMonitorEventProcessor.onFunctionStart("EntityLoad");
        list = getPersistenceManager().load(componentName, nameVsValue, orderBy, options);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoad");
        return list;
    }

	public static List entityLoadByExample(Object obj) {
		List list = null;
        RequestMonitorEventProcessor.onFunctionStart("EntityLoadByExample");
		list = getPersistenceManager().loadByExample(obj);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoadByExample");
        return list;
	}

    public static Object entityLoadByExample(Object obj, boolean unique) {
        Object result = null;
        RequestMonitorEventProcessor.onFunctionStart("EntityLoadByExample");
        result = getPersistenceManager().loadByExample(obj, unique);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoadByExample");
        return result;
    }

    /**
     * The delegate takes the option string before the unique flag, the reverse of this method's
     * parameter order.
     */
    public static Object entityLoadByExample(Object obj, boolean unique, String option) {
        Object result = null;
        RequestMonitorEventProcessor.onFunctionStart("EntityLoadByExample");
        result = getPersistenceManager().loadByExample(obj, option, unique);
        RequestMonitorEventProcessor.onFunctionEnd("EntityLoadByExample");
        return result;
    }
    
	public static void entitySave(Object obj, boolean forceInsert)
	{
        RequestMonitorEventProcessor.onFunctionStart("EntitySave");
        getPersistenceManager().save(obj, forceInsert);
        RequestMonitorEventProcessor.onFunctionEnd("EntitySave");
    }
	
	public static void entityDelete(Object obj)
	{
        RequestMonitorEventProcessor.onFunctionStart("EntityDelete");
        getPersistenceManager().delete(obj);
        RequestMonitorEventProcessor.onFunctionEnd("EntityDelete");
    }
    
    //Session Management
    public static Object getSession()
    {
        // Session calls go straight to the session manager singleton and are not reported to
        // request monitoring.
        return getSessionManager().getSession();
    }
    
    public static Object getSession(String datasource)
    {
        return getSessionManager().getSession(datasource);
    }
    
    private static HibernateSessionManager getSessionManager()
    {
        return HibernateSessionManager.getInstance();
    }
        
    public static void closeSession()
    {
        getSessionManager().closeSession(false);
    }
    
    public static void closeAllSessions() {
        getSessionManager().closeAllCurrentSessions(false);
    }
    
    public static void closeSession(String datasource)
    {
        getSessionManager().closeSession(datasource, false);
    }
    
    public static void closeSession(Session session)
    {
        getSessionManager().closeSession(session, false);
    }
    
    /**
     * Every flush variant flushes first and then calls the search manager's onFlush, so onFlush
     * runs only after the flush has returned without throwing.
     */
    public static void flushSession()
    {
        getSessionManager().flushSession();
        getSearchManager().onFlush();
    }
    
    public static void flushSession(String datasource){
        getSessionManager().flushSession(datasource);
        getSearchManager().onFlush();
    }

    public static void flushAllSessions(){
        getSessionManager().flushAllCurrentSessions();
        getSearchManager().onFlush();
    }

    public static void flushSession(Session session){
        getSessionManager().flushSession(session);
        getSearchManager().onFlush();
    }

    /**
     * Clearing a session does not notify the search manager, unlike the flush variants.
     */
    public static void clearSession(){
        getSessionManager().clearCurrentSession();
    }

    public static void clearSession(String datasource){
        getSessionManager().clearCurrentSession(datasource);
    }

    public static void entityReload(Object obj) {
        RequestMonitorEventProcessor.onFunctionStart("EntityReload");
        getPersistenceManager().reload(obj);
        RequestMonitorEventProcessor.onFunctionEnd("EntityReload");
    }
    
    /**
     * A bare query has no datasource, no parameters and no options, and is not unique.
     */
    public static Object executeQuery(String queryString) {
        Object result = null;
        RequestMonitorEventProcessor.onFunctionStart("ORMExecuteQuery");
        result = getPersistenceManager().executeQuery(queryString, null, false, null);
        RequestMonitorEventProcessor.onFunctionEnd("ORMExecuteQuery");
        return result;
    }
    
    public static Object executeQuery(String hql, Object paramsOrUnique){
        Object result = null;
        RequestMonitorEventProcessor.onFunctionStart("ORMExecuteQuery");
        result = _executeQuery(hql, paramsOrUnique);
        RequestMonitorEventProcessor.onFunctionEnd("ORMExecuteQuery");
        return result;
    }

    /**
     * A List or Map second argument is bound as query parameters; any other value is converted
     * with Cast._boolean and used as the unique flag, with no parameters.
     */
    private static Object _executeQuery(String hql, Object paramsOrUnique) {
        if(paramsOrUnique instanceof List || paramsOrUnique instanceof Map){
            return _executeQuery(hql, paramsOrUnique, false, null);
        }else{
            return executeQuery(hql, null, Cast._boolean(paramsOrUnique), null);
        }
    }

    public static Object executeQuery(String hql, Object paramsOrUnique, Object uniqueOrQueryOptions){
        Object result = null;
        RequestMonitorEventProcessor.onFunctionStart("ORMExecuteQuery");
        result = _executeQuery(uniqueOrQueryOptions, hql, paramsOrUnique);
        RequestMonitorEventProcessor.onFunctionEnd("ORMExecuteQuery");
        return result;
    }

    /**
     * Three argument shapes are resolved here. If the third value is a Map it holds the query
     * options, and the second value is either parameters (List or Map) or the unique flag.
     * Otherwise the third value is the unique flag and the second is passed on as parameters. For
     * example, (hql, [5], true) runs a positional query returning one result, and (hql, true,
     * {datasource: "x"}) runs an unparameterised unique query on datasource x.
     */
    private static Object _executeQuery(Object uniqueOrQueryOptions, String hql, Object paramsOrUnique) {
        if(uniqueOrQueryOptions instanceof Map){
            if(paramsOrUnique instanceof List || paramsOrUnique instanceof Map){
                return _executeQuery(hql, paramsOrUnique, false, (Map)uniqueOrQueryOptions);
            }else{
                Boolean unique_flag = Cast._boolean(paramsOrUnique);
                return _executeQuery(hql, null, unique_flag, (Map)uniqueOrQueryOptions);
            }
        }else{
            Boolean unique_flag = Cast._boolean(uniqueOrQueryOptions);
            return _executeQuery(hql, paramsOrUnique, unique_flag, null);
        }
    }
    
    public static Object executeQuery(String hql, Object params, boolean unique, Map queryOptions){
        Object result = null;
        RequestMonitorEventProcessor.onFunctionStart("ORMExecuteQuery");
        result = _executeQuery(hql, params, unique, queryOptions);
        RequestMonitorEventProcessor.onFunctionEnd("ORMExecuteQuery");
        return result;
    }

    /**
     * The datasource value is cast to String, so a non-string value under that key raises
     * ClassCastException. A List gives positional binding and a Map gives named binding; any other
     * params value, including null, is ignored and the query runs without parameters.
     */
    public static Object _executeQuery(String hql, Object params, boolean unique, Map queryOptions) {
        String datasource = (queryOptions == null) ? null : (String)queryOptions.get(DATASOURCE);
        
        if(params instanceof List)
            return getPersistenceManager().executeQuery(hql, datasource, (List)params, unique, queryOptions);
        else if(params instanceof Map)
            return getPersistenceManager().executeQueryWithNamedParams(hql, datasource, (Map)params, unique, queryOptions);
        else
            return  getPersistenceManager().executeQuery(hql, datasource, unique, queryOptions);
    }
    
    /**
     * The value is returned unchanged when it is null, a CFC proxy, or already an instance of
     * typeClass; the empty branches exist so that only the remaining case is converted. Only then
     * is a JavaProxy unwrapped and the inner object converted with Cast._cast.
     */
    public static Object getTypedValue(Object obj, Class typeClass) {
        if(obj == null) {
            return null;
        }
        else if(obj instanceof TemplateProxy || obj instanceof CFCBeanProxy) {
        }
        else if(typeClass.isAssignableFrom(obj.getClass()))
        {
        }
        else
        {
            if(obj instanceof JavaProxy)
            {
                obj = ((JavaProxy)obj).getObject();
            }
            obj = Cast._cast(obj, typeClass);
            
        }
        return obj;
    }
    
    /**
     * Only the first element is type-checked. If it already matches, the original list is returned
     * as it is, on the assumption that the list holds one type. Otherwise every element is
     * unwrapped and cast into a new list, so a list of numeric strings with type Integer yields a
     * new list of converted values. An empty input returns the shared immutable
     * Collections.EMPTY_LIST, which callers must not modify.
     */
    public static Object getTypedList(List list, Class type) {
         if(list == null)
         {
                 return null;
         }
         if(list.size() == 0)
         {
                 return Collections.EMPTY_LIST;
         }
         if(type.isInstance(list.get(0)))
                 return list;
         List newList = new ArrayList();
         for (Object obj : list) {
             if(obj instanceof JavaProxy) {
                 obj  = ((JavaProxy)obj).getObject();
             }
             obj = Cast._cast(obj, type);
             newList.add(obj);
         }
         return newList;
    }
    
    public static void reloadORM() {
        RequestMonitorEventProcessor.onFunctionStart("ORMReload");
        // The reload is keyed by the application name of the current request context, so it
        // requires an active FusionContext.
        ORMProvider.getDefault().reloadORMForApplication(FusionContext.getCurrent().getApplicationName());
        RequestMonitorEventProcessor.onFunctionEnd("ORMReload");
    }

    /**
     * The eviction overloads differ only in how narrowly they target the second-level cache; each
     * one forwards its arguments unchanged to the persistence manager.
     */
    public static void evictEntity(String componentName) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictEntity");
        getPersistenceManager().evictEntity(componentName);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictEntity");
    }

    public static void evictEntity(String componentName, Object id) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictEntity");
        getPersistenceManager().evictEntity(componentName, id);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictEntity");
    }

    public static void evictCollection(String componentName, String relationName) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictCollection");
        getPersistenceManager().evictCollection(componentName, relationName);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictCollection");
    }

    public static void evictCollection(String componentName, String relationName, Object id) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictCollection");
        getPersistenceManager().evictCollection(componentName, relationName, id);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictCollection");
    }

    public static void evictQueries() {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictQueries");
        getPersistenceManager().evictQueries();
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictQueries");
    }

    public static void evictQueries(String cacheName) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictQueries");
        getPersistenceManager().evictQueries(cacheName);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictQueries");
    }

    public static void evictQueries(String cacheName,String datasource) {
        RequestMonitorEventProcessor.onFunctionStart("ORMEvictQueries");
        getPersistenceManager().evictQueries(cacheName, datasource);
        RequestMonitorEventProcessor.onFunctionEnd("ORMEvictQueries");
    }

    /**
     * Unlike most entity operations, merge is not reported to request monitoring.
     */
    public static Object entityMerge(Object entity) {
        return getPersistenceManager().merge(entity);
    }
    
    /**
     * Same not-configured check as getPersistenceManager, applied here to the current
     * ORMConfiguration.
     */
    public static Object getSessionFactory() {
        ORMConfiguration config = ORMProvider.getDefault().getCurrentConfiguration();
        if(config == null){
            throw new ORMNotConfiguredException();
        }
        return config.getSessionFactory();
    }
    
    public static Object getSessionFactory(String datasource){
        ORMConfiguration config = ORMProvider.getDefault().getCurrentConfiguration();
        if(config == null){
            throw new ORMNotConfiguredException();
        }
        return config.getSessionFactory(datasource);
    }
    
    public static String getCFCName(String entityName) {
        ORMConfiguration config = ORMProvider.getDefault().getCurrentConfiguration();
        if(config == null){
           throw new ORMNotConfiguredException();
        }
        return config.getCFCName(entityName);
    }

    public static Object entityNew(String entityName) {
        return getPersistenceManager().entityNew(entityName);
    }
    
    public static Object entityNew(String entityName, Map properties){
        return entityNew(entityName, properties, false);
    }

    /**
     * Properties are applied only when the new entity is a TemplateProxy; other results are
     * returned untouched. Each key is cast to String and mapped to a setter named "set" plus the
     * key, so key "Name" calls setName. With ignoreExtra, keys whose setter does not resolve are
     * skipped. Any Throwable from a setter is wrapped in RuntimeWrapper, which stops the loop and
     * leaves the entity partly populated.
     */
    public static Object entityNew(String entityName, Map properties, boolean ignoreExtra){
        Object entity = entityNew(entityName);
        if(entity instanceof TemplateProxy && properties != null)
        {
            TemplateProxy cfc = (TemplateProxy)entity;
            Iterator propNames = properties.keySet().iterator();
            while(propNames.hasNext())
            {
                String propName = (String)propNames.next();
                Object propValue = properties.get(propName);
                String setterMethod = "set" + propName;
                if(ignoreExtra == true && cfc.resolveMethod(setterMethod, false) == null)
                {
                    continue;
                }
                else
                {
                    try {
                        cfc.invoke(setterMethod, new Object[]{propValue}, FusionContext.getCurrent().pageContext);
                    } catch (Throwable th) {
                        throw new RuntimeWrapper(th);
                    }
                }
            }
        }
        return entity;
    }

    /**
     * The indexing and search methods are monitored pass-throughs to the search manager singleton;
     * the overloads only add arguments such as field names and options.
     */
    public static void ORMIndex() {
		RequestMonitorEventProcessor.onFunctionStart("ORMIndex");
        getSearchManager().ORMIndex();
        RequestMonitorEventProcessor.onFunctionEnd("ORMIndex");
    }

    public static void ORMIndex(Object entityNameOrInstance) {
        RequestMonitorEventProcessor.onFunctionStart("ORMIndex");
        getSearchManager().ORMIndex(entityNameOrInstance);
        RequestMonitorEventProcessor.onFunctionEnd("ORMIndex");
    }

    public static void ORMIndexPurge() {
        RequestMonitorEventProcessor.onFunctionStart("ORMIndexPurge");
        getSearchManager().ORMIndexPurge();
        RequestMonitorEventProcessor.onFunctionEnd("ORMIndexPurge");
    }

    public static void ORMIndexPurge(String entityName) {
        RequestMonitorEventProcessor.onFunctionStart("ORMIndexPurge");
        getSearchManager().ORMIndexPurge(entityName);
        RequestMonitorEventProcessor.onFunctionEnd("ORMIndexPurge");
    }

    public static Object ORMSearch(String query, String entityName) {
        Object resultObj = null;
        RequestMonitorEventProcessor.onFunctionStart("ORMSearch");
        resultObj = getSearchManager().ORMSearch(query, entityName);
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearch");
        return resultObj;
    }

    public static Object ORMSearch(String query, String entityName, Object fieldNames) {
        Object resultObj = null;
        RequestMonitorEventProcessor.onFunctionStart("ORMSearch");
        resultObj = getSearchManager().ORMSearch(query, entityName, fieldNames);
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearch");
        return resultObj;
    }

    public static Object ORMSearch(String query, String entityName, Object fieldNames, Map options) {
        Object resultObj = null;
        RequestMonitorEventProcessor.onFunctionStart("ORMSearch");
        resultObj = getSearchManager().ORMSearch(query, entityName, fieldNames, options);
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearch");
        return resultObj;
    }

    /**
     * The offline variants also pass a collection argument through to the search manager without
     * changing it.
     */
    public static Object ORMSearchOffline(String searchExpr, String entityName, Object collection) {
        Object resultObj = null;
        RequestMonitorEventProcessor.onFunctionStart("ORMSearchOffline");
        resultObj = getSearchManager().ORMSearchOffline(searchExpr, entityName, collection);
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearchOffline");
        return resultObj;
    }

    public static Object ORMSearchOffline(String searchExpr, String entityName, Object collection, Object fieldNames) {
        Object resultObj = null;
        RequestMonitorEventProcessor.onFunctionStart("ORMSearchOffline");
        resultObj = getSearchManager().ORMSearchOffline(searchExpr, entityName, collection, fieldNames);
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearchOffline");
        return resultObj;
    }

    public static Object ORMSearchOffline(String searchExpr, String entityName, Object collection, Object fieldNames, Map options) {
        Object resultObj = null;
        RequestMonitorEventProcessor.onFunctionStart("ORMSearchOffline");
        resultObj = getSearchManager().ORMSearchOffline(searchExpr, entityName, collection, fieldNames, options);
        RequestMonitorEventProcessor.onFunctionEnd("ORMSearchOffline");
        return resultObj;
    }

    /**
     * Builds a new EntityQueryTable on every call; the second overload names the entity
     * explicitly.
     */
    public static QueryTable entityToQuery(Object obj) {
        return new EntityQueryTable(obj);
    }

	public static QueryTable entityToQuery(Object obj, String entityName) {
    	return new EntityQueryTable(obj, entityName);
	}

	/**
	 * Returns null for anything that is not a TemplateProxy or CFCBeanProxy, including null input.
	 */
	public static String getCFCName(Object obj) {
		String cfcName = null;
		if(obj instanceof TemplateProxy) {
			TemplateProxy cfc = (TemplateProxy) obj;
			cfcName = cfc.getName();
		} else if(obj instanceof CFCBeanProxy){
			cfcName = ((CFCBeanProxy) obj).getName();
		}
		return cfcName;
	}

     /**
      * Thrown by the persistence-manager and configuration lookups above when no ORM setup is
      * current.
      */
     public static class ORMNotConfiguredException extends ApplicationException{
    }
    
     /**
      * Carries the datasource name in a public field so a handler can report which datasource
      * lacks ORM setup.
      */
     public static class ORMNotConfiguredForDatasourceException extends ApplicationException{
        public String datasource;
         public ORMNotConfiguredForDatasourceException(String datasource) {
             this.datasource = datasource;
        }
    }	
}
