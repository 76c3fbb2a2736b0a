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

/**
 * Request object with no client behind it. Only the path, attributes and remote address hold
 * state. Most other getters return null, -1, false or "none", so callers must handle null from
 * getSession, getHeader, getCookies and similar methods.
 */
public class DummyHttpServletRequest implements HttpServletRequest
{

	private String path = "/";
    private String document = null;
    /**
     * Hashtable rejects null keys and values, so setAttribute with a null value throws
     * NullPointerException rather than removing the attribute.
     */
    private Hashtable attr = new Hashtable();
    private String addr = null;

	/**
	 * The same path is returned by getPathTranslated, getServletPath and getContextPath.
	 */
	public DummyHttpServletRequest(String path)
	{
		this.path = path;
	}

    public String getPathTranslated()
    {
        return path;
    }

    /**
     * The encoding is discarded; getCharacterEncoding keeps returning null.
     */
    public void setCharacterEncoding(String encoding) {
    	//NOP. Do nothing as of now.
    }

	/**
	 * @see javax.servlet.http.HttpServletRequest#getPathInfo()
	 */
	public String getPathInfo()
	{
		// Returns an empty string, not null, unlike most getters here.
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
     * A new empty map is returned on every call, so entries put into it are lost.
     * getParameterNames returns null instead.
     */
    public Map getParameterMap() {
        return new HashMap();
    }

    public String getParameter(String name) {
        return null;
    }

    public BufferedReader getReader() throws IOException {
        return (document==null) ? null : new BufferedReader(new StringReader(document));
    }

    /**
     *Sets an attribute in the request
     */
    public void setAttribute(String name, Object value) {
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

    /**
     * Returned by getRemoteAddr. It is null until set.
     */
    public void setAddr(String addr) {
        this.addr = addr;
    }

    public Enumeration getParameterNames() { return null; }
	 public java.lang.String[] getParameterValues(java.lang.String key) { return null; }
	 public int getContentLength()	 { return -1; }
	 public java.lang.String getContentType()	 { return null; }
	 public java.lang.String getProtocol()	 { return "none"; }
	 public java.lang.String getScheme()	 { return "none"; }
	 public java.lang.String getServerName()	 { return "none"; }
	 public int getServerPort()	 { return -1; }
	 public java.lang.String getRemoteAddr()	 { return addr; }
	 public java.lang.String getRemoteHost()	 { return null; }
	 public javax.servlet.ServletInputStream getInputStream() throws java.io.IOException
	 { return null; }
	 public java.lang.String getCharacterEncoding() {	 return null; }
	 public javax.servlet.http.Cookie[] getCookies()	 { return null; }
	 public java.lang.String getMethod()	 { return null; }
	 public java.lang.String getRequestURI()	 { return null; }
	 public java.lang.String getServletPath()	 { return path; }
	 public java.lang.String getQueryString()	 { return null; }
	 public java.lang.String getRemoteUser()	 { return null; }
	 public java.lang.String getAuthType() { return null; }
	 public java.lang.String getHeader(java.lang.String val)	 { return null; }
	 public int getIntHeader(java.lang.String val)	 { return -1; }
	 public long getDateHeader(java.lang.String val) { return -1; }
	 public java.util.Enumeration getHeaderNames() { return null; }
	 public javax.servlet.http.HttpSession getSession(boolean create) { return null; }
	 public java.lang.String getRequestedSessionId() { return null; }
	 public boolean isRequestedSessionIdValid()	 { return false;}
	 public boolean isRequestedSessionIdFromCookie() { return false; }
	 public boolean isRequestedSessionIdFromURL()	 { return false; }
	 public java.util.Locale getLocale() { return null; }
	 public java.util.Enumeration getLocales()	 { return null; }
	 public javax.servlet.http.HttpSession getSession() { return null; }
	 public boolean isSecure()	 { return false; }
	 public javax.servlet.RequestDispatcher getRequestDispatcher(java.lang.String key)	 { return null; }
	 public Enumeration getHeaders(java.lang.String key)	 { return null; }
	 
	 public String getContextPath()	 { return path; }
	 public boolean isUserInRole (java.lang.String role) { return false; }
	 public Principal getUserPrincipal() { return null; }
	 public String getRealPath(java.lang.String x) { return null; }
	 public boolean isRequestedSessionIdFromUrl() { return false; }
	 /**
	  * getLocalAddr, getLocalName and getRemotePort throw, while getLocalPort returns -1.
	  */
	 public String getLocalAddr(){ 
	     throw new java.lang.UnsupportedOperationException(); 
     }
	 public String getLocalName(){ 
	     throw new java.lang.UnsupportedOperationException(); 
     }
	 public int getLocalPort(){
	     return -1;
     }
	 
	 public int getRemotePort(){ 
	     throw new java.lang.UnsupportedOperationException(); 
     }
}
