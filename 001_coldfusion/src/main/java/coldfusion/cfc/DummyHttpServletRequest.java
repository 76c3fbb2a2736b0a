/*
 * Implements HttpServletRequest with just a path, an attribute table, an optional remote address
 * and a document body for getReader. Attributes behave like a real request's: they are set, read,
 * listed and removed through a Hashtable. Nearly every other accessor returns a fixed answer of
 * null, -1, false or "none", and three connection queries throw UnsupportedOperationException. The
 * constructor's path serves as translated path, servlet path and context path alike, while path
 * info is empty and the request URL is an empty buffer.
 */
package coldfusion.cfc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DummyHttpServletRequest implements HttpServletRequest
{

	/**
	 * The default "/" is replaced by the constructor argument, which may be null; that value is
	 * what getPathTranslated, getServletPath and getContextPath return.
	 */
	private String path = "/";
    private String document = null;
    /**
     * Backs the request attributes; Hashtable accepts neither null keys nor null values, which is
     * why setAttribute turns a null value into a removal.
     */
    private Hashtable attr = new Hashtable();
    private String addr = null;

	public DummyHttpServletRequest(String path)
	{
		this.path = path;
	}

    public String getPathTranslated()
    {
        return path;
    }

    public void setCharacterEncoding(String encoding) {
    	//NOP. Do nothing as of now.
    }

	/**
	 * @see javax.servlet.http.HttpServletRequest#getPathInfo()
	 */
	public String getPathInfo()
	{
		return "";
	}

	/**
	 * @see javax.servlet.http.HttpServletRequest#getRequestURL()
	 */	
	public StringBuffer getRequestURL()
	{
		return new StringBuffer();
	}

    /**
     * A new empty map on each call, so entries a caller adds to it are not kept.
     */
    public Map getParameterMap() {
        return new HashMap();
    }

    public String getParameter(String name) {
        return null;
    }

    public BufferedReader getReader() throws IOException {
        // Each call wraps the held document in a new reader, so reading starts from the beginning
        // every time; with no document the caller gets null rather than an empty reader.
        return (document==null) ? null : new BufferedReader(new StringReader(document));
    }

    /**
     *Sets an attribute in the request
     */
    public void setAttribute(String name, Object value) {
        // A null value removes the entry instead of storing it, since Hashtable.put rejects null;
        // a null name throws NullPointerException in either branch.
        if (value == null)
            attr.remove(name);
        else
            attr.put(name, value);
    }
    /**
     *Gets an attribute in the request
     */
    public Object getAttribute(String name) {
        return attr.get(name);
    }
    /**
     *List the attribute names in the request
     */
    public Enumeration getAttributeNames() {
        return attr.keys();
    }
    /**
     *Removes an attribute from the request
     */
    public void removeAttribute(String name) {
        attr.remove(name);
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    /**
     * Parameter lookups report nothing: names and values come back null rather than empty, so
     * callers must check for null.
     */
    public Enumeration getParameterNames() { return null; }
	 public String[] getParameterValues(String key) { return null; }
	 public int getContentLength()	 { return -1; }
	 public String getContentType()	 { return null; }
	 public String getProtocol()	 { return "none"; }
	 public String getScheme()	 { return "none"; }
	 public String getServerName()	 { return "none"; }
	 public int getServerPort()	 { return -1; }
	 /**
	  * Returns whatever setAddr last stored, and null until it is called.
	  */
	 public String getRemoteAddr()	 { return addr; }
	 public String getRemoteHost()	 { return null; }
	 public ServletInputStream getInputStream() throws IOException
	 { return null; }
	 public String getCharacterEncoding() {	 return null; }
	 public Cookie[] getCookies()	 { return null; }
	 public String getMethod()	 { return null; }
	 public String getRequestURI()	 { return null; }
	 public String getServletPath()	 { return path; }
	 public String getQueryString()	 { return null; }
	 public String getRemoteUser()	 { return null; }
	 public String getAuthType() { return null; }
	 public String getHeader(String val)	 { return null; }
	 public int getIntHeader(String val)	 { return -1; }
	 public long getDateHeader(String val) { return -1; }
	 public Enumeration getHeaderNames() { return null; }
	 public HttpSession getSession(boolean create) { return null; }
	 public String getRequestedSessionId() { return null; }
	 public boolean isRequestedSessionIdValid()	 { return false;}
	 public boolean isRequestedSessionIdFromCookie() { return false; }
	 public boolean isRequestedSessionIdFromURL()	 { return false; }
	 public Locale getLocale() { return null; }
	 public Enumeration getLocales()	 { return null; }
	 public HttpSession getSession() { return null; }
	 public boolean isSecure()	 { return false; }
	 public RequestDispatcher getRequestDispatcher(String key)	 { return null; }
	 public Enumeration getHeaders(String key)	 { return null; }
	 
	 public String getContextPath()	 { return path; }
	 public boolean isUserInRole (String role) { return false; }
	 public Principal getUserPrincipal() { return null; }
	 public String getRealPath(String x) { return null; }
	 public boolean isRequestedSessionIdFromUrl() { return false; }
	 /**
	  * The local address and name, like the remote port below, throw UnsupportedOperationException
	  * while getLocalPort answers -1; code handed this request must avoid those three calls.
	  */
	 public String getLocalAddr(){ 
	     throw new UnsupportedOperationException(); 
     }
	 public String getLocalName(){ 
	     throw new UnsupportedOperationException(); 
     }
	 public int getLocalPort(){
	     return -1;
     }
	 
	 public int getRemotePort(){ 
	     throw new UnsupportedOperationException(); 
     }
}
