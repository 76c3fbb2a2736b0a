package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.xml.DocumentQueryBeanAdapter;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.sql.QueryTable;
import coldfusion.sql.imq.Row;
import coldfusion.sql.imq.imqTable;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.DateUtils;
import coldfusion.util.Key;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Document;

public class JSONUtils {

	public static final char OPEN_OBJECT = '{';
	public static final char CLOSE_OBJECT = '}';
	public static final char OPEN_ARRAY = '[';
	public static final char CLOSE_ARRAY = ']';
	public static final char ELEMENT_SEP = ',';
	public static final char KEYVAL_SEP = ':';
	public static final char OPEN_STRING = '\"';
	public static final char CLOSE_STRING = '\"';
	public static final char ESCAPE = '\\';
	public static final String NULL = "null";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String QUERY_COLUMNS_STR = "COLUMNS";
	public static final String QUERY_ROWCOUNT_STR= "ROWCOUNT";
	public static final String QUERY_DATA_STR = "DATA";
	public static final String QUERY_COLUMNS = '"' + QUERY_COLUMNS_STR + '"';
	public static final String QUERY_ROWCOUNT = '"' + QUERY_ROWCOUNT_STR + '"';
	public static final String QUERY_DATA = '"' + QUERY_DATA_STR + '"';
	public static final String JS_DATE_FORMAT = "MMMMM, dd yyyy HH:mm:ss";
	
	private static final Logger logger = CFLogs.SERVER_LOG;
	
	private static Map<Integer, String> SPECIAL_CHAR_MAP;
	
	static {
		SPECIAL_CHAR_MAP = new HashMap<Integer, String>();
		SPECIAL_CHAR_MAP.put(new Integer(0), "\\u0000");
		SPECIAL_CHAR_MAP.put(new Integer(1), "\\u0001");
		SPECIAL_CHAR_MAP.put(new Integer(2), "\\u0002");
		SPECIAL_CHAR_MAP.put(new Integer(3), "\\u0003");
		SPECIAL_CHAR_MAP.put(new Integer(4), "\\u0004");
		SPECIAL_CHAR_MAP.put(new Integer(5), "\\u0005");
		SPECIAL_CHAR_MAP.put(new Integer(6), "\\u0006");
		SPECIAL_CHAR_MAP.put(new Integer(7), "\\u0007");
		SPECIAL_CHAR_MAP.put(new Integer(11), "\\u000b");
		SPECIAL_CHAR_MAP.put(new Integer(14), "\\u000e");
		SPECIAL_CHAR_MAP.put(new Integer(15), "\\u000f");
		SPECIAL_CHAR_MAP.put(new Integer(16), "\\u0010");
		SPECIAL_CHAR_MAP.put(new Integer(17), "\\u0011");
		SPECIAL_CHAR_MAP.put(new Integer(18), "\\u0012");
		SPECIAL_CHAR_MAP.put(new Integer(19), "\\u0013");
		SPECIAL_CHAR_MAP.put(new Integer(20), "\\u0014");
		SPECIAL_CHAR_MAP.put(new Integer(21), "\\u0015");
		SPECIAL_CHAR_MAP.put(new Integer(22), "\\u0016");
		SPECIAL_CHAR_MAP.put(new Integer(23), "\\u0017");
		SPECIAL_CHAR_MAP.put(new Integer(24), "\\u0018");
		SPECIAL_CHAR_MAP.put(new Integer(25), "\\u0019");
		SPECIAL_CHAR_MAP.put(new Integer(26), "\\u001a");
		SPECIAL_CHAR_MAP.put(new Integer(27), "\\u001b");
		SPECIAL_CHAR_MAP.put(new Integer(28), "\\u001c");
		SPECIAL_CHAR_MAP.put(new Integer(29), "\\u001d");
		SPECIAL_CHAR_MAP.put(new Integer(30), "\\u001e");
		SPECIAL_CHAR_MAP.put(new Integer(31), "\\u001f");
		SPECIAL_CHAR_MAP.put(new Integer(127), "\\u007f");
	}
	
	private static final boolean numberAsDouble;
	static {
		numberAsDouble = Boolean.getBoolean("json.numberasdouble");
	}
	
	public static String serializeJSON(Object o) {
		return serializeJSON(o, false);
	}
	
	public static String serializeJSON(Object o, boolean serializeQueryByColumns) {
		StringBuffer json = new StringBuffer();
		FusionContext fc = FusionContext.getCurrent();
		if(fc != null && fc.isSecureJSON())
			json.append(fc.getSecureJSONPrefix());
		SerializerState ss = new SerializerState();
		ss.serializeQueryByColumn = serializeQueryByColumns;
		serializeJSON(o, json, ss, null);
		return json.toString();
	}
	
	public static String serializeJSON(Object o, boolean serializeQueryByColumns, boolean secure) {
		StringBuffer json = new StringBuffer();
		if(secure)
			json.append(FusionContext.getCurrent().getSecureJSONPrefix());
		SerializerState ss = new SerializerState();
		ss.serializeQueryByColumn = serializeQueryByColumns;
		serializeJSON(o, json, ss, null);
		return json.toString();
	}
	
	public static Object deserializeJSON(Object jsonObj) {
		return deserializeJSON(jsonObj, true);
	}
	
	public static Object deserializeJSON(Object jsonObj, boolean strictTypes) {
		String json;
		try {
			json = Cast._String(jsonObj).trim();
		} catch(Exception ex) {
			throw new JSONParseInvalidTypeException();
		}
		FusionContext fc = FusionContext.getCurrent();
		if(fc != null && fc.isSecureJSON() && json.startsWith(fc.getSecureJSONPrefix()))
			json = json.substring(fc.getSecureJSONPrefix().length());
		ParserState state = new ParserState(json, true, strictTypes);

		try {
			return parseJSON(state);
		} catch(JSONParseException e) {
			throw e;
		} catch(Throwable t) {
			logger.error("Error parsing JSON string", t);
			throw new JSONParseException(state, t);
		}
	}
	
	public static boolean isJSON(Object o)
	{
		String s;
		try {
			s = Cast._String(o).trim();
		} catch(Exception ex) {
			return false;
		}
		if(s.length() == 0)
			return false;
		
		FusionContext fc = FusionContext.getCurrent();
		if(fc != null && fc.isSecureJSON() && s.startsWith(fc.getSecureJSONPrefix()))
			s = s.substring(fc.getSecureJSONPrefix().length());
		ParserState state = new ParserState(s, false, true);
		boolean isValid;
		try {
			parseJSON(state);
			isValid = true;
		} catch(JSONParseException jsonEx) {
			isValid = false;
		} catch(Throwable t) {
			logger.error("Error parsing JSON string", t);
			throw new JSONParseException(state, t);
		}
		return isValid;
	}
	
	
	private static void serializeJSON(Object o, StringBuffer json, SerializerState ss, List cfcSerialized) {
		String isNoConversion = System.getProperty("json.string.noconversion");

		boolean convert = true;
		if(isNoConversion != null && isNoConversion.toLowerCase().equals("true")) {
			convert = false;
		}
		
		if(o == null)
			json.append(NULL);
		else if(o instanceof String) {
			String s = (String)o;
			if (convert == false) {
				if (!checkStringAsNumber(s, json))
				    json.append(OPEN_STRING).append(escape((String)o)).append(CLOSE_STRING);
			} else {
				if (!checkStringAsBoolean(s, json) && !checkStringAsNumber(s, json))
				    json.append(OPEN_STRING).append(escape((String)o)).append(CLOSE_STRING);
			}
		}
		else if(o instanceof Character)
			json.append(OPEN_STRING).append(escape(o.toString())).append(CLOSE_STRING);
		else if(o instanceof Number)
			json.append(o.toString());
		else if(o instanceof Boolean)
			json.append(o.toString());
		else if(o.getClass().isArray())
			serializeArrayToJSON(o, json, ss, cfcSerialized);
		else if(o instanceof TemplateProxy)
			serializeJSON((TemplateProxy)o, json, ss, cfcSerialized);
		else if(o instanceof Map)
			serializeJSON((Map)o, json, ss, cfcSerialized);
		else if(o instanceof List)
			serializeJSON((List)o, json, ss, cfcSerialized);
		else if(o instanceof imqTable) {
			imqTable table = (imqTable)o;
			if(ss.serializeQueryByColumn)
				serializeQueryByColumns(table, json, ss, cfcSerialized);
			else
				serializeQueryByRows(table, json, ss, cfcSerialized);
		} else if(o instanceof QueryBean) {
			QueryBean table = (QueryBean)o;
			serializeQueryByRows(table, json, ss, cfcSerialized);
		}
		else if(o instanceof DocumentQueryBean) {
			QueryBean table = new DocumentQueryBeanAdapter((DocumentQueryBean)o);
			serializeQueryByRows(table, json, ss, cfcSerialized);
		}
		else if(o instanceof Date) {
			SimpleDateFormat formatter = ss.getDateFormatter();
			if (o instanceof  OleDateTime )
			{
			    formatter.setTimeZone(((OleDateTime)o).getCalendar().getTimeZone());
			}
			else
			{
			    formatter.setTimeZone(TimeZone.getDefault());
			}
			String formattedDate = formatter.format((Date)o);
			serializeJSON(formattedDate, json, ss, cfcSerialized);
		}
		else if(o instanceof Calendar) {
			SimpleDateFormat formatter = ss.getDateFormatter();
			formatter.setTimeZone(((Calendar)o).getTimeZone());
			String formattedDate = formatter.format(((Calendar)o).getTime());
			serializeJSON(formattedDate, json, ss, cfcSerialized);
		} else if(o instanceof XmlNodeList) {
			serializeJSON(o.toString(), json, ss, cfcSerialized);
		} else if(o instanceof Document) {
			try {
				serializeJSON(XMLizerUtils.serializeXML(o), json, ss, cfcSerialized);
			} catch(SerializationException e) {
				throw new RuntimeException(e);
			}
		} else {
			StructBean sb = new StructBean(o);
			serializeJSON(sb, json, ss, cfcSerialized);
		}
	}
	
	private static void serializeJSON(List list, StringBuffer json, SerializerState ss, List cfcSerialized) {
		int listSize = list.size();
		json.append(OPEN_ARRAY);
		for(int i = 0; i < listSize; i++) {
			Object value = list.get(i);
			if(i != 0)
				json.append(ELEMENT_SEP);
			if ( value instanceof TemplateProxy && cfcSerialized != null )
			{
				serializeJSON(value, json, ss, new ArrayList(cfcSerialized));
			}
			else
			{
				serializeJSON(value, json, ss, cfcSerialized);
			}
		}
		json.append(CLOSE_ARRAY);
	}
	
	private static void serializeJSON(Map map, StringBuffer json, SerializerState ss, List cfcSerialized) {
		json.append(OPEN_OBJECT);
		boolean first = true;
		Iterator entries = map.entrySet().iterator();
		while(entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			String key = entry.getKey().toString();
			Object value = entry.getValue();
			if(!first)
				json.append(ELEMENT_SEP);
			
			json.append(OPEN_STRING).append(escape(key)).append(CLOSE_STRING).append(KEYVAL_SEP);
			int valueStart = json.length();
			
			try {
				if ( value instanceof TemplateProxy && cfcSerialized != null )
				{
					serializeJSON(value, json, ss, new ArrayList(cfcSerialized) );
				}
				else
				{
					serializeJSON(value, json, ss, cfcSerialized);
				}
			} catch(Exception e) {
				if(map instanceof StructBean)
					throw new JSONSerializeComplexJavaException(e);
				else if(e instanceof JSONSerializeBinaryException)
					throw (JSONSerializeBinaryException)e;
				else {
					json.setLength(valueStart);
					json.append(OPEN_STRING).append(CLOSE_STRING);
				}
			} catch(StackOverflowError e) {
				throw new JSONCyclicObjectException(e);
			}
			
			first = false;
		}
		
		json.append(CLOSE_OBJECT);
	}
	
	private static void serializeJSON(TemplateProxy cfc, StringBuffer json, SerializerState ss, List cfcSerialized) {
		if ( cfcSerialized == null )
		{
			cfcSerialized = new ArrayList(5);
		}
		
		AttributeCollection CFCMetaData = (AttributeCollection)cfc.getRuntimeMetadata();
		
	    //Check if this is a peristent component 
        String persistentStr = (String)CFCMetaData.get("PERSISTENT");
               
        //Map of property name to declared type
        Object[] props = (Object[])CFCMetaData.get(Key.PROPERTIES);
        Map<String,String> columnVsDataType = new HashMap<String,String>();
        
        if ( props != null && props.length > 0 )
        {
            for ( int i = 0; i < props.length; i++ )
            {
                AttributeCollection attr = (AttributeCollection)props[i];
                String name = (String)attr.get(Key.NAME);
                String type = (String)attr.get("TYPE");
                if ( type != null)
                	columnVsDataType.put(name.toUpperCase(), type);
            }
        }
     
        boolean persistent = persistentStr != null && ( persistentStr.equalsIgnoreCase("true") || persistentStr.equalsIgnoreCase("yes") );
        
        if ( persistent )
        {	
        	int cfcIndex = cfcSerialized.indexOf(cfc.getCfcFullyQualifiedName());
            //if cfc found and its is not the current cfc. 
			if( (cfcIndex > -1) && !(cfcIndex == cfcSerialized.size()-1 ) )
			{
				json.append(OPEN_OBJECT).append(CLOSE_OBJECT);
				return;
	        }
				
			cfcSerialized.add(cfc.getCfcFullyQualifiedName());
	   	}
		
		Map<String, Object> map = getCFCDataAsMap(cfc);
		boolean first = true;
		
		json.append(OPEN_OBJECT);
		
		for(String key : map.keySet()) {
			Object value = map.get(key);
			
			if(!first)
				json.append(ELEMENT_SEP);
			
			json.append(OPEN_STRING).append(escape(key)).append(CLOSE_STRING).append(KEYVAL_SEP);
			
			if (value instanceof TemplateProxy && cfcSerialized != null )
		    {
		        first = false;
		        serializeJSON(value, json, ss,  new ArrayList(cfcSerialized));
		        continue;
		    }
		    
		    String propertyType = columnVsDataType.get(key.toUpperCase());
			first = false;
		    if (propertyType != null)
		    {
		    	if ((propertyType.equalsIgnoreCase("string") || propertyType.equalsIgnoreCase("guid") || propertyType.equalsIgnoreCase("uuid")) && value != null)
		    	{
		    			json.append(OPEN_STRING).append(escape(Cast._String(value))).append(CLOSE_STRING);
		        		continue;
		    	}
		    	else if (propertyType.equalsIgnoreCase("numeric") && value instanceof String
		    			&& checkStringAsNumber((String) value, new StringBuffer()))
		    	{
		    		String val_string = (String) value;
		    		if (val_string.contains("E") || val_string.contains("e"))
		    		   value = Double.parseDouble(val_string);
		    		json.append(value.toString());
		    		continue;
		    	}
		    	else if (propertyType.equalsIgnoreCase("boolean") && value instanceof String )
		    	{
		    		if (checkStringAsBoolean((String) value, json))
		    		   continue;
		    	}
		    	else if (propertyType.equalsIgnoreCase("date") && value instanceof String)
		    	{
		    		value = DateUtils.parseDateTime((String)value);
		    	}
		    }
		    serializeJSON(value, json, ss, cfcSerialized);
		    
		}
		
		json.append(CLOSE_OBJECT);
	}
	
	public static Map<String, Object> getCFCDataAsMap(TemplateProxy cfc) {
		Map<String, Object> map = new CaseInsensitiveMap();
		
		AttributeCollection CFCMetaData = (AttributeCollection)cfc.getMetadata();
	
    	Iterator entries = cfc.entrySet().iterator();
    	
    	while(entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			Object value = entry.getValue();
			if(!(value instanceof UDFMethod))
				map.put(entry.getKey().toString(),value);
			
		}
    	
    	MetadataUtils.getAllProperties(CFCMetaData);
    	
    	Map properties = (Map)CFCMetaData.get(Key.PROPERTY_STRUCT);
	        	
    	if (properties != null )
    	{
	    	for (Object o : properties.keySet() )
	    	{
	    		String propertyName = (String)o;
	    		AttributeCollection prop = (AttributeCollection)properties.get(propertyName);
	        	
	        	if ( prop.containsKey("NAME") )
	            {
	                String name = (String)prop.get("NAME");
	            	Object val = null;
	            	boolean remoteFetch = isRemotingFetch(CFCMetaData, prop);

	            	if(!remoteFetch)
	        			continue;
	            	
	            	UDFMethod getter = findGetMethod(cfc, name);
	            	if(getter != null) {
	            		try {
	            			val = getter.invoke(cfc, "GET" + name.toUpperCase(), cfc.page, new Object[0]);
	            		} catch(NeoException ex) {
	            			throw ex;
	            		}
	                	catch(Throwable ex) {
	                		throw new RuntimeException(ex);
	                	}
	            	} else {
	            		String getterProp = (String)prop.get("GETTER");
	            		if(getterProp == null || getterProp.equalsIgnoreCase("true") || getterProp.equalsIgnoreCase("yes"))
	            			val = cfc.page.pageContext.getVariableScope().get(name);
	            		
	            		if(val instanceof UDFMethod)
	            			val = null;
	            	}
	            	
	            	if(val != null)
	            		map.put(name,val);
	            }
	    	}
    	}
    	return map;
	}
	
	private static boolean isRemotingFetch(AttributeCollection CFCMetaData, AttributeCollection prop) {
		String persistentStr = (String)CFCMetaData.get("PERSISTENT");
		boolean persistent = persistentStr != null && ( persistentStr.equalsIgnoreCase("true") || persistentStr.equalsIgnoreCase("yes") );
    	boolean rFetchBoolean = true;
    	if ( persistent )
    	{
    		String rFetch = (String)prop.get("remotingFetch");
    		
    		if ( rFetch != null )
    		{
    			try{
    				rFetchBoolean = Cast._boolean(rFetch);
    			}
    			catch(Exception e)
    			{
    				rFetchBoolean = false;
    			}
    		}
    		else
    		{
    			String fieldType = (String)prop.get("fieldType");
    				
    			if ( fieldType != null )
    			{
    				if (fieldType.equalsIgnoreCase("one-to-many") || fieldType.equalsIgnoreCase("one-to-one") || fieldType.equalsIgnoreCase("many-to-one") || fieldType.equalsIgnoreCase("many-to-many"))
    				{
    					rFetchBoolean = false;
    				}
    			}
    		}
    	}
		return rFetchBoolean;
	}

	private static void serializeArrayToJSON(Object o, StringBuffer json, SerializerState ss, List cfcSerialized) {
		Class componentClass = o.getClass().getComponentType();
		
		if(componentClass.isPrimitive()) {
			if(componentClass == char.class)
				serializeJSON(new String((char[])o), json, ss, cfcSerialized);
			else if(componentClass == byte.class)
				throw new JSONSerializeBinaryException();
			else {
				json.append(OPEN_ARRAY);
				for(int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
					//Have to use reflect because of primitive arrays
					Object value = java.lang.reflect.Array.get(o, i);
					if(i != 0)
						json.append(ELEMENT_SEP);
					json.append(value);
				}
				json.append(CLOSE_ARRAY);
			}
		} else {
			Object[] oArr = (Object[])o;
			json.append(OPEN_ARRAY);
			for(int i = 0; i < oArr.length; i++) {
				if(i != 0)
					json.append(ELEMENT_SEP);
				serializeJSON(oArr[i], json, ss, cfcSerialized);
			}
			json.append(CLOSE_ARRAY);
		}
	}
	
	private static UDFMethod findGetMethod(TemplateProxy cfc, String property) {
		String methodName = "GET" + property.toUpperCase();
		
		UDFMethod method;
		try {
			method = cfc.resolveMethod(methodName);
		} catch(Exception ex) {
			method = null;
		}
		
		return method;
	}
	
	private static void serializeQueryByColumns(imqTable table, StringBuffer json, SerializerState ss, List cfcSerialized) {
		json.append(OPEN_OBJECT);
				
		int rowCount = table.getRowCount();
		json.append(QUERY_ROWCOUNT).append(KEYVAL_SEP).append(rowCount).append(ELEMENT_SEP);

		String[] colNames = table.getColumnNames();
		int colCount = colNames.length;
		StringBuffer[] serializedColData = new StringBuffer[colCount];
		
		json.append(QUERY_COLUMNS).append(KEYVAL_SEP);
		json.append(OPEN_ARRAY);
		for(int i = 0; i < colCount; i++) {
			if(i != 0)
				json.append(ELEMENT_SEP);
			json.append(OPEN_STRING).append(escape(colNames[i].toUpperCase())).append(CLOSE_STRING);
			serializedColData[i] = new StringBuffer();
		}
		json.append(CLOSE_ARRAY);
		json.append(ELEMENT_SEP);
		
		json.append(QUERY_DATA).append(KEYVAL_SEP);
		json.append(OPEN_OBJECT);
		
		for(int i = 0; i < rowCount; i++) {
			Row row = table.getRow(i);
			for(int j = 0; j < colCount; j++) {
				if(i != 0)
					serializedColData[j].append(ELEMENT_SEP);
				Object colData = row.getColumn(j);
				if(colData instanceof String)
					serializedColData[j].append(OPEN_STRING).append(escape((String)colData)).append(CLOSE_STRING);
				else
					serializeJSON(colData, serializedColData[j], ss, cfcSerialized);
			}
		}

		for(int i = 0; i < colCount; i++) {
			if(i != 0)
				json.append(ELEMENT_SEP);
			json.append(OPEN_STRING).append(escape(colNames[i].toUpperCase())).append(CLOSE_STRING).
				 append(KEYVAL_SEP).append(OPEN_ARRAY).append(serializedColData[i]).append(CLOSE_ARRAY);
		}
		
		json.append(CLOSE_OBJECT);
		json.append(CLOSE_OBJECT);
	}
	
	private static void serializeQueryByRows(imqTable table, StringBuffer json, SerializerState ss, List cfcSerialized) {
		json.append(OPEN_OBJECT);
				
		String[] colNames = table.getColumnNames();
		int colCount = colNames.length;
		
		json.append(QUERY_COLUMNS).append(KEYVAL_SEP);
		json.append(OPEN_ARRAY);
		for(int i = 0; i < colCount; i++) {
			if(i != 0)
				json.append(ELEMENT_SEP);
			json.append(OPEN_STRING).append(escape(colNames[i].toUpperCase())).append(CLOSE_STRING);
		}
		json.append(CLOSE_ARRAY);
		json.append(ELEMENT_SEP);
		
		json.append(QUERY_DATA).append(KEYVAL_SEP);
		int rowCount = table.getRowCount();
		json.append(OPEN_ARRAY);
		for(int i = 0; i < rowCount; i++) {
			Row row = table.getRow(i);
			if(i != 0) {
				json.append(ELEMENT_SEP);
			}
			json.append(OPEN_ARRAY);
			for(int j = 0; j < colCount; j++) {
				if(j != 0)
					json.append(ELEMENT_SEP);
				Object colData = row.getColumn(j);
				if(colData instanceof String)
					json.append(OPEN_STRING).append(escape((String)colData)).append(CLOSE_STRING);
				else
					serializeJSON(colData, json, ss, cfcSerialized);
			}
			json.append(CLOSE_ARRAY);
		}
		json.append(CLOSE_ARRAY);		
		json.append(CLOSE_OBJECT);
	}
	
	private static void serializeQueryByRows(QueryBean table, StringBuffer json, SerializerState ss, List cfcSerialized) {
		json.append(OPEN_OBJECT);
				
		String[] colNames = table.getColumnList();
		int colCount = colNames.length;
		
		json.append(QUERY_COLUMNS).append(KEYVAL_SEP);
		json.append(OPEN_ARRAY);
		for(int i = 0; i < colCount; i++) {
			if(i != 0)
				json.append(ELEMENT_SEP);
			json.append(OPEN_STRING).append(escape(colNames[i].toUpperCase())).append(CLOSE_STRING);
		}
		json.append(CLOSE_ARRAY);
		json.append(ELEMENT_SEP);
		
		json.append(QUERY_DATA).append(KEYVAL_SEP);
		Object[][] data = table.getData();
		int rowCount = data.length;
		json.append(OPEN_ARRAY);
		for(int i = 0; i < rowCount; i++) {
			if(i != 0)
				json.append(ELEMENT_SEP);
			
			json.append(OPEN_ARRAY);
			for(int j = 0; j < colCount; j++) {
				if(j != 0)
					json.append(ELEMENT_SEP);
				Object colData = data[i][j];
				if(colData instanceof String)
					json.append(OPEN_STRING).append(escape((String)colData)).append(CLOSE_STRING);
				else
					serializeJSON(colData, json, ss, cfcSerialized);
			}
			json.append(CLOSE_ARRAY);
		}
		
		json.append(CLOSE_ARRAY);
		
		json.append(CLOSE_OBJECT);
	}
	
	public static boolean checkStringAsBoolean(String s, StringBuffer json)
	{
		if(s.trim().length() == 0)
			return false;
		
		switch(s.charAt(0)) {
			//false
			case 'f':
			case 'F':
				if(s.equalsIgnoreCase("false")) {
					json.append(JSONUtils.FALSE);
					return true;
				}
				break;
			//no
			case 'n':
			case 'N':
				if(s.equalsIgnoreCase("no")) {
					json.append(JSONUtils.FALSE);
					return true;
				}
				break;
			//true
			case 't':
			case 'T':
				if(s.equalsIgnoreCase("true")) {
					json.append(JSONUtils.TRUE);
					return true;
				}
				break;
			//yes
			case 'y':
			case 'Y':
				if(s.equalsIgnoreCase("yes")) {
					json.append(JSONUtils.TRUE);
					return true;
				}
				break;
		}
		
		return false;
	}

	public static boolean checkStringAsNumber(String s, StringBuffer json)
	{
		if(s.trim().length() == 0)
			return false;
		switch (s.charAt(0)) 
		{
			case '-':
			case '.':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				try
				{
					// a trailing '.' is not treated as a number
					if (s.charAt(s.length()- 1) == '.')
					{
						return false;
					}

					double d = CFDouble.parseDouble(s.trim());
					if (numberAsDouble || s.charAt(0) == '.') {
						if (Double.isInfinite(d))
							throw new Cast.NumberConversionException(s);
						else
							json.append(d);
					}
					else
					{
						if (s.length() > 1 && ( s.startsWith("0") || s.startsWith("+") || s.startsWith("-0") )
									&& !(d < 1.0 && d >= -1.0 && s.contains(".") && !s.contains("00.")) && !numberAsDouble)
								json.append(OPEN_STRING).append(s).append(CLOSE_STRING);
						else
							json.append(s);
					}
					return true;
				}
				catch (RuntimeException ex)  { return false; }
			
			default:
			return false;
		}
		
	}

	private static Object parseJSON(ParserState state) {

		Object cfml = parseObject(state);
		if(!state.isComplete())
			throw new JSONParseException(state);
		
		return cfml;
	}
	
	private static Object parseObject(ParserState state) {
		Object cfml = null;
		walkWhitespace(state);
		switch(state.currentChar()) {
			case OPEN_OBJECT:
				cfml = parseStruct(state);
				if(cfml != null) {
					if(!state.strictTypes)
						cfml = convertToQuery((Struct)cfml);
				}
				break;
			case OPEN_ARRAY:
				cfml = parseArray(state);
				break;
			case OPEN_STRING:
				cfml = parseString(state);
				break;
			case 't':
				cfml = parseBoolean(state, true);
				break;
			case 'f':
				cfml = parseBoolean(state, false);
				break;
			case 'n':
				cfml = parseNull(state);
				break;
			case '-':
				cfml = parseNumber(state, false);
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				cfml = parseNumber(state, true);
				break;
			default:
				throw new JSONParseException(state);
		}
		return cfml;
	}
	

	private static void walkWhitespace(ParserState state) {
		boolean isWhitespace = true;
		while(!state.isComplete() && isWhitespace) {
			switch(state.currentChar()) {
				case ' ':
				case '\t':
				case '\b':
				case '\f':
				case '\n':
				case '\r':
					state.incrementOffset();
					break;
				default:
					isWhitespace = false;
			}
		}
	}
	
	private static Struct parseStruct(ParserState state) {
		Struct struct = null;
		if(state.construct)
			struct = new Struct();
		state.incrementOffset();
		boolean done = false;
		walkWhitespace(state);
		if(state.currentChar() == CLOSE_OBJECT)
			done = true;
		while(!done) {
			if(state.currentChar() != OPEN_STRING)
				throw new JSONParseInvalidCharException(state, OPEN_STRING);
			String key = parseString(state);
			walkWhitespace(state);
			if(state.currentChar() != KEYVAL_SEP)
				throw new JSONParseInvalidCharException(state, KEYVAL_SEP);
			state.incrementOffset();
			Object value = parseObject(state);
			if(state.construct)
				struct.put(key, value);
			walkWhitespace(state);
			switch(state.currentChar()) {
				case ELEMENT_SEP:
					state.incrementOffset();
					walkWhitespace(state);
					break;
				case CLOSE_OBJECT:
					done = true;
					break;
				default:
					throw new JSONParseInvalidCharsException(state, ELEMENT_SEP, CLOSE_OBJECT);
			}
		}
		state.incrementOffset(false);
		return struct;
	}

	private static Array parseArray(ParserState state) {
		Array array = null;
		if(state.construct)
			array = new Array();
		state.incrementOffset();
		boolean done = false;
		walkWhitespace(state);
		if(state.currentChar() == CLOSE_ARRAY)
			done = true;
		while(!done) {
			Object value = parseObject(state);
			if(state.construct)
				array.add(value);
			walkWhitespace(state);
			switch(state.currentChar()) {
				case ELEMENT_SEP:
					state.incrementOffset();
					walkWhitespace(state);
					break;
				case CLOSE_ARRAY:
					done = true;
					break;
				default:
					throw new JSONParseInvalidCharsException(state, ELEMENT_SEP, CLOSE_ARRAY);
			}
		}
		state.incrementOffset(false);
		return array;
	}
	
	private static String parseString(ParserState state) {
		state.incrementOffset();
		int stringStartIndex = state.offset;
		StringBuffer s = null;
		if(state.construct)
			s = new StringBuffer();
		
		while(state.currentChar() != CLOSE_STRING) {
			if(state.currentChar() == '\\') {//escape
				if(state.construct)
					s.append(state.json, stringStartIndex, state.offset - stringStartIndex);
				state.incrementOffset();
				switch(state.currentChar()) {
					case '\"':
						if(state.construct)
							s.append('\"');
						break;
					case '\'':
						if(state.construct)
							s.append('\'');
						break;
					case '\\':
						if(state.construct)
							s.append('\\');
						break;
					case '/':
						if(state.construct)
							s.append('/');
						break;
					case 'b':
						if(state.construct)
							s.append('\b');
						break;
					case 'f':
						if(state.construct)
							s.append('\f');
						break;
					case 'n':
						if(state.construct)
							s.append('\n');
						break;
					case 'r':
						if(state.construct)
							s.append('\r');
						break;
					case 't':
						if(state.construct)
							s.append('\t');
						break;
					case 'u':
						state.incrementOffset();
						char c;
						try {
							byte b1 = (byte)Integer.parseInt(new String(state.json, state.offset, 2), 16);
							byte b2 = (byte)Integer.parseInt(new String(state.json, state.offset + 2, 2), 16);
							ByteBuffer bb = state.getByteBuffer();
							bb.put(b1).put(b2);
							c = bb.getChar(0);
						} catch(Throwable t) {
							throw new JSONParseInvalidUnicodeSequenceException(state, t);
						}
						if(state.construct)
							s.append(c);
						state.incrementOffset(3);
						break;
					default:
						throw new JSONParseException(state);
				}
				stringStartIndex = state.offset + 1;
			}
			state.incrementOffset();
		}
		String str = null;
		if(state.construct) {
			int stringLength = state.offset - stringStartIndex;
			if(stringLength > 0)
				s.append(state.json, stringStartIndex, stringLength);
			str = s.toString();
		}
		state.incrementOffset(false);
		return str;
	}
	
	private static Number parseNumber(ParserState state, boolean foundNumber) {
		int numberStartIndex = state.offset;
		boolean isNumber = true;
		boolean foundE = false;
		boolean foundDecimal = false;
		state.incrementOffset(false);
		
		while(isNumber && !state.isComplete()) {
			switch(state.currentChar()) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					foundNumber = true;
					break;
				case '.':
					if(!foundDecimal && !foundE)
						foundDecimal = true;
					else
						throw new JSONParseException(state);
					break;
				case 'e':
				case 'E':
					if(!foundE && foundNumber) {
						foundE = true;
						if(state.nextChar() == '+' || state.nextChar() == '-')
							state.incrementOffset();
					} else
						throw new JSONParseException(state);
					break;
				case ' ':
				case '\t':
				case '\b':
				case '\f':
				case '\n':
				case '\r':
				case ELEMENT_SEP:
				case CLOSE_ARRAY:
				case CLOSE_OBJECT:
					isNumber = false;
					break;
				default:
					throw new JSONParseException(state);
			}
			if(isNumber)
				state.incrementOffset(false);
		}
		Double d = null;
		if(state.construct)
		{
			String numberStr = new String(state.json, numberStartIndex, state.offset - numberStartIndex);
			if (foundDecimal || foundE || numberAsDouble)
				d = Double.valueOf(numberStr);
			else
			{
				try
				{
					return Integer.valueOf(numberStr);
				}
				catch (Exception e)
				{
					try
					{
						return Long.valueOf(numberStr);
					}
					catch(Exception ex)
					{
						d = Double.valueOf(numberStr);
					}
				}
				
			}
		}
			
		return d;
	}
	
	private static Boolean parseBoolean(ParserState state, boolean expected) {
		String compareTo = expected ? TRUE : FALSE;
		for(int i = 1; i < compareTo.length(); i++) {
			state.incrementOffset();
			if(state.currentChar() != compareTo.charAt(i))
				throw new JSONParseException(state);
		}
		state.incrementOffset(false);
		return expected ? Boolean.TRUE : Boolean.FALSE;
	}
	
	private static String parseNull(ParserState state) {
		for(int i = 1; i < NULL.length(); i++) {
			state.incrementOffset();
			if(state.currentChar() != NULL.charAt(i))
				throw new JSONParseException(state);
		}
		state.incrementOffset(false);
		return null;
	}
	
	private static String escape(String s) {
		StringBuffer escaped = new StringBuffer();
		
		char[] chars = s.toCharArray();
		int i, unescapeIdx = 0;
		for(i = 0; i < chars.length; i++) {
			switch(chars[i]) {
				case OPEN_STRING:
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append(OPEN_STRING);
					continue;
				case '\\':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append(ESCAPE);
					continue;
				case '\n':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('n');
					continue;
				case '\r':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('r');
					continue;
				case '\t':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('t');
					continue;
				case '\b':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('b');
					continue;
				case '\f':
					escaped.append(chars, unescapeIdx, i - unescapeIdx);
					unescapeIdx = i + 1;
					escaped.append(ESCAPE).append('f');
					continue;
			}
			
			int c = chars[i];
			String specialCharVal = SPECIAL_CHAR_MAP.get(Integer.valueOf(c));
			if(specialCharVal != null) {
				escaped.append(chars, unescapeIdx, i - unescapeIdx);
				escaped.append(specialCharVal);
				unescapeIdx = i + 1;
			}
		}
		if(unescapeIdx <= i)
			escaped.append(chars, unescapeIdx, chars.length - unescapeIdx);
		
		return escaped.toString();
	}
	
	private static boolean isUnicodeChar(char[] chars, int startIndex) {
		for(int j = 1; j < 5; j++) {
			char c = chars[startIndex + j];
			if((c <= '/' || c >= ':') &&
			   (c <= '@' || c >= 'G') &&
			   (c <= '`' || c >= 'g'))
				return false;
		}
		return true;
	}
	
	private static Object convertToQuery(Struct s) {
		Object ret = s;
		Set keys = s.keySet();
		if(keys.size() == 2) {
			Object columnsObj = s.get(QUERY_COLUMNS_STR);
			if(columnsObj != null && columnsObj instanceof Array) {
				Object dataObj = s.get(QUERY_DATA_STR);
				if(dataObj != null && dataObj instanceof Array) {
					boolean validQuery = true;
					Array columnsArray = (Array)columnsObj;
					String[] columns = new String[columnsArray.size()];
					for(int i = 0; i < columnsArray.size(); i++) {
						try {
							columns[i] = (String)columnsArray.get(i);
						} catch(ClassCastException e) {
							validQuery = false;
							break;
						}
					}
					if(validQuery) {
						Array data = (Array)dataObj;
						JsonQuery jq = new JsonQuery(columns);
						if(data.size() > 0) {
							for(int i = 0; i < data.size(); i++) {
								Object rowObj = data.get(i);
								if(!(rowObj instanceof Array)) {
									validQuery = false;
									break;
								}
								Array rowArray = (Array)rowObj;
								Object[] row = rowArray.toArray();
								jq.addDataRow(row);
							}
						}
						if(validQuery)
							ret = jq;
					}
				}
			}
		} else if(keys.size() == 3) {
			int rowCount = 0;
			Object rowCountObj = s.get(QUERY_ROWCOUNT_STR);
			if(rowCountObj != null && rowCountObj instanceof Number && (rowCount = ((Number)rowCountObj).intValue()) >= 0) {
				Object columnsObj = s.get(QUERY_COLUMNS_STR);
				if(columnsObj != null && columnsObj instanceof Array) {
					boolean validQuery = true;
					Array columnsArray = (Array)columnsObj;
					String[] columns = new String[columnsArray.size()];
					for(int i = 0; i < columnsArray.size(); i++) {
						try {
							columns[i] = (String)columnsArray.get(i);
						} catch(ClassCastException e) {
							validQuery = false;
							break;
						}
					}
					if(validQuery) {
						Object dataObj = s.get(QUERY_DATA_STR);
						if(dataObj != null && dataObj instanceof Struct) {
							Struct data = (Struct)dataObj;
							Set dataKeys = data.keySet();
							if(dataKeys.size() == columnsArray.size() && dataKeys.containsAll(columnsArray)) {
								Collection dataValues = data.values();
								Iterator dataValuesItr = dataValues.iterator();
								while(dataValuesItr.hasNext()) {
									Object dataValue = dataValuesItr.next();
									if(!(dataValue instanceof Array)) {
										validQuery = false;
										break;
									} else {
										if(((Array)dataValue).size() != rowCount) {
											validQuery = false;
											break;
										}
									}
								}
								if(validQuery) {
									JsonQuery jq = new JsonQuery(columns);
									for(int i = 0; i < rowCount; i++) {
										Object[] row = new Object[columns.length];
										for(int j = 0; j < columns.length; j++) {
											Array colData = (Array)data.get(columns[j]);
											row[j] = colData.get(i); 
										}
										jq.addDataRow(row);
									}
									ret = jq;
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	public static class JSONParseException extends ApplicationException
	{
		public String json;
		public int offset;
		public char character;
		
		protected JSONParseException()
		{
			super();
		}
		
		public JSONParseException(ParserState state)
		{
			this.json = new String(state.json);
			this.offset = state.offset + 1;
			this.character = state.currentChar();
		}
		
		public JSONParseException(ParserState state, Throwable e)
		{
			super(e);
			this.json = new String(state.json);
			this.offset = state.offset + 1;
			this.character = state.currentChar();
		}
	}
	
	public static class JSONParseInvalidTypeException extends JSONParseException
	{
	}
	
	public static class JSONParseInvalidCharException extends JSONParseException
	{
		public char expected;
		
		public JSONParseInvalidCharException(ParserState state, char expected)
		{
			super(state);
			this.expected = expected;
		}
	}
	
	public static class JSONParseInvalidCharsException extends JSONParseException
	{
		public char expectedOne;
		public char expectedTwo;
		
		public JSONParseInvalidCharsException(ParserState state, char expectedOne, char expectedTwo)
		{
			super(state);
			this.expectedOne = expectedOne;
			this.expectedTwo = expectedTwo;
		}
	}
	
	public static class JSONParseInvalidUnicodeSequenceException extends JSONParseException
	{
		public JSONParseInvalidUnicodeSequenceException(ParserState state, Throwable e)
		{
			super(state, e);
		}
	}
	
	public static class JSONParseOverflowException extends JSONParseException
	{
	}
	
	public static class JSONSerializeBinaryException extends ApplicationException
	{
	
	}
	
	public static class JSONSerializeComplexJavaException extends ApplicationException
	{
		public JSONSerializeComplexJavaException(Exception e) {
			super(e);
		}
	}
	
	public static class JSONCyclicObjectException extends ApplicationException
	{
		public JSONCyclicObjectException(Throwable e) {
			super(e);
		}
	}
	
	private static class ParserState {
		char[] json;
		int offset = 0;
		boolean construct;
		boolean strictTypes;
		ByteBuffer bb;
		
		ParserState(String s, boolean construct, boolean strictTypes) {
			json = s.toCharArray();
			this.construct = construct;
			this.strictTypes = strictTypes;
		}
		
		public char currentChar() {
			if(offset >= json.length)
				throw new JSONParseOverflowException();
			return json[offset];
		}
		public char nextChar() {
			if(offset + 1 >= json.length)
				throw new JSONParseOverflowException();
			return json[offset + 1];
		}
		public boolean isComplete() {
			return offset >= json.length;
		}
		public void incrementOffset() {
			incrementOffset(1, true);
		}
		public void incrementOffset(int incr) {
			incrementOffset(incr, true);
		}
		public void incrementOffset(boolean throwOnOverflow) {
			incrementOffset(1, throwOnOverflow);
		}
		public void incrementOffset(int incr, boolean throwOnOverflow) {
			offset += incr;
			if(offset >= json.length && throwOnOverflow)
				throw new JSONParseOverflowException();
		}
		public ByteBuffer getByteBuffer() {
			if(bb == null) {
				bb = ByteBuffer.allocate(4);
			} else {
				bb.clear();
			}
			return bb;
		}
	}
	
	private static class SerializerState {
		boolean serializeQueryByColumn = false;
		SimpleDateFormat dateFormatter;
		
		public SimpleDateFormat getDateFormatter() {
			if(dateFormatter == null)
				dateFormatter = new SimpleDateFormat(JS_DATE_FORMAT, Locale.ENGLISH);
			return dateFormatter;
		}
	}
	
	private static class JsonQuery extends QueryTable {
		public JsonQuery(String[] cols) {
			super(0, cols);
		}
		public void addDataRow(Object[] data) {
			addRow(data);
		}
	}
}
