/*
 * Wraps a Solr server for three jobs: core administration, indexing and searching. URLs are built
 * from the configured Solr service, and SolrJ clients use an HTTP client with preemptive basic
 * authentication when credentials resolve, with the password decrypted using the static seed.
 * Indexing turns body strings, query rows or files into SolrInputDocuments, extracting text
 * through the HTML parser, PDF operations, office readers, the RTF kit or Tika. It totals each
 * document's content bytes and sends a batch through commitToServer when that total reaches the
 * configured buffer size. Searching builds a SolrQuery, runs it through formatSearchResult, and
 * retries once against contentsExact when no rows come back.
 */
package coldfusion.tagext.search;

import coldfusion.log.CFLogs;
import coldfusion.lucene.SolrServiceImpl;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.QueryVector;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SolrService;
import coldfusion.sql.QueryTable;
import coldfusion.util.MimeTypeUtils;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.URLDecoder;
import coldfusion.util.URLEncoder;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.lucene.document.DateTools;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SpellCheckResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * The Solr Utility class
 *
 */
public class SolrUtils {
	
    /**
     * Compared with equals, so only lower-case "asc" sorts ascending in doSolrSorting; "ASC" or
     * any other word sorts descending.
     */
    private static final String ASC = "asc";

    private static final String USERNAME = "username";

    private static final String PASSWORD = "password";

    /**
     * Lower-case field names that isFieldRequired drops from each search result row;
     * formatSearchResult lower-cases and trims each name before the lookup.
     */
    private static final String[] fieldsNotRequired = { "spell", "modified", "mime", "contents", "uid" };

    private static final Set<String> fieldsNotReqSet = new HashSet<String>(Arrays.asList(fieldsNotRequired));

    private static final String SCORE = "score";

    private static final String KEY = "key";

    /**
     * The value type differs by source: documents built from a body string store the current time
     * in milliseconds, while file documents store a minute-resolution DateTools string.
     */
    private static final String MODIFIED = "modified";

    public static final String FIELDBOOST = "fieldboost";

    public static final String DOCBOOST = "docboost";

    /**
     * File documents store the hash of the canonical path here and body documents store the key
     * itself; deleteKey and the highlighting lookup in formatSearchResult depend on this value.
     */
    private static final String UID = "uid";

    private static final String TITLE = "title";

    private static final String SUMMARY = "summary";

    private static final String AUTHOR = "author";

    private static final String URL = "url";

    private static final String SIZE = "size";

    private static final String MIME = "mime";

    private static final String CATEGORY = "category";

    private static final String CATEGORYTREE = "categorytree";

    /**
     * Custom fields whose names end with this suffix are dates: blank values are skipped when
     * documents are built, and getCustomFieldsData normalises non-blank values with formatDate.
     */
    private static final String DATEEXTENSION = "_dt";

    private static final String KEYWORDS = "Keywords";

    private static final String SUBJECT = "Subject";


	/**
	 * Treats the configured buffer size as megabytes, so a setting of 5 gives 5 * 1024 * 1024 =
	 * 5242880 bytes. The addDocument overloads compare their running content size against this
	 * value.
	 */
	private static long getSolrBufferSizeInBytes(){
		SolrService service = ServiceFactory.getSolrService();
		return (service.getSolrBufferSize() * 1024 * 1024);
	}

	/**
	 * The https choice comes from the global service, while host, port and webapp come from the
	 * argument.
	 */
	public static String getSolrURL(SolrService solrService) {
		SolrService service = ServiceFactory.getSolrService();
		boolean isHttpsRequired = Boolean.valueOf(service.getHttpsenabled());
		return _getSolrUrl(solrService, isHttpsRequired);
	}

	public static String getHttpsSolrURL(SolrService solrService) {
		return _getSolrUrl(solrService, true);
	}

	private static String _getSolrUrl(SolrService solrService, boolean isHttps) {
		String host = solrService.getSolrHost();
		int port = solrService.getSolrPort();
		//Get SSL port if isHttps.
		if (isHttps) {
			port = solrService.getSolrhttpsport();
			// Zero means no https port is configured, so 8443 is used.
			if (0 == port) {
				port = 8443;
			}
		}
		String webapp = solrService.getSolrWebapp();

		StringBuilder b = new StringBuilder(isHttps ? "https" : "http");

		b.append("://").append(host).append(":").append(port).append("/").append(webapp);
		return b.toString();
	}

	/**
	 * Gets the cores
	 * @throws SolrServerException
	 */
	public static ArrayList<String> getCoreNames(String url) throws SolrServerException, IOException {
		// Returns the core names in the order the status response lists them.
		CoreAdminResponse res;
		SolrServer server = getSolrServer(url);
		ArrayList<String> cores = new ArrayList<String>();

		// A status request with an empty core name reports every core on the server.
		res = CoreAdminRequest.Create.getStatus("", server);
		NamedList<NamedList<Object>> list = res.getCoreStatus();
		Iterator<Map.Entry<String, NamedList<Object>>> iter = list.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, NamedList<Object>> entry = iter.next();
			cores.add(entry.getKey());
		}
		return cores;
	}
	
	
	/**
	 * Callers pass the core name URL-encoded, so it is decoded before the reload request.
	 */
	public static void restartSolrCore(String core, String url) throws IOException, SolrServerException{
		SolrServer server = getSolrServer(url);
		core = URLDecoder.decode(core);
		CoreAdminRequest.reloadCore(core, server);	
	}


	/**
	 * Sums numDocs from each listed core's "index" status. Names are comma-separated and each is
	 * URL-decoded first, so "a,b" holding 10 and 5 documents returns 15.
	 */
	public static int getSolrDocCount(String url, String cores) throws SolrServerException, IOException {
		CoreAdminResponse res;
		SolrServer server = getSolrServer(url);
		int doccount = 0;
		String[] corenames = cores.split(",");
		for (String core : corenames) {
			core = URLDecoder.decode(core);
			res = CoreAdminRequest.Create.getStatus(core, server);
			NamedList<NamedList<Object>> list = res.getCoreStatus();
			Iterator<Map.Entry<String, NamedList<Object>>> iter = list.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, NamedList<Object>> entry = iter.next();
				NamedList<Object> value = entry.getValue();
				SimpleOrderedMap<Object> index = (SimpleOrderedMap) value.get("index");
				doccount += (Integer) index.get("numDocs");
			}
		}
		return doccount;
	}


	/**
	 * Returns the instanceDir of the first status entry only when Solr answers and that directory
	 * exists on the local file system; otherwise it returns an empty string.
	 */
	public static String getCollectionPath(String collection, String url) throws IOException, SolrServerException {
		CoreAdminResponse res;
		SolrServer server = getSolrServer(url);
		String path = "";
		if (isSolrRunning(url)) {
			res = CoreAdminRequest.Create.getStatus(collection, server);
			NamedList<NamedList<Object>> list = res.getCoreStatus();
			// A status request for one named core yields a single entry, so the entry at index 0
			// is that core.
			NamedList<Object> objectNamedList = list.getVal(0);
			String dir = (String) objectNamedList.get("instanceDir");
			if (new File(dir).exists()) {
				path = dir;
			}

		}

		return path;
	}
	/**
	 * Gets all the cores and their properties. 
	 * @throws SolrServerException
	 */
	public static ArrayList<HashMap<String, String>> list(String url) throws SolrServerException, IOException {
		CoreAdminResponse res;
		SolrServer server = getSolrServer(url);
		ArrayList<HashMap<String, String>> cores = new ArrayList<HashMap<String, String>>();

		if (isSolrRunning(url)) {
			res = CoreAdminRequest.Create.getStatus("", server);
			NamedList<NamedList<Object>> list = res.getCoreStatus();
			Iterator<Map.Entry<String, NamedList<Object>>> iter = list.iterator();

			while (iter.hasNext()) {
				Map.Entry<String, NamedList<Object>> entry = iter.next();
				String key = entry.getKey();
				NamedList<Object> value = entry.getValue();
				SimpleOrderedMap<Object> index = (SimpleOrderedMap) value.get("index");

				// No separator is inserted, so the path names the index subdirectory only when
				// dataDir ends with a separator.
				String directory = value.get("dataDir").toString() + "index";
				String lastModified = index.get("lastModified").toString();
				String doccount = Integer.toString((Integer) index.get("numDocs"));
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", key);
				map.put("path", directory);
				map.put("modified", lastModified);
				map.put("doccount", doccount);
				map.put("size", Long.toString(Utils.getDirectorySize(new File(directory)) / 1024));
				cores.add(map);
			}

		}

		return cores;
	}

	/**
	 * Returns null when construction throws. getHTMLTextContent then throws on the null, and the
	 * file indexers catch that, log a warning and skip the file.
	 */
	private static HTMLParser getHTMLParser(String file) {
		HTMLParser parser = null;
		try {
			parser = new HTMLParser(file);
		}
		catch (Exception e) {
		}
		return parser;
	}


	/**
	 * Loads the RTF into a Swing styled document and returns all of its plain text. A
	 * BadLocationException yields an empty string, and the stream is closed on every path.
	 */
	private static String extractRTFText(InputStream stream) throws IOException {
		try {
			RTFEditorKit rek = new RTFEditorKit();
			DefaultStyledDocument doc = new DefaultStyledDocument();
			rek.read(stream, doc, 0);
			return doc.getText(0, doc
					.getLength());
		}
		catch (BadLocationException e) {
			return "";
		}finally {
			stream.close();
		}
	}

	/**
	 * Gets the body of the HTMLContent
	 */
	private static String getHTMLTextContent(HTMLParser parser) {
		return parser.getText();
	}

	/**
	 * Prepares a Document which can be indexed and added to the index for a
	 * body of text passed in directly
	 */
	private static long getSolrDocument(SolrInputDocument doc, String key, String body, String title, String url,
			String categoryData, String categoryTreeData, String languagesuffix, Map<String, String> customFieldsData,String fieldboost,String docboost) {
		// A null fieldboost gives a null map, which getDocBoost treats as boost 1 for every field.
		Map<String, Float> booostMap = getBoostMap(fieldboost);
		// The document boost is parsed with Float.valueOf, so a non-numeric string throws;
		// addDocument catches this and drops the document.
		if(docboost!=null){
			doc.setDocumentBoost(Float.valueOf(docboost));
		}
		doc.addField(KEY, key,getDocBoost(KEY, booostMap));
		// Stamps the document with the current time, not any time taken from the input.
		doc.addField(MODIFIED, Long.valueOf(Calendar.getInstance().getTimeInMillis()), 
				getDocBoost(MODIFIED, booostMap));
		doc.addField(UID, key,getDocBoost(UID, booostMap));
		doc.addField(TITLE, title,getDocBoost(TITLE, booostMap));
		doc.addField(AUTHOR, "",getDocBoost(AUTHOR, booostMap));
		// An empty url becomes "/" so the url field always has a value.
		if (url.equalsIgnoreCase(""))
			url = "/";
		doc.addField(URL, url, getDocBoost(URL, booostMap));
		Long size = new Long(body.length());
		doc.addField(SIZE, size, getDocBoost(SIZE, booostMap));

		// Text bodies have no real MIME type, so "Query" fills mime, Keywords and Subject alike.
		String mimetype = "Query";
		doc.addField(MIME, mimetype, getDocBoost(MIME, booostMap));
		doc.addField(KEYWORDS, mimetype, getDocBoost(KEYWORDS, booostMap));
		doc.addField(SUBJECT, mimetype, getDocBoost(SUBJECT, booostMap));
		String k;
		String v;
		// Each custom field is trimmed before use. Date fields with blank values are skipped, a
		// null value for a name ending in "_s" (in any case) becomes an empty string, and "_b"
		// fields are cast to Boolean.
		if (null != customFieldsData) {
			for (Map.Entry<String, String> customField : customFieldsData.entrySet()) {
				k = customField.getKey().trim();
				v = null == customField.getValue() ? null : customField.getValue().trim();
				if (k.endsWith(DATEEXTENSION) && (null == v || v.trim().equals(""))) {
					continue;
				}
				else if (null == v && k.toLowerCase().endsWith("_s")) {
					v = "";
				}
				if (k.endsWith("_b")) {
					doc.addField(k, Boolean.valueOf(Cast._boolean(v)),getDocBoost(k, booostMap));
				}
				else {
					doc.addField(k, v,getDocBoost(k, booostMap));
				}
			}
		}
		// Categories are comma-separated and each one becomes a separate value of the multi-valued
		// category field; null or empty input adds none.
		String[] catdatas = new String[0];
		if (categoryData != null && !categoryData.equalsIgnoreCase(""))
			catdatas = categoryData.split(",");
		for (String catdata : catdatas) {
			doc.addField(CATEGORY, catdata,getDocBoost(CATEGORY, booostMap));
		}

		if (categoryTreeData != null && !categoryTreeData.equalsIgnoreCase(""))
			doc.addField(CATEGORYTREE, categoryTreeData,getDocBoost(CATEGORYTREE, booostMap));

		// An empty suffix selects the English contents field; otherwise the suffix is appended,
		// for example "de" gives "contents_de".
		if (languagesuffix.equalsIgnoreCase(""))
			doc.addField("contents_en", body,getDocBoost("contents_en", booostMap));
		else
			doc.addField("contents_" + languagesuffix, body);

		// The summary is the first 100 characters of the body, or the whole body when it is
		// shorter.
		int summarylength = Math.min(body.length(), 100);
		String summary = body.substring(0, summarylength);
		doc.addField(SUMMARY, summary,getDocBoost(SUMMARY, booostMap));
		// Returns the body's length in bytes under the platform default charset; addDocument adds
		// this to its running buffer size.
		return body.getBytes().length;
	}

	/**
	 * gets the boost field map for field boost option
	 * @param fieldboost
	 * @return
	 */
	private static Map<String, Float> getBoostMap(String fieldboost) {
		Map<String, Float> boostMap = new HashMap<String, Float>();
		if(null == fieldboost) {
			return null;
		}
		String[] split = fieldboost.split(",");
		for (String fboost : split) {
			String[] innersplit = fboost.split(":");
			boostMap.put(innersplit[0].trim(), Float.valueOf(innersplit[1].trim()));
		}
		return boostMap;
	}

	/**
	 * if field is present in boost map then return boost value, else 1 meaning default boost
	 * @param key
	 * @param boostMap
	 * @return
	 */
	private static float getDocBoost(String key, Map<String, Float> boostMap) {
		float boost = 1;
		if (null != boostMap && boostMap.containsKey(key)) {
			boost = boostMap.get(key);
		}
		return boost;
	}

	/**
	 * Deletes a key from the index
	 */
	public static void deleteKey(SolrServer server, String key) throws SolrServerException, IOException {
		String uid;
		File fname = VFSFileFactory.getFileObject(key);
		if (fname.exists()) {
			uid = String.valueOf(fname.getCanonicalPath().hashCode());
			server.deleteById(uid);
		}
		else
			server.deleteById(key);
	}

	/**
	 * Purges the collection. that is deletes all the entries from the index
	 */
	public static void purgeCollection(SolrServer server) throws SolrServerException, IOException {
		server.deleteByQuery("*:*");
		server.commit();
	}

	


	/**
	 * Fixes URL for collection names with spaces.
	 */
	public static String fixURL(String name) {
		return URLEncoder.encode(name);
	}

	/**
	 * Optimizes the collection. Removes segments marked as deleted.
	 */
	public static void optimizeCollection(SolrServer server) throws SolrServerException, IOException {
		server.optimize();
		server.commit();		
	}
	
	/**
	 * Gets the metadata of the specified file. 
	 */
	public static Map<String, String> getMetadata(File fname) throws IOException, SAXException, TikaException {
		Map<String, String> metadataMap = new HashMap<String, String>();
		Parser parser = new AutoDetectParser();
		ContentHandler handler = new BodyContentHandler();
		Metadata metadata = new Metadata();
		ParseContext context = new ParseContext();
		// Registering the parser in the context lets Tika parse documents embedded in the file,
		// such as archive entries, with the same parser.
		context.set(Parser.class, parser);
		InputStream stream = VFSFileFactory.getInputStream(fname);
		stream = new BufferedInputStream(stream);
		// Parsing fills both handler and metadata, and the stream is closed even when parsing
		// fails.
		try {
			parser.parse(stream, handler, metadata, context);
		}
		finally {
			stream.close();
		}
		String mime = metadata.get("Content-Type");
		metadataMap.put(MIME, mime);
		metadataMap.put(TITLE, metadata.get("title") != null ? metadata.get("title") : "");
		metadataMap.put(AUTHOR, metadata.get("Author") != null ? metadata.get("Author") : "");
		metadataMap.put(KEYWORDS, metadata.get("Keywords") != null ? metadata.get("Keywords") : "");
		metadataMap.put(SUBJECT, metadata.get("subject") != null ? metadata.get("subject") : "");
		String content = handler.toString();
		metadataMap.put("handler", content != null ? content : "");
		// For archive types the extracted text is also stored under "content", the key that the
		// file-document builder reads for these types.
		if ("application/zip".equalsIgnoreCase(mime) || 
				"application/x-bzip".equalsIgnoreCase(mime) ||
				"application/x-gzip".equalsIgnoreCase(mime) ||
				"application/x-tar".equalsIgnoreCase(mime)) {
			metadataMap.put("content", handler.toString());
	}
		if ("image/jpeg".equalsIgnoreCase(mime)) {
			metadataMap.put("model", metadata.get("Model") != null ? metadata.get("Model") : "");
		}
		return metadataMap;
	}



	/**
	 * Delete the core. 
	 */
	public static void deleteCore(SolrServer server, String corename) {
		try {
			CoreAdminRequest.Create.unloadCore(corename,server);
		} catch (IOException e) {
			throw new UnableToDeleteCoreException(corename, e);
		} catch (SolrServerException e) {
			throw new UnableToDeleteCoreException(corename, e);
		} 
	}

	/**
	 * Gets the mime type
	 */

	private static String getMimeType(File fname) throws IOException {
        MimeTypes types = new MimeTypes();
		MimeType type = null;
		try {
			type = types.getMimeType(fname);
		}
		catch (MimeTypeException e) {
		}
		if(null != type) {
			return type.getName();
        }	
		return "";
	}	

	/**
	 * Prepares a Document which can be indexed and added to the index for a
	 * given file.
	 */
	private static long getSolrDocument(SolrInputDocument doc, File fname, String url, String title, String key,
			String categoryData, String categoryTreeData, String languagesuffix, Map<String, String> customFieldsData,String fieldboost,String docboost) throws IOException, SAXException,
			TikaException {
		// Keeps the caller's title so it can be used if extraction yields an empty title.
		String saveTitle = title;
		String mimetype = "";		
		String author = "";
		String contents = "";
		String keywords= "";
		String subject = "";
		String name = fname.getName().toLowerCase();
		String summary = "";
		boolean htmlparsed = false;
		Map<String, String> metadata =  new HashMap<String, String>();
		// The HTML parser supplies contents, title and summary, and the type is guessed from the
		// file name; a failure reading title or summary leaves the earlier values.
		if (isHTMLParserReq(name)) {
			htmlparsed = true;
			HTMLParser parser = getHTMLParser(fname.getAbsolutePath());
			contents = getHTMLTextContent(parser);
			try {
				title = parser.getTitle();
				summary = parser.getSummary();
			}
			catch (Exception ignore) {
			}
			mimetype = MimeTypeUtils.guessMimeType(fname.getName());
		}
		else if (name.endsWith(".pdf")) {
			// Reads title, author, subject and keywords from the PDF info dictionary and extracts
			// the text as a UTF-8 string.
			PDFDocOperation pdfOperation = new PDFDocOperation();
			Struct info =pdfOperation.getInfo(fname.getCanonicalPath(),"",false);
			title = (String)info.get("Title");
			author = (String)info.get("Author");
			subject= (String)info.get("Subject");
			keywords =(String)info.get("Keywords");
			contents = pdfOperation.extractText(fname.getCanonicalPath(),"",null,"STRING",false,true,true,"UTF-8");
			mimetype = "application/pdf";
		}
		else if (name.endsWith(".doc")) {
			// The office readers return maps that are read below with the same keys as the Tika
			// path.
			metadata = MSDocument.readDoc(fname);
		}
		else if (name.endsWith(".docx")) {
			metadata = MSDocument.readDocx(fname);
		}else if (name.endsWith(".xls")) {
			metadata = MSDocument.readXLS(fname);
		}else if (name.endsWith(".xlsx")) {
			metadata = MSDocument.readXLSX(fname);
		}else if (name.endsWith(".ppt")) {
			metadata = MSDocument.readPPT(fname);
		}else if (name.endsWith(".pptx")) {
			metadata = MSDocument.readPPTX(fname);
		} else if (name.endsWith(".rtf")) {
			// RTF gives only text; the title stays as passed, author, subject and keywords stay
			// empty, and the MIME type is found later by getMimeType.
			contents = extractRTFText(new FileInputStream(fname));
		}		
		else {
			// The Tika body text is the default contents, archives switch to the "content" copy,
			// and JPEG images append the camera model after a space. The result is written back to
			// "content" for the shared read below.
			metadata = getMetadata(fname);
			contents = metadata.get("handler");
			mimetype = metadata.get(MIME);
			if ("application/zip".equalsIgnoreCase(mimetype) || 
					"application/x-bzip".equalsIgnoreCase(mimetype) ||
					"application/x-gzip".equalsIgnoreCase(mimetype) ||
					"application/x-tar".equalsIgnoreCase(mimetype)) {
				contents= metadata.get("content");
		}
			if ("image/jpeg".equalsIgnoreCase(mimetype)) {
				contents = contents.equalsIgnoreCase("") ? contents : contents + " ";
				contents += metadata.get("model");
			}
			metadata.put("content", contents);
		}
		// Every type except HTML-like, RTF and PDF takes all its descriptive fields from the
		// metadata map, which overrides any values set earlier for those types.
		if(!isHTMLParserReq(name) && !name.endsWith(".rtf") && !name.endsWith(".pdf")){
			contents = metadata.get("content");
			title = metadata.get(TITLE);
			author = metadata.get(AUTHOR);
			mimetype = metadata.get(MIME);
			subject = metadata.get(SUBJECT);
			keywords = metadata.get(KEYWORDS);
		}
		// Restores the original case of the file name for the title, key and url defaults below.
		name = fname.getName();
		// Types other than the HTML parser path get the first 300 characters of contents as their
		// summary.
		if (!htmlparsed) {
			int summarylength = Math.min(contents.length(), 300);
			summary = contents.substring(0, summarylength);
		}
		// Title fallback order: the extracted title, then the caller's title when non-empty, then
		// the file name.
		if (title.equalsIgnoreCase("")) {
			if (saveTitle != null && !saveTitle.equalsIgnoreCase("")) {
				title = saveTitle;
			}
			else
				title = name;
		}
		if (key.equalsIgnoreCase(""))
			key = name;
		Map<String, Float> booostMap = getBoostMap(fieldboost);
		if(docboost!=null){
			doc.setDocumentBoost(Float.valueOf(docboost));
		}
		doc.addField(KEY, key,getDocBoost(KEY, booostMap)); 
		// The last-modified time is stored as a DateTools string at minute resolution in GMT
		// (yyyyMMddHHmm), so seconds are dropped.
		doc.addField(MODIFIED, DateTools.timeToString(fname.lastModified(), DateTools.Resolution.MINUTE),getDocBoost(MODIFIED, booostMap));
		// Hashing the canonical path gives the same uid for one file reached through different
		// relative paths; deleteKey rebuilds this value to remove the file.
		String uid = String.valueOf(fname.getCanonicalPath().hashCode());
		doc.addField(UID, uid,getDocBoost(UID, booostMap));
		doc.addField(TITLE, title,getDocBoost(TITLE, booostMap));
		doc.addField(SUMMARY, summary.trim(),getDocBoost(SUMMARY, booostMap));
		//Trims the subject to remove unnecessary white spaces.
		doc.addField(SUBJECT, subject.trim(),getDocBoost(SUBJECT, booostMap));
		doc.addField(KEYWORDS, keywords,getDocBoost(KEYWORDS, booostMap));
		// An empty url defaults to "/" plus the file name, for example "/report.pdf".
		if (url.equalsIgnoreCase(""))
			url = "/" + name;
		doc.addField(AUTHOR, author,getDocBoost(AUTHOR, booostMap));
		doc.addField(URL, url,getDocBoost(URL, booostMap));
		Long size = fname.length();
		doc.addField(SIZE, size,getDocBoost(SIZE, booostMap));		
		// When no extractor supplied a type, Tika's MimeTypes is consulted from the file itself.
		if(mimetype == null || mimetype.equalsIgnoreCase("")) {
			mimetype=getMimeType(fname);
		}
		doc.addField(MIME, mimetype,getDocBoost(MIME, booostMap));
		// An empty categoryData still splits into one empty string, so one empty category value is
		// added.
		String[] catdatas = categoryData.split(",");
		for (String catdata : catdatas) {
			doc.addField(CATEGORY, catdata,getDocBoost(CATEGORY, booostMap));
		}
		if (!categoryTreeData.equalsIgnoreCase(""))
			doc.addField(CATEGORYTREE, categoryTreeData,getDocBoost(CATEGORYTREE, booostMap));
		if (languagesuffix.equalsIgnoreCase(""))
			doc.addField("contents_en", contents,getDocBoost("contents_en", booostMap));
		else
			doc.addField("contents_" + languagesuffix, contents,getDocBoost("contents_" + languagesuffix, booostMap));
		addCustomFields(doc, customFieldsData, booostMap);
		// Returns the contents' byte length under the platform charset for the caller's buffer
		// accounting.
		return contents.getBytes().length;
	}

	/**
	 * Adds each custom field to the document. Trimmed date fields with blank values are skipped,
	 * "_b" fields are cast to Boolean, and every value gets its boost from the field boost map.
	 */
	private static void addCustomFields(SolrInputDocument doc,
			Map<String, String> customFieldsData, Map<String, Float> booostMap) {
		String k;
		String v;
		if (null != customFieldsData) {
			for (Map.Entry<String, String> customField : customFieldsData.entrySet()) {
				k = customField.getKey().trim();
				v = customField.getValue().trim();
				if (k.endsWith(DATEEXTENSION) && v.trim().equals("")) {
					continue;
				}
				if (k.endsWith("_b")) {
					doc.addField(k, Boolean.valueOf(Cast._boolean(v)),getDocBoost(k, booostMap));
				}
				else {
					doc.addField(k, v,getDocBoost(k, booostMap));
				}
			}
		}

	}

	/**
	 * XML, CFM and CFC files go through the HTML parser as well as .html and .htm.
	 */
	private static boolean isHTMLParserReq(String name) {
		return name.endsWith(".xml")|| name.endsWith(".html") || name.endsWith(".cfm") || name.endsWith(".htm")|| name.endsWith(".cfc");
	}

	/**
	 * Indexes maps of title, url, body, key, boost, category and language data as text documents
	 * and returns how many were sent. A document that fails to build is dropped silently. With
	 * autocommit, a batch is sent once the running byte size reaches the buffer size.
	 */
	public static int addDocument(SolrServer server, ArrayList<HashMap> files, boolean autocommit) {
		ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		int doccount = 0;
		Long size=0L;
		for (HashMap m : files) {
			String title = (String) m.get("title");
			String url = (String) m.get("url");
			String body = (String) m.get("body");
			String key = (String) m.get("key");
			String fieldboost =(String) m.get("fieldboost");
			String docboost = (String) m.get("docboost");
			String categoryData = (String) m.get(CATEGORY);
			String categoryTreeData = (String) m.get(CATEGORYTREE);
			String languagesuffix = (String) m.get("suffix");
			Map<String, String> customFieldsData = (Map) m.get("customFieldsData");
			if (languagesuffix == null)
				languagesuffix = "";
			SolrInputDocument doc;
			try {
				doc = new SolrInputDocument();
				size = size + getSolrDocument(doc, key, body, title, url, categoryData, categoryTreeData, languagesuffix,customFieldsData, fieldboost, docboost);
			}
			catch (Exception e) {
				doc = null;
			}
			// The check runs before the current document is added, so the batch sent here excludes
			// it. For example, with a 1 MB buffer and two 600 KB bodies, the second pushes size to
			// 1.2 MB, the first is sent alone, and the second starts the next batch with size
			// reset to 0.
			if (autocommit && (size >= getSolrBufferSizeInBytes())) {
				commitToServer(docs, server, autocommit);
				doccount += docs.size();
				docs.clear();
				size = 0L;
			}
			if (doc != null)
				docs.add(doc);			
		}
		// Sends whatever remains, carrying a commit action only when autocommit is true.
		if (docs.size() != 0) {
			commitToServer(docs, server, autocommit);
			doccount += docs.size();
		}
		return doccount;
	}
	
	/**
     * get the list of matched files based on extension
     * @param dir
     * @param extensions
     * @param recurse
     * @return
     */
    private static ArrayList getFiles(File dir, String extensions, boolean recurse){
    	// ExtensionMatcher fills the list with the directory's files for the given extensions,
    	// honouring the recurse flag.
    	ExtensionMatcher matcher = new ExtensionMatcher(extensions);
        ArrayList fileList = new ArrayList();
        matcher.getFiles(fileList, dir, recurse);
        return fileList;
    }

    /**
     * Only used under directory case. 
     * @param relativePath
     * @param filename
     * @param prefix
     * @return
     */
    private static String processPrefix(String relativePath, String filename, String prefix) {
		if((null != prefix) && (prefix.length()) > 0){
	    	if((prefix.endsWith("\\") || prefix.endsWith("/"))) { 
	    		filename = prefix + relativePath;
	    	}
	    	else  {
				// If prefix does not end with a separator then we need to put a slash in between otherwise the
				// resulting string might concatenate the filename to that directory
	    		filename = prefix + '/' + relativePath;
		}
			if(prefix.indexOf('\\') != -1){
			//prefix has the directory names separated by '\'
			filename = filename.replace('/', '\\');
		}
			else {
		    //prefix has the directory names separated by '/' or prefix is filename
		    		// replace all '\'s with '/'s
				filename = filename.replace('\\', '/');
			}
		}
		return filename;
    }    
    /**
     * adds the files of the directories listed in the query table as documents to the specified collection
     */
    public static int addDocument(SolrServer server, QueryTable queryTable, String key, String title, String urlpath,
    		String category, String categoryTree, String extensions, String prefix, boolean recurse, String languagesuffix, Map<String, String> customFields,String fieldboost, String docboost,boolean autocommit) {
    	QueryVector queryVector = new QueryVector(queryTable);
    	int rowCount = queryTable.getRowCount();
    	int keyIndex = IndexTag.findKey(queryTable, key);
		ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
    	ArrayList fileList = new ArrayList();
    	
    	int doccount = 0;
		Long size = 0L;
		String fileUrl;
		String treePath;
		if (languagesuffix == null)	languagesuffix = "";
 		// Query rows are numbered from 1, so the loop runs from 1 to rowCount inclusive.
 		for (int row = 1; row <= rowCount; row++) {
    	String keyData = queryVector.getData(row, keyIndex);
		String titleData = IndexTag.getIndexData(queryVector, title, row);
    	String urlData = IndexTag.getIndexData(queryVector, urlpath, row);
    	String categoryData = IndexTag.getIndexData(queryVector, category, row);
    	String categoryTreeData = IndexTag.getIndexData(queryVector, categoryTree, row);
		Map<String, String> customFieldsData = getCustomFieldsData(customFields, row, queryVector);
		File dir = new File(keyData);
		SolrInputDocument doc = null;
    	//key must be a directory, get all the files within the directory
		if (!Utils.isDirectory(dir)) {
			throw new IndexTag.KeyIsNotDirectoryException(keyData);
		}
    		fileList.clear();
    		
    		//examine the extensions to be  used for indexing
    		fileList = getFiles(dir,extensions, recurse);
    	
    	// add all the returned files
    	for (int listIndex = 0; listIndex < fileList.size(); listIndex++) {
    		String filename = ((File)fileList.get(listIndex)).getPath();
    		// Strips the directory path and one separator, so the file "/data/docs/sub/a.txt"
    		// under key "/data/docs" gives "sub/a.txt".
    		String relativePath = filename.substring(keyData.length() + 1);
    		// Both the file object and the stored key are built from the prefixed name.
    		filename = processPrefix(relativePath, filename, prefix);
			if (relativePath.indexOf('\\') != -1)
				relativePath = relativePath.replace('\\', '/');
			// The url joins the row's url value and the relative path with "/", using forward
			// slashes only.
			fileUrl = urlData + '/' + relativePath;
    		//If categorytreedata is for eg /c1/c2/ and the files are under /c1/c2/dir1/dir2/subdir/ then
    		//the categorytree value will become /c1/c2/dir1/dir2/subdir/
    		treePath="";
    		if (categoryTreeData != null && categoryTreeData.length() > 0) {
    			treePath = categoryTreeData;
    			int lastslash = relativePath.lastIndexOf('/');
    			// A file directly in the indexed directory has no slash in its relative path, so
    			// it keeps the row's category tree unchanged.
    			if (lastslash != -1) {
    				if(treePath.charAt(treePath.length() - 1) != '/')
    					treePath = treePath + '/';
    				treePath += relativePath.substring(0, lastslash);
    			}
    		}
			File fname = VFSFileFactory.getFileObject(filename);
			try {
				doc = new SolrInputDocument();
				size = size + getSolrDocument(doc, fname, fileUrl, titleData, filename, categoryData, treePath, languagesuffix,customFieldsData, fieldboost, docboost);
			}
			catch (Exception e) {
				// A file that fails to index is logged with its path and the error message and is
				// left out of the batch.
				CFLogs.SERVER_LOG.warn(RB.getString(new SolrUtils(), "Search.LucenePDFDocumentWarn", fname
    					.getPath(), e.getMessage()));
				doc = null;
			}
			if (autocommit && (size >= getSolrBufferSizeInBytes())) {
				commitToServer(docs, server, autocommit);
					doccount += docs.size();
				docs.clear();
				size = 0L;
				}
			if (doc != null)
				docs.add(doc);
		}
   	}
 		if (docs.size() != 0) {
 			commitToServer(docs, server, autocommit);
			doccount += docs.size();
		}
    	return doccount;
    }

	/**
	 * Maps each custom field name to that row's value from the column named in customFields.
	 * Non-empty values of "_dt" fields are normalised with formatDate, and unparseable values are
	 * kept unchanged.
	 */
	public static Map<String, String> getCustomFieldsData(Map<String, String> customFields, int row, QueryVector queryVector) {
		Map<String, String> customFieldsData = new HashMap<String, String>();
		String data;
		for (Map.Entry<String, String> customField : customFields.entrySet()) {
			data = IndexTag.getIndexData(queryVector, customField.getValue(), row);
			if (customField.getKey().endsWith(DATEEXTENSION) && !"".equals(data)) {
				data = formatDate(data);
			}
			customFieldsData.put(customField.getKey(), data);
		}
		return customFieldsData;
	}
    
    /**
     * Treats each row's key column as the path of a single file and returns the number of
     * documents sent. This overload checks the buffer size without the autocommit flag, so long
     * runs are split into several requests even when autocommit is false, and those requests then
     * carry no commit action.
     */
    public static int addDocument(SolrServer server, QueryTable queryTable, String key, String title, String urlpath,
    		String category, String categoryTree, String languagesuffix, Map<String, String> customFields,String fieldboost, String docboost, boolean autocommit) {
    	QueryVector queryVector = new QueryVector(queryTable);
    	int rowCount = queryTable.getRowCount();
    	int keyIndex = IndexTag.findKey(queryTable, key);
		ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		int doccount = 0;
		Long size = 0L;
		if (languagesuffix == null)	languagesuffix = "";
 		for (int row = 1; row <= rowCount; row++) {
    	String keyData = queryVector.getData(row, keyIndex);
		String titleData = IndexTag.getIndexData(queryVector, title, row);
    	String urlData = IndexTag.getIndexData(queryVector, urlpath, row);
    	String categoryData = IndexTag.getIndexData(queryVector, category, row);
    	String categoryTreeData = IndexTag.getIndexData(queryVector, categoryTree, row);
		Map<String, String> customFieldsData = getCustomFieldsData(customFields, row, queryVector);
		// The url value is adjusted with the key through IndexTag.formatUrlpath before it is
		// stored.
		urlData = IndexTag.formatUrlpath(urlData, keyData);
    	// key is path to file
    	File fname = VFSFileFactory.getFileObject(keyData);
		SolrInputDocument doc  = null;
    	try {
    		doc = new SolrInputDocument();
			size = size + getSolrDocument(doc, fname, urlData, titleData, keyData, categoryData, categoryTreeData, languagesuffix,customFieldsData, fieldboost, docboost);
    	}
    	catch (Exception e) {
			CFLogs.SERVER_LOG.warn(RB.getString(new SolrUtils(), "Search.LucenePDFDocumentWarn", fname
					.getPath(), e.getMessage()));
    		doc = null;
    	}
			if (size >= (getSolrBufferSizeInBytes())) {
				commitToServer(docs, server, autocommit);
				doccount += docs.size();
				docs.clear();
				size = 0L;
			}	
			if (doc != null)
			docs.add(doc);
    	}
 		if (docs.size() != 0) {
 			commitToServer(docs, server, autocommit);
			doccount += docs.size();
		}
    	return doccount;
    }    
    
    /**
     * Adds the document for the specified files
     */

	public static int addDocument(SolrServer server, String basepath,ArrayList<File> files,String url, String title, String categoryData, 
    		String categoryTreeData, String languagesuffix, Map<String, String> customFields,String fieldboost, String docboost, boolean commit) {
    	ArrayList<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		int batch = 0;
    	int doccount = 0;
		Long size = 0L;
		String fileUrl;
		if (languagesuffix == null)	languagesuffix = "";
		for (File fname : files) {
			SolrInputDocument doc = null;
		try {
				doc = new SolrInputDocument();
				String relativePath = fname.getAbsolutePath();
				boolean directory = (new File(basepath)).isDirectory();
				if (directory) {
				// Cutting basepath.length() characters may leave a leading separator, which the
				// url join below accounts for.
				relativePath = fname.getAbsolutePath().substring(basepath.length());
				if (relativePath.indexOf('\\') != -1)
					relativePath = relativePath.replace('\\', '/');
				if (relativePath.startsWith("/"))
					fileUrl = url + relativePath;
				else
					fileUrl = url + '/' + relativePath;
				}
				else
					fileUrl = url;
				// For example, tree "/c1" and relative path "/sub/a.txt" add no extra slash,
				// because the path starts with "/", and give "/c1/sub".
				String treePath = categoryTreeData;
				if (categoryTreeData.length() > 0 && directory) {
					int lastslash = relativePath.lastIndexOf('/');
					if (lastslash != -1) {
						if (treePath.charAt(treePath.length() - 1) != '/' && !relativePath.startsWith("/"))
							treePath = treePath + '/';
						treePath += relativePath.substring(0, lastslash);
					}
				}
				// Each file's path is its key, and customFields is passed as the field data
				// itself, not looked up per row.
				size = size + getSolrDocument(doc, fname, fileUrl, title, fname.getPath(), categoryData, treePath, languagesuffix,customFields, fieldboost, docboost);
			}
			catch (Exception e) {
				CFLogs.SERVER_LOG.warn(RB.getString(new SolrUtils(), "Search.LucenePDFDocumentWarn", fname
						.getPath(), e.getMessage()));
                doc = null;
		}
			if (commit && (size >= getSolrBufferSizeInBytes())) {
				commitToServer(docs, server, commit);
					doccount += docs.size();
				docs.clear();
				size = 0L;
			}
			if (doc != null)
				docs.add(doc);
		}
		if (docs.size() != 0) {
			commitToServer(docs, server, commit);
			doccount += docs.size();
		}
    	return doccount;
    }

	/**
	 * Sends all documents in one UpdateRequest; an empty list sends nothing. With autocommit, a
	 * commit action that waits for neither flush nor searcher travels with the add. SolrException
	 * messages naming a field-creation error or an unknown field map to the
	 * invalid-attribute-value and invalid-attribute exceptions; every other failure becomes
	 * IndexProblemException.
	 */
	public static void commitToServer(ArrayList<SolrInputDocument> docs, SolrServer server, boolean autocommit) {
		if(docs.size() > 0) {
		try {
		   UpdateRequest req = new UpdateRequest();
			//Commit only when autocommit is requested
			if(autocommit)
			req.setAction( UpdateRequest.ACTION.COMMIT, false, false);
			req.add(docs);
			req.process(server);			
		}
		catch (SolrServerException e) {
			throw new IndexTag.IndexProblemException(e);
		}
		catch (IOException e) {
			throw new IndexTag.IndexProblemException(e);
		}
		catch (SolrException e) {
			String message = e.getMessage();
			if (message.contains("Error_while_creating_field") || message.contains("Error while creating field")) {
				throw new IndexTag.IndexInvalidAttributevalueException(e);
			}
			else if(message.contains("ERRORunknown_field") ||message.contains("unknown field")) {
				throw new IndexTag.IndexInvalidAttributeException(e);
	}
			else {
				throw new IndexTag.IndexProblemException(e);
			}
		}
	}
	}


	/**
	 * Matches names without regard to case; if the core list cannot be fetched for any reason, the
	 * result is false.
	 */
	public static boolean isSolrCore(String url, String collection) {
		boolean result = false;
		ArrayList<String> cores = null;
		try {
			cores = SolrUtils.getCoreNames(url);
		}
		catch (Exception e) {
			result = false;
		}
		if(cores != null) {
			for(String name:cores) {
				if (name.equalsIgnoreCase(collection)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Renames the core 
	 * @param url
	 * @param corename
	 * @param newname
	 */
	public static void renameSolrAlias(String url, String corename, String newname) {
		newname = newname.toLowerCase();
		Utils.checkCollectionExists(newname);
		SolrServer server = getSolrServer(url);
			if (server != null) {
				try {
					CoreAdminRequest.Create.renameCore(corename, newname, server);
			}
				catch (Exception e) {
				throw new UnableToCreateAliasException(corename, newname, e);
				}
		}
		}

	/**
	 * Lower-cases the alias and checks it with Utils.checkCollectionExists before the alias
	 * request; any failure becomes UnableToCreateAliasException.
	 */
	public static void createSolrAlias(String url, String corename, String newname) {
		newname = newname.toLowerCase();
		Utils.checkCollectionExists(newname);
		SolrServer server = getSolrServer(url);
		if(server != null) {
			try {
				CoreAdminRequest.Create.aliasCore(corename,newname,server);
			}
			catch (Exception e) {
				throw new UnableToCreateAliasException(corename, newname, e);
			}
		}
	}
	

	/**
	 * Creates the core from the "template" directory under solrhome and converts backslashes in
	 * the instance path to forward slashes, so "C:\\col\\a" becomes "C:/col/a".
	 */
	public static void createSolrCore(String url, String solrhome, String collection, String path) {
		SolrServer server = getSolrServer(url);
		String templatedir = solrhome + "/template"; 
			if (server != null) {
				try {
				String collectionPath = path.replaceAll("\\\\", "/");
					CoreAdminRequest.Create.createCore(collection, collectionPath, server, null, null, templatedir);
				}
				catch (Exception e) {
					throw new Utils.UnableToCreateSolrCollectionException(collection, e);
				}
		}
	}
	
	public static SolrServer getSolrServer(String url) {
		return _getSolrServer(url, null);
	}
	
	public static SolrServer getSolrServer(String url, String corename) {
		return _getSolrServer(url, corename);
	}

	/**
	 * Gets an instance of the solr server.
	 * if corename is passed then we get a solrserver with the corename appended to the url. else url is used as passed.
	 * @param url
	 * @param corename
	 * @return
	 * @throws SolrSearchServiceUnavailableException
	 */
	public static SolrServer _getSolrServer(String url, String corename) {
		SolrServer server = null;
		try {
			HttpClient client = null;
			try {
				client = getHttpClient();
			} catch (Exception ignore) {
				
			}
			if(null != corename){
				url += "/" + corename;
			}
			if(null != client){
				server = new CommonsHttpSolrServer(url, client);
			}else{
				server = new CommonsHttpSolrServer(url);
			}
		}
		catch (MalformedURLException e) {
			throw new SolrSearchServiceUnavailableException(e);
		}
		((CommonsHttpSolrServer)server).setParser(new XMLResponseParser());
		return server;
	}

	/**
	 * it forms the http client object
	 * Returns null object if credentials not found other http client object
	 * @return
	 */
	private static HttpClient getHttpClient() {
		Map<String, String> credentials = null;;
		try {
			credentials = getSolrCredentials();
		} catch (Exception e) {
			return null;
		}
		String password = decryptPassword(credentials.get(PASSWORD));
		if(null != credentials && stringNullCheck(credentials.get(USERNAME)) && stringNullCheck(password)){
			HttpClient client = new HttpClient();
			AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, null, null);
			client.getState().setCredentials(authScope, new UsernamePasswordCredentials(credentials.get(USERNAME), password));
			client.getParams().setAuthenticationPreemptive(true);
			return client;
		}
		return null;
	}


	/**
	 * decrypt the enrypted password
	 * @param key
	 * @return
	 */
	private  static String decryptPassword(String key) {
		if(key != null && key.length() > 0){
			return PasswordUtils.decryptPassword(key,seed);
		}
		return key;
	}
	/**
	 * Get the solr server instance. Returns https instance if https is enabled, http if https is disabled.
	 * @return
	 */
	public static SolrServer getHttpsSolrServer(String corename) {
		SolrService service = ServiceFactory.getSolrService();
		boolean isHttpsRequired = Boolean.valueOf(service.getHttpsenabled());
		if (!isHttpsRequired) {
			return getSolrServer(getSolrURL(service), corename);
		}
		else {
			return getSolrServer(getHttpsSolrURL(service), corename);
		}
	}
	
	/**
	 * Gets the username and password from the solr service
	 * @return
	 * @throws Exception 
	 */
	private static Map<String, String> getSolrCredentials() throws Exception {
		SolrService service = ServiceFactory.getSolrService();
		return service.getCredentials();
	}
	
	/**
	 * Any HTTP response, whatever its status code, counts as running; only an IOException counts
	 * as down. The connection is released in the finally block.
	 */
	public static boolean isSolrRunning(String urlstr) {
		HttpURLConnection conn = null;
		boolean running;
		HttpClient client;
		GetMethod method = null;

		try {
			client = new HttpClient();
			method = new GetMethod(urlstr);
			client.executeMethod(method);
			running = true;
		}
		catch (IOException e) {
			running = false;
		}
		finally {
			if (conn != null)
				conn.disconnect();
			if (method != null)
				method.releaseConnection();
		}
		return running;
	}
	
	/**
	 * Returns the facet value with number of occurence, if available
	 * Use commas to separate the category names
	 * @param doc
	 * @param field
	 * @param facetmap
	 * @return
	 */
	public static String getFacetValue(SolrDocument doc,String field,HashMap<String,Long> facetmap){
		String catname;
		String category = "";
		Object categoryobj = doc.getFieldValue(field);
		long count;
		if (categoryobj != null) {
			if (!(categoryobj instanceof ArrayList)) {
				category = (String) categoryobj;
			}
			else {
				ArrayList<String> categorylist = (ArrayList)categoryobj;
				for (int i = 0; i < categorylist.size() - 1; i++) {
					catname = categorylist.get(i);
					if (facetmap.containsKey(catname)) {
						count = (facetmap.get(catname));
						category += catname + "(" + count+ ")" + ",";
					}
					else {
						category += catname + ",";
					}
				}
				catname = categorylist.get(categorylist.size() - 1);
				if (facetmap.containsKey(catname)) {
					count = (facetmap.get(catname));
					category += catname + "(" + count+ ")";
				}
				else {
					category += catname;
				}
			}
		}
		return category;
	}
	
	
	/**
	 * Runs the query and converts the response to a structure for viewing purpose
	 * @return
	 */
	private static  Map<String, Object> formatSearchResult(SolrServer server, SolrQuery query,String url, String collection, boolean highlight, int passages,boolean facet, List<String> sortFields, String searchColList) {
		ArrayList<Map> resultRows = new ArrayList<Map>();
		Map<String, Object> retval = new LinkedHashMap<String, Object>();
		Map<String, String> suggMap = null;
		Long numfound = 0L;
		long start = 0, end = 0;
		try {
			// The total is the summed numDocs of every comma-separated collection and is fetched
			// before the query, so it is left out of the timing.
			String totalrecords = Integer.toString(getSolrDocCount(url, collection));
			start = System.currentTimeMillis();
			QueryResponse rsp = server.query(query);
			end = System.currentTimeMillis();

		Map<String, Map<String, List<String>>> highlighting = null;
			if (highlight) {
				highlighting = rsp.getHighlighting();
			}
			SolrDocumentList docs = rsp.getResults();

			// Without a results section, the map comes back empty, with no RESULT entry.
			if (docs == null) {
				return retval;
			}
			numfound = docs.getNumFound();

			Iterator<SolrDocument> iter = (docs.listIterator());
			HashMap<String, Long> facetmap = new HashMap<String, Long>();

			if (facet) {
				facetmap = getFacetMap(rsp);
			}



			while (iter.hasNext()) {
				SolrDocument doc = iter.next();
				String uid = (String) doc.getFieldValue(UID);
				String context = "";

				if (highlight && highlighting != null && highlighting.get(uid).size() != 0) {
					Map<String, List<String>> map;
					map = highlighting.get(uid);
					if (map.containsKey(SUMMARY)) {
						context = listToString(map.get(SUMMARY), passages);
					}
					// When both summary and contents are highlighted, the contents snippets
					// replace the summary ones.
					if (map.containsKey("contents")) {
						context = listToString(map.get("contents"), passages);
					}
				}
				String mime = (String) doc.getFieldValue(MIME);
				if(null == mime) {
				// Documents without a mime field, such as those not built by this class's
				// indexers, report type "DIH".
				mime="DIH";
					
				}
				String category = "";
				String categorytree = "";

				if(facet){
				category = getFacetValue(doc, CATEGORY, facetmap);
				categorytree = getFacetValue(doc, CATEGORYTREE, facetmap);
				}else{
					category = "";
					categorytree = "";
					Object fieldObj = doc.getFieldValue(CATEGORY);
					if (fieldObj != null) {
						if (fieldObj instanceof List) {
							category = listToCommaString((List) fieldObj);
						}
						else if (fieldObj instanceof String) {
							category = (String) fieldObj;
						}
					}

					fieldObj = doc.getFieldValue(CATEGORYTREE);
					if (fieldObj != null) {
						if (fieldObj instanceof List) {
							categorytree = listToCommaString((List) fieldObj);
						}
						else if (fieldObj instanceof String) {
							categorytree = (String) fieldObj;
						}
					}
				}
				Map<String, String> tmpMap = new LinkedHashMap<String, String>();
				Collection<String> fieldnames = doc.getFieldNames();
				for (String fieldname : fieldnames) {
					if (isFieldRequired(fieldname.toLowerCase().trim())) {
						// Values are rendered with toString, so a multi-valued field appears in
						// the list's bracketed form.
						tmpMap.put(fieldname.toUpperCase(), doc.getFieldValue(fieldname).toString());
					}
				}
				tmpMap.put("CONTEXT", context);
				tmpMap.put("RECORDSSEARCHED", totalrecords);
				tmpMap.put("TYPE", mime);
				tmpMap.put("CATEGORYTREE",categorytree);
				tmpMap.put("CATEGORY", category);
				tmpMap =filterSearchResult(tmpMap, searchColList);
				resultRows.add(tmpMap);

			}
			suggMap = getSuggestionMap(rsp);
		}
		catch (SolrServerException e) {
			// Sort errors on undefined fields become InvalidSortFieldException, with the field
			// name cut from the first line of the root cause. Other root-cause messages are
			// reported with their first line, and an EOFException with no message maps to the
			// out-of-memory text.
			String rootCause = e.getRootCause().getMessage();
			if(null != rootCause && rootCause.contains("can_not_sort_on_undefined_field")){
				String invalidField = rootCause.substring(32, rootCause.indexOf('\n')).trim();
				throw new InvalidSortFieldException(invalidField);
			}
			if (rootCause != null) {
				throw new SearchTag.SearchProblemException(e.getMessage()+" : "+rootCause.split("\n")[0]);
			}
			else if(e.getRootCause().toString().contains("EOFException")){
				throw new SearchTag.SearchProblemException(RB.getString(Utils.class,"SolrUtils.OutOfMemory"));
			}
			throw new SearchTag.SearchProblemException(e.getMessage()+" : "+e.getRootCause().toString());
			
			}
			
			catch (IOException e) {
				throw new SearchTag.SearchProblemException(e.toString());
		}

		retval.put("EXECUTION_TIME", (end - start));
		retval.put("RESULT", resultRows);
		retval.put("SUGGESTMAP", suggMap);
		retval.put("NUMFOUND", numfound);

		return retval;
	}

	/**
	 * filters the map by removing the columns which are not specified
	 * eg searchColList = "TYPE, TITLE,"
	 * @param tmpMap
	 * @param searchColList
	 * @return
	 */
	private static Map<String, String> filterSearchResult(Map<String, String> tmpMap, String searchColList) {
		// Returns a new HashMap, so the column order of the incoming LinkedHashMap is not kept.
		tmpMap = removeNullValues(tmpMap);
		Set<String> resultFields = new HashSet<String>(tmpMap.keySet());
		searchColList = replace(searchColList, MIME, "type", ",");
		Set<String> searchColSet = stringToSet(searchColList, ",");
		if(searchColSet.contains("*")) {
			return tmpMap;
	}
		for (String field : resultFields) {
			if (!searchColSet.contains(field.toLowerCase())) {
				tmpMap.remove(field.toUpperCase());
		}
	}
		return tmpMap;

	}

	/**
	 * Copies the map into a new one with null values replaced by empty strings.
	 */
	private static Map<String, String> removeNullValues(Map<String, String> tmpMap) {
		String value;
		String key;
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : tmpMap.entrySet()) {
			key = entry.getKey();
			value = entry.getValue();
			if (null == value) value = "";
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Lower-cases each piece without trimming, so callers remove spaces around delimiters first.
	 */
	private static Set<String> stringToSet(String searchColList, String delim) {
		Set<String> result = new HashSet<String>();
		String[] splits = searchColList.split(delim);
		for (String split : splits) {
			result.add(split.toLowerCase());
		}
		return result;
	}
	
	/**
	 * Parses the date string and formats it in GMT as yyyy-M-ddTHH:mm:ssZ for SOLR.
	 * If the value cannot be parsed then the original string is returned
	 * so that error is reported back to user.
	 * @param value
	 * @return
	 */
	public static String formatDate(String value) {
		try {
			Date date = OleDateTime.parseCrazyDate(value);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String formatDate = sdf.format(date);
			StringBuilder sb = new StringBuilder(formatDate.substring(0, formatDate.indexOf(" ")))
						.append("T")
						.append(formatDate.substring(formatDate.indexOf(" ")+1, formatDate.length()))
						.append("Z");
			
			return sb.toString();
		}
		catch (Exception e) {
			return value;
		}
	}
	
	/**
	 * Creates a map with the suggestion and the collation results
	 * @param rsp
	 * @return
	 */
	private static Map<String, String> getSuggestionMap(QueryResponse rsp) {
		SpellCheckResponse spellres = rsp.getSpellCheckResponse();
		HashMap<String, String> suggMap = null;
		if (spellres != null) {
			List<SpellCheckResponse.Suggestion> suggestions = spellres.getSuggestions();
			String collatedResult = spellres.getCollatedResult()!= null ? spellres.getCollatedResult():"";
			String suggestionlist = "";
			for (SpellCheckResponse.Suggestion suggest : suggestions) {
				List<String> slist = suggest.getAlternatives();
				for (String alternative : slist) {
					suggestionlist += alternative + " ";
				}
			}
			suggMap = new HashMap<String, String>();
			suggMap.put("SUGGESTIONS", suggestionlist.trim());
			suggMap.put("COLLATIONS", collatedResult);
		}
		return suggMap;
	}

	/**
	 * Appends each element with a trailing comma and removes the final comma, so [a, b] gives
	 * "a,b".
	 */
	private static String listToCommaString(List val) {
		StringBuilder temp = new StringBuilder("");		
		for (Object o : val) {
			temp.append(o).append(",");
		}
		temp.deleteCharAt(temp.length() - 1);

		return temp.toString();
	}

	/**
	 * Joins the first count snippets, each followed by a space; a count of 0 gives an empty
	 * string.
	 */
	private static String listToString(List<String> list, int count) {
		String str = "";

		Iterator<String> iter = list.iterator();
		for (int i = 0; iter.hasNext() && i < count; i++) {
			str += iter.next() + " ";
		}
		return str;
	}

	/**
	 * Maps each facet value of the response to its count
	 * @param rsp
	 * @return
	 */
	private static HashMap<String, Long> getFacetMap(QueryResponse rsp) {
		HashMap<String, Long> facetmap = new HashMap<String, Long>();
		List<FacetField> ffs = rsp.getFacetFields();
		for (FacetField ff : ffs) {
			List<FacetField.Count> listcount = ff.getValues();
			if (listcount != null) {
				for (FacetField.Count count : listcount) {
					facetmap.put(count.getName(), Long.valueOf(count.getCount()));
				}
			}
		}
		return facetmap;
	}


	private static boolean isFieldRequired(String fieldname) {
		return !fieldsNotReqSet.contains(fieldname);
	}



	/**
	 * Searches the collection for the string and returns a map with the
	 * results. The parameters for lucene operators can be passed to the
	 * criteria string
	 */	
	public static Map<String, Object> getSearchResult(String url, String collection, String criteria, String prevCriteria,
			    String category, String categoryTree, String querytype, String language, int startrow, int maxrows,  boolean suggest, String orderby, String searchtime, String searchColList) {

		return getSearchResult(url, collection, criteria, prevCriteria, startrow, maxrows, "", "",
				category, categoryTree, querytype, language, 0, 0, suggest, orderby, searchtime, searchColList);
	}

	/**
	 * Gets the hash map of the category tree with number of occurrences
	 */
	public static HashMap<String, Long> getCategoryTrees(String url, String collection) {
		HashMap<String, Long> facetmap = new HashMap<String, Long>();
		try {
			SolrServer server = getSolrServer(url,collection);
			SolrQuery query = new SolrQuery();
			query.addField(CATEGORYTREE);
			query.addFacetField(new String[] { "categorytreedata" });
			query.setFacet(true);
			query.setQuery("*:*");
			QueryResponse rsp = server.query(query);
			List<FacetField> ffs = rsp.getFacetFields();
			String catname;

			// creating a temp map to store the root category value and its
			// count. This will be used
			// when we have to append the count to other tree paths
			HashMap<String, Long> tmpmap = new HashMap<String, Long>();
			long count;
			String[] cats;
			if (ffs != null) {
				for (FacetField ff : ffs) {
					List<FacetField.Count> listcount = ff.getValues();

					if (listcount != null) {
						for (FacetField.Count count1 : listcount) {
							tmpmap.put(count1.getName(), Long.valueOf(count1.getCount()));
						}
					}
				}

				SolrDocumentList docs = rsp.getResults();

				if (docs != null) {
					Iterator<SolrDocument> iter = docs.listIterator();
					while (iter.hasNext()) {
						SolrDocument doc = iter.next();
						catname = (String) doc.getFieldValue(CATEGORYTREE);
						if (catname != null) {
							// split drops trailing empty strings, so "/c1/c2/" also looks up "c2".
							cats = catname.split("/");
							// Get the last category value and search the map
							// for the count
							// A tree's count is the facet count of its last path segment: "/c1/c2"
							// takes the count of "c2".
							count = tmpmap.get(cats[cats.length - 1]);
							facetmap.put(catname, count);
						}
					}
				}
			}
			return facetmap;
		}
		catch (SolrServerException e) {
			throw new SearchTag.SearchProblemException(e.getMessage()+" : "+e.getRootCause().getMessage().split("\n")[0]);
		}
	}

	/**
	 * Gets the categories available in the Index.
	 */
	public static HashMap<String, Long> getCategories(String url, String collection) {
		HashMap<String, Long> facetmap = new HashMap<String, Long>();

		try {
			SolrServer server = getSolrServer(url,collection);
			SolrQuery query = new SolrQuery();
			query.addField(CATEGORY);
			query.addFacetField(new String[] { CATEGORY });
			query.setFacet(true);
			query.setQuery("*:*");
			QueryResponse rsp = server.query(query);

			List<FacetField> ffs = rsp.getFacetFields();
			if (ffs != null) {
				for (FacetField ff : ffs) {
					List<FacetField.Count> listcount = ff.getValues();

					if (listcount != null) {
						for (FacetField.Count count : listcount) {
							facetmap.put(count.getName(), Long.valueOf(count.getCount()));
						}
					}
				}
			}
			return facetmap;

		}
		catch (SolrServerException e) {
			throw new SearchTag.SearchProblemException(e.getMessage()+" : "+e.getRootCause().getMessage().split("\n")[0]);
		}
	}
	
	/**
	 * Searches the collection for the string and returns a map with the
	 * results. The parameters for lucene operators can be passed to the
	 * criteria string. The Highlight parameter is used as a marker to start and
	 * denote end of a highlighted string
	 */
	
	public static Map<String, Object> getSearchResult(String url, String collections, String criteria, String prevCriteria, int startrow,
			int maxrows, String highlightbegin, String highlightend, String category,
			String categoryTree, String querytype, String language, int passages, int contextbytes, boolean suggest, String orderby, String searchtime, String searchColList) {
		boolean highlight = false;
		String origQuery = criteria;
		String languagesuffix, field = "contents";
		// For a language other than English, the search field becomes "contents_" plus the suffix
		// IndexTag resolves for the collections.
		if (language != null && !language.equalsIgnoreCase("english")) {
			SolrServiceImpl solrservice = (SolrServiceImpl) ServiceFactory.getSolrService();
			Vector<Map> languages = solrservice.getLanguages();
			languagesuffix = IndexTag.getSolrLanguageSuffix(languages, language,collections);
			field = "contents_" + languagesuffix;
		}
		String[] splits = collections.split(",");

		SolrServer server = getSolrServer(url,splits[0]);
		StringBuilder colUrls = new StringBuilder();
		String hostPath = url.substring(url.indexOf("://") + 3, url.length());
		for (String collection : splits) {
			colUrls.append(hostPath).append("/").append(collection).append(",");
		}
		colUrls.deleteCharAt(colUrls.length() - 1);
		Map<String, Object> retMap = new HashMap<String, Object>();
		if (server != null) {
			SolrQuery query = new SolrQuery();
			//Adding this to support multiple cores.
			if(splits.length != 1){
				query.setParam("shards", new String[] { colUrls.toString() });
			}
			// Highlighting is enabled only when passages is positive; contextbytes sets the
			// fragment size and the markers wrap each highlighted term.
			if (passages > 0) {
				highlight = true;
			query.setHighlight(true);
			query.setHighlightFragsize(contextbytes);
			query.setHighlightSnippets(passages);
			query.setHighlightSimplePre(highlightbegin);
			query.setHighlightSimplePost(highlightend);
		}
			// Blank criteria match everything. Non-blank criteria are prefixed with the language
			// field only when it is not plain "contents".
			if (criteria.trim().equalsIgnoreCase(""))
			criteria = "*:*";
			else{
				if(!field.equalsIgnoreCase("contents")){
					criteria = field + ":" + criteria;
				}
			}
			criteria = checkBooleanCriteria(criteria).trim();


			query.setQuery(criteria);
			// prevCriteria narrows the search as a filter query; an empty string adds no filter.
			if (!prevCriteria.equalsIgnoreCase("")) {
				query.addFilterQuery(new String[] { prevCriteria });
			}
			/*
			 * Appending score field in the retrieval.
			 */
			if(stringNullCheck(searchColList)){
				// Spaces around commas are removed and "type" becomes the mime field name, so
				// "title, type" is requested as "title,mime,score".
				searchColList = removeAllSpaces(searchColList.trim(),",");
				searchColList = replace(searchColList, "type", MIME, ",");
				searchColList += "," + SCORE;
			}else{
				searchColList = "*,"+SCORE;
			}
			query.setFields(new String[] { searchColList });
			query.setIncludeScore(true);
			// This row count is replaced by maxrows before the query runs.
			query.setRows(1);
		List<String> sortFields = doSolrSorting(query, orderby);

			doTimedSearch(query, searchtime);

			boolean facet = false;
			String filterquery = "";
			boolean  categorySearch = false;

			if (category != null && !category.equalsIgnoreCase("")) {
			facet = true;
				categorySearch = true;
				filterquery = doCategorySearch(query, category, filterquery);
			}

			if (categoryTree != null && !categoryTree.equalsIgnoreCase("")) {
			facet = true;
				filterquery = doCategoryTreeSearch(query, categoryTree, categorySearch, filterquery);
			}

			// Category and category-tree filters form a single filter query, for example
			// "category:( a b) AND  categorytree:/c1*".
			if (facet) {
				query.addFilterQuery(new String[] { filterquery });
			}

			if (querytype != null && !querytype.equalsIgnoreCase("")) {
				query.setQueryType(querytype);
			}
			else {
				query.setQueryType("standard");
			}

			if (suggest) {
				query.setParam("spellcheck", true);
				query.setParam("spellcheck.build", false);
				query.setParam("spellcheck.q", new String[] { criteria });
				query.setParam("spellcheck.collate", true);
			}

			// Solr counts rows from 0, so startrow 1 becomes start 0.
			query.setStart(startrow-1);
			query.setRows(maxrows);
			retMap = SolrUtils.formatSearchResult(server, query, url,collections, highlight, passages, facet, sortFields, searchColList);
			Map<String, String> sugMap = (Map<String, String>) retMap.get("SUGGESTMAP");
			
			Map<String, Object> tmp = retMap;
			/*
			 * if criterias does not return any results then just search the exact phrase from index.
			 */
			if (((ArrayList) retMap.get("RESULT")).size() == 0 && !criteria.equalsIgnoreCase("*:*")) {
				// The fallback uses the unprefixed original criteria against the exact-contents
				// field.
				criteria = "contentsExact" + ":" + origQuery;
				query.setQuery(criteria);
				try{
					query.setParam("spellcheck",false);
					retMap = SolrUtils.formatSearchResult(server, query, url,collections, highlight, passages, facet, sortFields, searchColList);
					//Remove spell check result and add spell checking from the first search.
					retMap.remove("SUGGESTMAP");
					retMap.put("SUGGESTMAP", sugMap);
				}catch(Exception e){
					// If the fallback search throws, the result of the first search is returned.
					retMap = tmp;
				}
			}
		}
		return retMap;
	}

	

	/**
	 * replaces the oristr in mainstr with newstr
	 */
	private static String replace(String mainStr, String origstr, String newstr, String delim) {
		int index = mainStr.indexOf(origstr);
		if (index < 0)
			return mainStr;
		String[] list = mainStr.split(delim);
		String output = "";
		for (String str : list) {
			if (str.trim().equals(origstr)) {
				output = output + newstr;
			}
			else {
				output = output + str;
			}
			output += ",";
		}
		output = output.substring(0, output.length() - 1);
		return output;
	}
    
    /**
     * Trims each token and rejoins with delim, so " a , b " gives "a,b"; spaces inside a token
     * stay. delim is used as a regular expression and only one trailing character is removed, so
     * it must be a single plain character.
     */
    public static String removeAllSpaces(String value, String delim) {
        StringBuilder sb = new StringBuilder();
		String[] splits = value.trim().split(delim);
		for(String split:splits){
			sb.append(split.trim()).append(delim);
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
    
	/**
	 * criteria is checked for _b fields. If boolean check for true or false via Cast
	 * but for range value does not include true or false we give it as it is to solr (eg false to true).
	 * @param criterias
	 * @return
	 */
	private static String checkBooleanCriteria(String criterias) {
		String[] split = criterias.split(",");
		StringBuilder finalCriterias = new StringBuilder();
		for (String criteria : split) {
			criteria = criteria.trim();
			if (criteria.contains("_b:")) {
				int startIndex = criteria.indexOf("_b:") + 3;
				int stringEnd = criteria.length();
				if (criteria.contains(" TO ")) {
					String value = criteria.substring(startIndex + 1, stringEnd - 1);
					String[] innersplit = value.split(" TO ");
					boolean critstart = Cast._boolean(innersplit[0].trim());
					boolean critend = Cast._boolean(innersplit[1].trim());
					finalCriterias.append(criteria.substring(0, startIndex)).append("[").append(critstart).append(" TO ").append(critend).append("]").append(',');
				}
				else {
					String value = criteria.substring(startIndex, stringEnd);
					boolean bValue = Cast._boolean(value.trim());
					finalCriterias.append(criteria.substring(0, startIndex)).append(bValue).append(',');
				}
			}
			else {
				finalCriterias.append(criteria).append(',');
			}
		}
		finalCriterias.deleteCharAt(finalCriterias.length() - 1);
		return finalCriterias.toString();
	}

	/**
	 * Removes one trailing slash and appends "*", so "/c1/c2/" filters on "categorytree:/c1/c2*".
	 * It joins with " AND " when a category filter came first and also adds the pattern as a facet
	 * query.
	 */
	private static String doCategoryTreeSearch(SolrQuery query, String categoryTree, boolean categorySearch, String filterquery) {
		query.setFacet(true);
		query.addField("categorytree");
		query.addFacetField(new String[] { "categorytree" });

		String fq;
		int i;
		if (categoryTree.endsWith("/")) {
			i = categoryTree.lastIndexOf("/");
			StringBuilder tmp = new StringBuilder(categoryTree);
			tmp.deleteCharAt(i);
			categoryTree = tmp.toString();

		}
		fq = categoryTree + "*";
		fq = fq.trim();
		if (categorySearch) {
			filterquery += " AND ";
		}
		filterquery += " categorytree:" + fq;
		query.addFacetQuery(fq);
		return filterquery;
	}

	/**
	 * Starts a new filter from scratch, ignoring the one passed in. Categories are listed
	 * space-separated in parentheses, so "a,b" gives "category:( a b)", and each category is also
	 * added as a facet query.
	 */
	private static String doCategorySearch(SolrQuery query, String category, String filterquery) {
		query.setFacet(true);
		query.addField("category");
		query.addFacetField(new String[] { "category" });
		String[] queries = category.split(",");
		filterquery = "category:(";
			for (String q : queries) {
				query.addFacetQuery(q);
				filterquery += " " + q;
			}
		filterquery +=")";
		return filterquery;
	}


	/**
	 * Commits the data to disk
	 */
	public static void forceCommit(SolrServer server) {

		try {
			UpdateRequest req = new UpdateRequest();
			req.setAction( UpdateRequest.ACTION.COMMIT, false, false );
			req.process(server);
		}
		catch (SolrServerException e) {
			throw new IndexTag.IndexProblemException(e);
		}
		catch (IOException e) {
			throw new IndexTag.IndexProblemException(e);
		}
		catch (SolrException e) {
			if(e.getMessage().contains("Error_while_creating_field")){
				throw new IndexTag.IndexInvalidAttributevalueException(e);
			}else if(e.getMessage().contains("ERRORunknown_field")){
				throw new IndexTag.IndexInvalidAttributeException(e);
		}
			else {
				throw new IndexTag.IndexProblemException(e);
			}
		}
		
	}

	/**
	 * A non-blank searchtime must parse as an integer, or NumberFormatException is thrown; a blank
	 * value leaves the search without a time limit.
	 */
	private static void doTimedSearch(SolrQuery query, String searchtime) {
		if(stringNullCheck(searchtime)){
			query.setTimeAllowed(Integer.valueOf(searchtime));
	}
	}

	/**
	 * Fill the sortFields for the possible case of invalid sort field 
	 * @param query
	 * @param orderby
	 */
	private static List<String> doSolrSorting(SolrQuery query, String orderby) {
		List<String> sortFields = new ArrayList<String>();
		if (stringNullCheck(orderby)) {
			orderby = orderby.trim();
			String[] fieldOrders = orderby.split(",");
			String sortField;
			String sortOrder;
			for (String fieldOrder : fieldOrders) {
				fieldOrder = fieldOrder.trim();
				if (fieldOrder.indexOf(' ') > 0) {
					sortField = fieldOrder.substring(0, fieldOrder.indexOf(' '));
					sortFields.add(sortField);
					sortOrder = fieldOrder.substring(fieldOrder.indexOf(' ') + 1, fieldOrder.length());
					if(ASC.equals(sortOrder)){
						query.addSortField(sortField, SolrQuery.ORDER.asc);
					}else{
						query.addSortField(sortField, SolrQuery.ORDER.desc);
					}
				} else {
					sortFields.add(fieldOrder);
					query.addSortField(fieldOrder, SolrQuery.ORDER.asc);
				}
			}

		}
		return sortFields;
	}
	
	/**
	 * check null, empty string.
	 * @param value
	 * @return
	 */
	public static boolean stringNullCheck(String value) {
		// True only for a non-null string with at least one non-whitespace character.
		return null != value && 0 != value.trim().length();
	}

	/**
     * Encryption key for user and password
     */
    private static String seed;
    /**
     * sets the seed for decrytion of the solr password
     * @param s
     */
    public static void setSeed(String s){
    	seed = s;
    }

	/**
	 * Sends the status command to the core's /dataimport handler and returns the response's
	 * "status" entry; any failure becomes DIHIndexingException.
	 */
	static public String getDihStatus(String collectionname) {
		SolrServer solr = getHttpsSolrServer(collectionname);
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("qt", new String[] { "/dataimport" });
		String action = "status";
		params.set("command", new String[] { action.toLowerCase() });
		params.set("wt", new String[] { "json" });
		QueryResponse response;
		String status = "";
		try {
			response = solr.query(params);
			status = (String) response.getResponse().get("status");
		}
		catch (Exception e) {
			throw new IndexTag.DIHIndexingException(e);
		}
		return status;
	}
	
	   static public void deleteByQuery(SolrServer server, String query) throws SolrServerException, IOException {
		   server.deleteByQuery(query);
	   }

	  public static void reloadCore(String solrurl, String collection) {
          try {
                  SolrServer server = getSolrServer(solrurl);
                  CoreAdminRequest.Create.reloadCore(collection, server);
          }
          catch (IOException e) {
                  throw new UnableToReloadCoreException(collection, e);
          }
          catch (SolrServerException e) {
                  throw new UnableToReloadCoreException(collection, e);
                }
          }

	/**
	 * Collects the index paths of cores whose names exactly match an entry in collectionnames,
	 * case-sensitively. It then sends a commit-only update to the target collection, and IO or
	 * server failures become UnableToMergeCollectionsException.
	 */
	public static void mergeCollections(String collection, String collectionnames){
		try {
			SolrService service = ServiceFactory.getSolrService();
			String url = SolrUtils.getSolrURL(service);
			ArrayList<HashMap<String, String>> cores = SolrUtils.list(url);
			List<String> indexDirs = new ArrayList<String>();
			List<String> colSet = Arrays.asList(collectionnames.split(","));
			for (HashMap<String, String> map : cores) {
				String path = map.get("path");
				String name = map.get("name");
				if (colSet.contains(name)) {
					indexDirs.add(path);
				}
			}
			UpdateRequest req = new UpdateRequest();
				req.setAction(UpdateRequest.ACTION.COMMIT, false, false);
			req.process(SolrUtils.getSolrServer(url, collection));
		}
		catch (IOException e) {
			throw new UnableToMergeCollectionsException(collectionnames, e);
		}
		catch (SolrServerException e) {
			throw new UnableToMergeCollectionsException(collectionnames, e);
			}
		}
	
	public static boolean isSolrLocal(String solrurl){
		return true;
	}	
	
	
	public static class UnableToConnectToSolrException extends SearchEngineException {
	}

	/**
	 * formatSearchResult fills fieldname from the first line of the sort error's root cause.
	 */
	public static class InvalidSortFieldException extends SearchEngineException {
		public String fieldname;
		public InvalidSortFieldException(String fieldname) {
			this.fieldname = fieldname;
		}
	}
	

	public static class UnableToUnloadCoreException extends SearchEngineException {
		public String corename;
		public String error;

		public UnableToUnloadCoreException(String core, Throwable ex) {
			this.corename = core;
			this.error = ex.toString();
			}
		}
	
	/**
	 * Keeps the core name and the cause's toString text in public fields.
	 */
	public static class UnableToDeleteCoreException extends SearchEngineException {
		public String corename;
		public String error;

		public UnableToDeleteCoreException(String corename, Throwable ex) {
			this.corename = corename;
			this.error = ex.toString();
	}
	}

	public static class UnableToReloadCoreException extends SearchEngineException {
		public String corename;
		public String error;

		public UnableToReloadCoreException(String corename, Throwable ex) {
			this.corename = corename;
			this.error = ex.toString();
	}
	}
	
	public static class UnableToMergeCollectionsException extends SearchEngineException {
		public String corename;
		public String error;

		public UnableToMergeCollectionsException(String corename, Throwable ex) {
			this.corename = corename;
			this.error = ex.toString();
		}
	}
	
	public static class UnableToRenameCoreException extends SearchEngineException {
		public String corename;
		public String newname;
		public String error;

		public UnableToRenameCoreException(String corename, String newname, Throwable ex) {
			this.corename = corename;
			this.newname = newname;
			this.error = ex.toString();
		}
	}
	
	/**
	 * Used by both alias creation and rename failures; it records the source name, the lower-cased
	 * new name and the cause text.
	 */
	public static class UnableToCreateAliasException extends SearchEngineException {
		public String corename;
		public String newname;
		public String error;

		public UnableToCreateAliasException(String corename, String newname, Throwable ex) {
			this.corename = corename;
			this.newname = newname;
			this.error = ex.toString();
		}
	}
	
}
