/*
 * Holds the settings for installing a ColdFusion web-server connector, and checks them as they are
 * set. When the class loads, it reads the JVM's os.name, os.version and os.arch once and works out
 * a shared platform code. That code decides which web servers getSupportedWebServers offers and
 * which prebuilt resource folder getResourcePath returns. setWebServer must run before
 * setWebServerDirectory, because the directory is read either as an IIS site or as a filesystem
 * directory depending on the selected server. The Apache path, service-name and APXS setters check
 * or ignore their input according to the path separator; the other setters store values that the
 * installer reads back through matching getters.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import coldfusion.tagext.io.FileUtils;
import coldfusion.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.File;
import java.util.Map;
import java.util.Vector;

/**
 * Each instance starts with the defaults set in the no-argument constructor; the OS and platform
 * fields are static and shared by every instance.
 */
public final class WebServerInfo
{
		/**
	     * This flag checks if the service is to be used for refresh only
	     */
		private boolean refresh;
	    /**
	     * The selected web server, suitably capitalized.
	     */
	    private String webServer;
	    /**
	     * A path to the real config directory for the webserver. This is not
	     * exactly what the user enters, in case of IIS.
	     */
	    private String webServerDir;
	    /**
	     * The directory to be configured on the application server side.
	     */
	    private File appServerWebServerDir;
	    /**
	     * The installer was run using apialloc.
	     */
	    private boolean isApialloc;
	    /**
	     * IS ColdFusion present?
	     */
	    private boolean isColdFusion = true; 
	    /**
	     * For IIS, install using ISAPI filter?
	     */
	    private boolean useIISFilter;
	    /**
	     * For IIS, use the filter prefix?
	     */
	    private boolean isFilterPrefix;
	    
	    /**
	     * Stored and returned as given; nothing in this class reads or copies its entries.
	     */
	    private Map clusterMap;
	    
	    /**
	     * The default CFMX mappings.
	     */
	    private Vector defaultCfmxMapVector = new Vector();
	    /**
	     * For Apache, whether APXS is used.
	     */
	    private boolean isApacheApxs;
	    /**
	     * For Windows Apache, the service name to be restarted.
	     */
	    private String apacheNTServiceName;
	    /**
	     * For Apache non-Windows: the path to the Apache binary.
	     */
	    private String apacheBinPath;
	    /**
	     * For Apache non-Windows: the path to the control script.
	     */
	    private String apacheScriptPath;
	    /**
	     * The operating system name, using the <code>os.name</code> property.
	     */
	    private static String osName = System.getProperty("os.name");
	    /**
	     * The operating system version, using the <code>os.version</code>
	     * property.
	     */
	    private static String osVersion = System.getProperty("os.version");
	    /**
	     * The operating system architecture, using the <code>os.arch</code>
	     * property.
	     */
	    private static String osArch = System.getProperty("os.arch");
	    /**
	     * The platform we're running on.
	     */
	    private static String platform = CIConstants.UNKNOWN_VALUE;
	    /**
	     * Indicates whether the installer will extract resources from the JAR
	     * file rather than running the resources binaries.
	     */
	    private boolean isForcedExtract;
	    /**
	     * Indicates whether or not to install the 32-bit version on a 64-bit
	     * platform
	     */
	    private boolean isWS32;	

	    private boolean isWindowsComponentsInstalled;
	    
	    private String hostname;
	    
	    private String clustername;

	    private String port;

	    /**
	     * Stored by setCFIDEpath exactly as passed, with no trimming or unquoting, unlike the
	     * cluster name and the Apache paths.
	     */
	    private String CFIDE_path;
	    
	    private boolean isVerboseEnable;
	    
	    private boolean isBufferEnable;
	    
	    /**
	     * Defaults to 250 and is read through getReuseCount; setResueCount overwrites it without a
	     * range check.
	     */
	    private int reuseConnections = 250;
	    
	    /**
	     * Defaults to 0; setConnectionTimeout stores any int, negatives included.
	     */
	    private int connectionTimeout = 0;

	    private boolean isWebServiceON = true;
	    
	    /**
	     * Empty until set; getResourcePath only treats the exact string "bitness32" specially, so
	     * any other value, including the empty default, selects the platform's own connector
	     * folder.
	     */
	    private String bitnessValue;
	    
		/**
		 * Builds a fresh local list of six extensions on each call and joins them with commas,
		 * giving ".cfm,.cfml,.cfc,.cfr,.cfswf,.hbmxml"; the instance's defaultCfmxMapVector of URL
		 * patterns is neither read nor changed.
		 */
		public String getAllMappings() {

			Vector defaultCfmxMapVector = new Vector();
			defaultCfmxMapVector.add(".cfm");
			defaultCfmxMapVector.add(".cfml");
			defaultCfmxMapVector.add(".cfc");
			defaultCfmxMapVector.add(".cfr");
			defaultCfmxMapVector.add(".cfswf");
			defaultCfmxMapVector.add(".hbmxml");

			return vectorToString(defaultCfmxMapVector, ",");
		}

	   
	    /**
	     * Writes the settings to the trace only when Trace.ci is on. With full set, it adds the
	     * apialloc and extract flags plus server-specific lines: IIS gets the filter flag, and
	     * Apache on a system whose separator is not a backslash gets its binary, script and APXS
	     * values.
	     */
	    public void dump(boolean full)
	    {
	        if (Trace.ci)
	        {
	            Trace.trace("web server: " + getWebServer());
	            Trace.trace("web server directory: " + getWebServerDir());
	            if(full)
	            {
			 Trace.trace("apialloc: " + isApialloc);
	                 Trace.trace("force resource extract from jar: " + isForcedExtract());
	                // webServer is not null here, because the constructor sets it to UNKNOWN_VALUE
	                // and setWebServer only assigns literals, so equals is called on it directly.
	                if (webServer.equals("IIS"))
	                {
	                    Trace.trace("use ISAPI filter: " + getUseIISFilter());
	                } 
	                else if (webServer.equals("Apache") && File.separatorChar != '\\')
	                {
	                    Trace.trace("Apache binary: " + getApacheBinPath());
	                    Trace.trace("Apache control script: " + getApacheScriptPath());
	                    Trace.trace("Apache apxs: " + getApacheApxs());
	                }
	            }
	        }
	    }

		/**
		 * Accepts the three named NT-family names and any other name starting with "Windows " but
		 * not "Windows 9", so "Windows 10" passes the last test while "Windows 98" fails it.
		 */
		public boolean isWindows() {
	    	return osName.equals("Windows NT") || osName.equals("Windows 2000") || osName.equals("Windows XP") || (osName.startsWith("Windows ") && !osName.startsWith("Windows 9"));
	    }



	    /**
	     * Runs once when the class loads, after osName, osVersion, osArch and platform have taken
	     * their values, since static initializers execute in textual order; moving this block
	     * above those declarations would leave them null when it runs.
	     */
	    static
	    {
	    	// platform still holds UNKNOWN_VALUE at this point, so the test always passes at class
	    	// load; an arch and OS pair that matches no branch below leaves it UNKNOWN_VALUE.
	    	if (platform.equalsIgnoreCase(CIConstants.UNKNOWN_VALUE))
	    	{
		    	// "64" is tested before "86", so an arch such as "x86_64" or "amd64" takes the
		    	// 64-bit codes, and only a plain "x86" or "i386" reaches the 32-bit branch.
		    	if (-1 != osArch.indexOf("64"))
		        {
	                // A backslash file separator is the Windows test here and in most of this
	                // class, rather than osName.
	                if (File.separatorChar == '\\')
	                {
	                    platform = "intel-win64";
	                }
	                else if (osName.equalsIgnoreCase("Linux"))
	                {
	                    platform = "intel-linux64";
	                }
	                else if (osName.equalsIgnoreCase("Mac OS X"))
	                {
	                    platform = "intel-macosx64";
	                }
		        }
	            else if (osArch.indexOf("86") != -1)
	            {
	                if (File.separatorChar == '\\')
	                {
	                    platform = "intel-win";
	                }
	                else if (osName.equalsIgnoreCase("Linux"))
	                {
	                    platform = "intel-linux";
	                }
	                else if (osName.equalsIgnoreCase("Mac OS X"))
	                {
	                    platform = "intel-macosx";
	                }
	            }
	            else if (osArch.equals("sparc"))
	            {
	                if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS"))
	                {
	                    platform = "sparc-solaris";
	                }
	            }
	            else if (osArch.equals("sparcv9"))
	            {
	                if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS"))
	                {
	                    platform = "sparc-solaris64";
	                }
	            }
	            else
	            if (!osArch.toUpperCase().startsWith("PA-RISC") && !osArch.toUpperCase().startsWith("PA_RISC"))
	            {
	                if (osArch.equals("alpha"))
	                {
	                    platform = "alpha-osf1";
	                }
	                else
	                if (osName.equalsIgnoreCase("aix"))
	                {
	                    platform = "ppc-aix";
	                }
	                else
	                if (osName.equalsIgnoreCase("Mac OS X"))
	                {
	                    platform = "ppc-macosx";
	                }
	            }
	            else if (osName.equalsIgnoreCase("HP-UX"))
	            {
	                // Only a PA-RISC arch on HP-UX reaches this; PA-RISC under any other OS name
	                // keeps UNKNOWN_VALUE.
	                platform = "pa_risc-hpux";
	            }
	    	}
	        // Logged after detection so the trace shows the raw properties next to the derived
	        // code.
	        if (Trace.ci)
	        {
	            Trace.trace("os.name: " + osName);
	            Trace.trace("os.version: " + osVersion);
	            Trace.trace("os.arch: " + osArch);
	            Trace.trace("platform: " + platform);
	        }
	        
	    }
	    public boolean isRefresh() {
			return refresh;
		}
		
		public void setRefresh(boolean refresh) {
			this.refresh = refresh;
		}

	    public WebServerInfo()
	    {
	        webServer = CIConstants.UNKNOWN_VALUE;
	        webServerDir = CIConstants.UNKNOWN_VALUE;
	        useIISFilter = true;
	        isFilterPrefix = true;
	        defaultCfmxMapVector.add("/cfformgateway/*");
	        defaultCfmxMapVector.add("/CFFormGateway/*");
	        defaultCfmxMapVector.add("/flex2gateway/*");
	        defaultCfmxMapVector.add("/flex2gateway");
	        defaultCfmxMapVector.add("/cffileservlet/*"); 
	        defaultCfmxMapVector.add("/CFFileServlet/*"); 
	        defaultCfmxMapVector.add("/cfform-internal/*");
	        defaultCfmxMapVector.add("/flashservices/gateway/*");
	        defaultCfmxMapVector.add("/flex-internal/*");
	        defaultCfmxMapVector.add("/rest/*");
	        defaultCfmxMapVector.add("/*.cfml/*");
	        defaultCfmxMapVector.add("/*.mxml");
	        defaultCfmxMapVector.add("/*.as");
	        defaultCfmxMapVector.add("/*.cfm");
	        defaultCfmxMapVector.add("/*.CFM");
	        defaultCfmxMapVector.add("/*.Cfm");
	        defaultCfmxMapVector.add("/*.cfm/*");
	        defaultCfmxMapVector.add("/*.swc");
	        defaultCfmxMapVector.add("/*.cfml");
	        defaultCfmxMapVector.add("/*.CFML");
	        defaultCfmxMapVector.add("/*.Cfml");
	        defaultCfmxMapVector.add("/*.cfc");
	        defaultCfmxMapVector.add("/*.CFC");
	        defaultCfmxMapVector.add("/*.Cfc");
	        defaultCfmxMapVector.add("/*.cfc/*");
	        defaultCfmxMapVector.add("/*.cfr");
	        defaultCfmxMapVector.add("/*.cfswf");
	        defaultCfmxMapVector.add("/*.sws");
	        defaultCfmxMapVector.add("/*.jsp");
	        defaultCfmxMapVector.add("/*.hbmxml"); 
	        isApacheApxs = false;
	        apacheBinPath = "";
	        apacheScriptPath = "";
	        apacheNTServiceName = "";
	        isColdFusion = true;
	        isForcedExtract = false;
	        hostname = "";
	        clustername = "";
	        port = "80";
	        CFIDE_path = "";
	        refresh = false;
	        isVerboseEnable = false;
	        isBufferEnable = true;
	        bitnessValue = "";
	    }

	    /**
	     * Applies the server before the directory, because setWebServerDirectory uses webServer to
	     * choose between an IIS site lookup and a directory check. A null directory is skipped and
	     * stays UNKNOWN_VALUE, while an empty string reaches the setter and throws.
	     */
	    public WebServerInfo(String webServer, String webServerDir)
	        throws ConnectorInstallerException
	    {
	        this();
	        setWebServer(webServer);
	        if(webServerDir != null)
	        	setWebServerDirectory(webServerDir);
	    }

	    public String getClustername() {
	    	return clustername;
	    }
	    
	    /**
	     * cName must be non-null. A blank value returns early and keeps the previous cluster name;
	     * otherwise the trimmed value is unquoted by CIUtil before it is stored.
	     */
	    public void setClustername(String cName) {
	    	String clusterName = cName.trim();

	        if (clusterName.length() == 0)
	            return;
	        
	        clusterName = CIUtil.unquotePath(clusterName);
	        clustername = clusterName;
	    }
	    
	    public Map getClusterMap() {
	    	return clusterMap;
	    }
	    
	    public void setClusterMap(Map cMap) {
	    	this.clusterMap = cMap;
	    }
	    
	    public String getCFIDEpath() {
	    	return CFIDE_path;
	    }
	    
	    public void setCFIDEpath(String path) {
	    	CFIDE_path = path;
	    }
	    
	    public String getHostName() {
	    	return hostname;
	    }
	    
	    /**
	     * Stored as given, without the trimming and unquoting that setClustername applies.
	     */
	    public void setHostname(String hName) {
	    	hostname = hName;
	    }
	    
	    public String getOSName()
	    {
	        return osName;
	    }
	    
	    public String getOSVersion()
	    {
	        return osVersion;
	    }

	    public String getPlatform()
	    {
	        return platform;
	    }

	    public String getWebServer()
	    {
	        return webServer;
	    }

	    public String getWebServerDir()
	    {
	        return webServerDir;
	    }
	    
	    public String getBitnessValue()
	    {
	    	return bitnessValue;
	    }
	    
	    public void setBitnessValue(String value)
	    {
	    	this.bitnessValue = value;
	    }

	    /**
	     * For IIS, webServerDir holds the site's metabase key or the name stored by
	     * setWebServerDirectory, and IISWebSites turns it back into a site name; other servers get
	     * the canonical path. Either result is quoted by CIUtil, and any exception, such as an I/O
	     * failure while resolving the canonical path, yields UNKNOWN_VALUE instead of propagating.
	     */
	    public String formatWebServerDir()
	    {
	        String wsDir;
	        try
	        {
	            if (getWebServer().equals("IIS"))
	            {
	                wsDir = CIUtil.quotePath(
	                        IISWebSites.getSiteName(getWebServerDir()));
	            }
	            else
	            {
	                wsDir = CIUtil.quotePath(
	                        new File(getWebServerDir()).getCanonicalPath());
	            }
	        }
	        catch (Exception e)
	        {
	            wsDir = CIConstants.UNKNOWN_VALUE;
	        }
	        return wsDir;
	    }

	    public File getAppServerWebServerDir()
	    {
	        return appServerWebServerDir;
	    }

	    /**
	     * Returns the instance's own vector, so changes a caller makes are seen by every later
	     * caller of this instance.
	     */
	    public Vector getDefaultCFMappings()
	    {
	        return defaultCfmxMapVector;
	    }

	    /**
	     * Entries are display names, matching what getWebServerDisplay returns. On a Windows
	     * platform code the list is filled only when isWindows also holds, and an unlisted
	     * platform, including UNKNOWN_VALUE, gives an empty list.
	     */
	    public Vector getSupportedWebServers()
	    {
	        Vector list = new Vector();
	        if (platform.equals("intel-win") ||
	            platform.equals("intel-win64"))
	        {
	            if (isWindows())
	            {
	                list.addElement("Internet Information Server (IIS)");
	                list.addElement("Apache");
	                list.addElement("sunJWS");
	            }
	        }
	        else if (platform.equals("intel-linux") || platform.equals("intel-linux64"))
	        {
	            list.addElement("Apache");
	            list.addElement("sunJWS");
	        }
	        else if (platform.equals("sparc-solaris"))
	        {
	            list.addElement("Apache");
	            list.addElement("sunJWS");            
	        }
	        else if (platform.equals("sparc-solaris64"))
	        {
	            list.addElement("Apache");
	            list.addElement("sunJWS");
	        }
	        else if (platform.equals("pa_risc-hpux"))
	        {
	            list.addElement("Apache");
	            list.addElement("sunJWS");
            }
	        else if (platform.equals("alpha-osf1"))
	        {
	            list.addElement("Apache");
	            list.addElement("sunJWS");
	        }
	        else if (platform.equals("ppc-aix"))
	        {
	            list.addElement("Apache");
	            list.addElement("sunJWS");
	        }
	        else if (platform.equals("ppc-macosx"))
	        {
	            list.addElement("Apache");
	        }
	        else if (platform.equals("intel-macosx") || platform.equals("intel-macosx64"))
	        {
	            list.addElement("Apache");
	        }
	        return list;
	    }

	    /**
	     * Maps the code to its display name and looks that up. For example, "apache" becomes
	     * "Apache", which is in the intel-linux list, while "IIS" becomes a name that list does
	     * not contain.
	     */
	    public boolean isSupportedWebServer(String wsCode)
	    {
	        String displayName = getWebServerDisplay(wsCode);
	        return getSupportedWebServers().contains(displayName);
	    }

	    /**
	     * Matching ignores case, so "iis", "IIS" and "Iis" all give the IIS display name; anything
	     * else gives UNKNOWN_VALUE.
	     */
	    public String getWebServerDisplay(String wsCode)
	    {
	        if (wsCode.equalsIgnoreCase("IIS"))
	        {
	            return "Internet Information Server (IIS)";
	        }
	        else if (wsCode.equalsIgnoreCase("Apache"))
	        {
	            return "Apache";
	        }
	        else if (wsCode.equalsIgnoreCase("SunJWS"))
	        {
	            return "sunJWS";
	        }
	        return CIConstants.UNKNOWN_VALUE;
	    }

	    public String getWebServerDisplay()
	    {
	        return getWebServerDisplay(getWebServer());
	    }

	    /**
	     * Maps display names back to codes, but with case-sensitive equals on the exact display
	     * text, and returns the capitalized codes that setWebServer stores.
	     */
	    public String getSelectedWebServer(Object displayName)
	    {
	        if (displayName.equals("Internet Information Server (IIS)"))
	        {
	            return "IIS";
	        }
	        else if (displayName.equals("Apache"))
	        {
	            return "Apache";
	        }
	        else if (displayName.equals("sunJWS"))
	        {
	            return "SunJWS";
	        }
	        return CIConstants.UNKNOWN_VALUE;
	    }

	    /**
	     * Normalizes the name's capitalization, so "apache" is stored as "Apache", then checks it
	     * against the platform's list. ws must be non-null; an empty or unrecognized name throws
	     * before webServer changes.
	     */
	    public void setWebServer(String ws)
	        throws ConnectorInstallerException
	    {
	        if (ws.length() == 0)
	        {
	            throw new ConnectorInstallerException(
	                RB.getString(this, "ConnectorInstaller.NoWS"));
	        }
	        else if ("IIS".equalsIgnoreCase(ws))
	        {
	            webServer = "IIS";
	        }
	        else if ("Apache".equalsIgnoreCase(ws))
	        {
	            webServer = "Apache";
	        }
	        else if ("SunJWS".equalsIgnoreCase(ws))
	        {
	            webServer = "SunJWS";
	        } 
	        else if (ws.length() == 0)
	        {
	            throw new ConnectorInstallerException(
	                RB.getString(this, "ConnectorInstaller.NoWS"));
	        }
	        else
	        {
	            throw new ConnectorInstallerException(
	                RB.getString(this, "ConnectorInstaller.WSNotSupported",
	                             ws));
	        }

	        // The normalized name is already in webServer when this check throws, so a caller that
	        // catches the exception still has the rejected server selected.
	        if (!isSupportedWebServer(ws))
	        {
	            throw new ConnectorInstallerException(
	                RB.getString(this, "ConnectorInstaller.WSNotSupportedOnOS",
	                             ws, osName));
	        }
	    }

	    /**
	     * Relies on webServer being set first, both to pick the error message for a missing value
	     * and to decide whether wsDir names an IIS site or a config directory.
	     */
	    public void setWebServerDirectory(String wsDir)
	        throws ConnectorInstallerException
	    {
	        File dir;

	        if ((wsDir == null) || (wsDir.length() == 0))
	        {
	            if (webServer.equalsIgnoreCase("IIS"))
	            {
	                throw new ConnectorInstallerException(
	                    RB.getString(this, "ConnectorInstaller.NoIISWebSite")
	                );
	            }
	            else
	            {
	                throw new ConnectorInstallerException(
	                    RB.getString(this, "ConnectorInstaller.NoConfigDir")
	                );
	            }
	        }

	        // Strips one pair of surrounding double quotes, so "\"/etc/httpd/conf\"" becomes
	        // /etc/httpd/conf; a value that is only two quotes stays as it is, because the length
	        // must exceed 2.
	        if (wsDir.startsWith("\"") && wsDir.endsWith("\"") &&
	            (wsDir.length() > 2))
	        {
	            wsDir = wsDir.substring(1, wsDir.length() - 1);
	        }

	        if (webServer.equals("IIS"))
	        {
	            try
	            {
	                // The metabase key is stored in place of what the user typed;
	                // formatWebServerDir later converts it back to a site name.
	                webServerDir = IISWebSites.getSiteMetabaseKey(wsDir);
	            }
	            catch (ConnectorInstallerException e)
	            {
	                /*
	                 * Can't find the metabase path name for this site. Continue,
	                 * treat as a partial path name.
	                 */
	                IISWebSites.getSiteName(wsDir);
	                // When no metabase key is found, the unquoted input is kept as the directory
	                // value.
	                webServerDir = wsDir;
	            }
	        }
	        else
	        {
	            // On Windows, any remaining double-quote character is replaced by a backslash
	            // before the path is tested.
	            if (File.separatorChar == '\\' && wsDir.indexOf('"') != -1)
	            {
	                wsDir = wsDir.replace('"', '\\');
	            }

	            dir = new File(wsDir);
	            // Only an existing directory is accepted; a regular file or a missing path throws
	            // with the path in the message.
	            if (dir.isDirectory())
	            {
	                webServerDir = FileUtils.getPath(dir);
	            }
	            else
	            {
	                throw new ConnectorInstallerException(
	                    RB.getString(this, "ConnectorInstaller.DirNotFound",
	                                  wsDir));
	            }
	        }
	    }

	    public void setAppServerWebServerDir(File dir)
	    {
	        appServerWebServerDir = dir;
	    }

	    /**
	     * Resolves against the currently selected server, so setWebServer should already have run.
	     */
	    String getResourcePath()
	        throws Exception
	    {
	        return getResourcePath(webServer);
	    }

	    /**
	     * The connector folder name is chosen from the webServer field: IIS maps to "isapi",
	     * Apache to "apache" and SunJWS to "nsapi". A "bitness32" request on a 64-bit platform
	     * swaps in the 32-bit platform folder, e.g. Apache on intel-linux64 yields
	     * "connectors/apache/intel-linux/prebuilt/".
	     */
	    String getResourcePath(String ws)
	        throws Exception
	    {
	        String wsDir;
	        if ("IIS".equals(webServer))
	        {
	            wsDir = "isapi";
	        }
	        else if ("Apache".equals(webServer))
	        {
	            wsDir = "apache";
	        }
	        else if ("SunJWS".equals(webServer))
	        {
	            wsDir = "nsapi";
	        }
		    else
	        {
	            wsDir = CIConstants.UNKNOWN_VALUE;
	        }
		    
		   if (bitnessValue.equals("bitness32") && platform.equals("intel-win64"))
	        {
	            return "connectors" + "/" + wsDir + "/" + "intel-win" + "/" + "prebuilt/";
	        }
		   else if (bitnessValue.equals("bitness32") && platform.equals("intel-linux64"))
	        {
	      	    return "connectors" + "/" + wsDir + "/" + "intel-linux" + "/" + "prebuilt/";
	        }
		   else if (bitnessValue.equals("bitness32") && platform.equals("intel-macosx64"))
	        {
		        // The 32-bit Mac connector is refused with an exception when the JVM itself
		        // reports an x86_64 arch.
		        if((-1 != System.getProperty( "os.arch" ).indexOf("x86_64")))
		      	    throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.WebServer32Err"));

		        return "connectors" + "/" + wsDir + "/" + "intel-macosx" + "/" + "prebuilt/";
	        }
		   else if (bitnessValue.equals("bitness32") && platform.equals("sparc-solaris64"))
	        {
		        return "connectors" + "/" + wsDir + "/" + "sparc-solaris" + "/" +"prebuilt/";
	        }
		   else if (platform.equals("intel-win64") && (System.getenv("PROCESSOR_ARCHITECTURE").toLowerCase().equals("amd64")) && (wsDir.equals("isapi")))
		   {	
		        // The environment is read only on intel-win64 without a 32-bit request, because of
		        // short-circuit evaluation. IIS there gets an extra subfolder, e.g.
		        // PROCESSOR_ARCHITECTURE "AMD64" gives
		        // "connectors/isapi/intel-win64/prebuilt/amd64/"; other servers and architectures
		        // fall through to the plain platform folder.
		        return "connectors" + "/" + wsDir + "/" +  platform + "/" + "prebuilt/" + "amd64/";
		   }
		   else if (platform.equals("intel-win64") && (System.getenv("PROCESSOR_ARCHITECTURE").toLowerCase().equals("ia64")) && (wsDir.equals("isapi")))
		   {
		        return "connectors" + "/" + wsDir + "/" +  platform + "/" + "prebuilt/" + "ia64/";
		   }
	       else
	    	   return "connectors" + "/" + wsDir + "/" +  platform + "/" + "prebuilt/";
	    }

	    

	    public void setApialloc(boolean apialloc)
	    {
	        isApialloc = apialloc;
	    }

	    public boolean getApialloc()
	    {
	        return isApialloc;
	    }

	    /**
	     * Only honoured where the separator is '/'; on Windows the call is ignored and the flag
	     * keeps its earlier value, false by default.
	     */
	    public void setApacheApxs(boolean apxs)
	    {
	        // APXS is only used on non-Windows platforms.
	        if (File.separatorChar == '/')
	        {
	          this.isApacheApxs = apxs;
	      	}
	    }

	    public boolean getApacheApxs()
	    {
	        return isApacheApxs;
	    }

	    /**
	     * Does nothing on a system whose separator is not a backslash. Otherwise the name is
	     * trimmed, one pair of surrounding quotes is removed, and every character must be a
	     * letter, digit, underscore, hyphen or space. For example, "\"Web Server_1\"" is stored as
	     * Web Server_1, while web.server is rejected for its period, and an empty trimmed name
	     * throws.
	     */
	    public void setApacheNTServiceName(String serviceName)
	        throws ConnectorInstallerException
	    {
	        if (File.separatorChar != '\\')
	            return;

	        serviceName = serviceName.trim();

	        if (serviceName.length() == 0)
	        {
	            throw new ConnectorInstallerException(
	                RB.getString(this, "ConnectorInstaller.NoServiceName",
	                             serviceName));
	        }

	        if ((serviceName.charAt(0) == '"') &&
	            (serviceName.charAt(serviceName.length() - 1) == '"'))
	        {
	            serviceName = serviceName.substring(1, serviceName.length() - 1);
	        }

	        char [] str = serviceName.toCharArray();
	        for (int i = 0; i < str.length; i++)
	        {
	            if (!Character.isLetterOrDigit(str[i]) &&
	                (str[i] != '_') && (str[i] != '-') && (str[i] != ' '))
	            {
	                throw new ConnectorInstallerException(
	                    RB.getString(this, "ConnectorInstaller.BadValue",
	                                 serviceName));
	            }
	        }
	        apacheNTServiceName = serviceName;
	    }

	    public String getApacheNTServiceName()
	    {
	        return apacheNTServiceName;
	    }

	    /**
	     * A blank path returns early and keeps the previous value. Otherwise the unquoted path
	     * must name an existing regular file, and the error reports the path as the caller passed
	     * it, before trimming and unquoting.
	     */
	    public void setApacheBinPath(String path)
	        throws ConnectorInstallerException
	    {
	        String binPath = path.trim();
	        if (binPath.length() == 0)
	            return;

	        binPath = CIUtil.unquotePath(binPath);

	        File f = new File(binPath);
	        if (!f.isFile())
	        {
	            throw new ConnectorInstallerException(
	                RB.getString(this, "ConnectorInstaller.FileNotFound", path));
	        }

	        this.apacheBinPath = FileUtils.getPath(new File(binPath));
	    }

	    public String getApacheBinPath()
	    {
	        return apacheBinPath;
	    }

	    /**
	     * Makes the same checks as setApacheBinPath, but the whole body runs only when the
	     * separator is not a backslash, so on Windows any input, even a missing file, is ignored
	     * without error.
	     */
	    public void setApacheScriptPath(String path)
	        throws ConnectorInstallerException
	    {
	    	if (File.separatorChar != '\\'){
	
	        String scriptPath = path.trim();
	        if (scriptPath.length() == 0)
	            return;

	        scriptPath = CIUtil.unquotePath(scriptPath);

	        File f = new File(scriptPath);
	        if (!f.isFile())
	        {
	            throw new ConnectorInstallerException(
	                RB.getString(this, "ConnectorInstaller.FileNotFound", path));
	        }

	 		this.apacheScriptPath = FileUtils.getPath(new File(scriptPath));
	    	}
	    }

	    public String getApacheScriptPath()
	    {
	        return apacheScriptPath;
	    }

	    public void setFilterPrefix(boolean enabled)
	    {
	      this.isFilterPrefix = enabled;
	    }

	    public boolean getFilterPrefix()
	    {
	        return isFilterPrefix;
	    }

	    public void setUseIISFilter(boolean enabled)
	    {
	        useIISFilter = enabled;
	    }

	    /**
	     * Reports false for any server other than IIS, whatever setUseIISFilter stored, so the
	     * flag only takes effect once the server is IIS.
	     */
	    public boolean getUseIISFilter()
	    {
	        if (webServer.equals("IIS"))
	        {
	            return useIISFilter;
	        }
	        else
	        {
	            return false;
	        }
	    }

	    /**
	     * Joins the elements of a vector with the given separator.
	     * @param v the elements to join
	     * @param sep the separator
	     */
	    public String vectorToString(Vector v, String sep)
	    {
	        StringBuffer s = new StringBuffer();
	        int i;
	        for (i = 0; i < v.size(); i++)
	        {
	            // The separator goes before every element except the first, so ["a","b","c"] with
	            // "," gives "a,b,c", and an empty vector gives "".
	            if (i > 0)
	            {
	                s.append(sep);
	            }
	            s.append(v.elementAt(i));
	        }
	        return s.toString();
	    }
	    public boolean isColdFusion()
	    {
	        return isColdFusion;
	    }

	    public void setWS32(boolean is32)
	    {
	        isWS32 = is32;
	    }

	    public boolean isWS32()
	    {
	        return isWS32;
	    }

	    /**
	     * isColdFusion is a private field that is only ever assigned true, so this returns true
	     * whatever isForcedExtract holds.
	     */
	    public boolean isForcedExtract()
	    {
	        return isForcedExtract || isColdFusion();
	    }

	    public boolean isWindowsComponentsInstalled()
	    {
	        return isWindowsComponentsInstalled;
	    }
	    public void setWindowsComponentsInstalled(boolean value)
	    {
		isWindowsComponentsInstalled = value;
	    }
	    
	    public void setVerboseLogging(boolean enable)
	    {
	    	this.isVerboseEnable = enable;
	    }
	    
	    public void setEnableBuffer(boolean enable)
	    {
	    	this.isBufferEnable = enable;
	    }
	    
	    public boolean isVerboseEnable()
	    {
	    	return this.isVerboseEnable;
	    }
	    
	    public boolean isBufferEnable()
	    {
	    	return this.isBufferEnable;
	    }
	    
	    public int getReuseCount()
	    {
	    	return this.reuseConnections;
	    }
	    
	    public int getConnectionTimeout()
	    {
	    	return this.connectionTimeout;
	    }
	    
	    public void setResueCount(int reuseConn)
	    {
	    	this.reuseConnections = reuseConn;
	    }
	    
	    public void setConnectionTimeout(int timeout)
	    {
	    	this.connectionTimeout = timeout;
	    }

		public void setWebServiceON(boolean isWebServiceON) {
			this.isWebServiceON = isWebServiceON;
		}
		
		public boolean isWebServiceON() {
			return isWebServiceON;
		}
}
