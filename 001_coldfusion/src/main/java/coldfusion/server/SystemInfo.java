/*
 * Probes the host platform and optional native features. The OS flags are computed once from
 * os.name when the class loads. Each feature check tries a real action, such as loading a native
 * library, creating a COM object, loading a graphics class or opening a JDBC connection, and
 * reports false instead of throwing when it fails. getSystemStatus runs five of these probes and
 * collects the results under fixed keys. The server info string is cached in a static field after
 * the first call.
 */
package coldfusion.server;

import coldfusion.runtime.com.ComProxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.ServletContext;

public class SystemInfo {
  
  private static final String	Java2DSVGSupportClass 	= 
      "com.gp.java2d.ExGraphicsEnvironment";
  
  private static final int SQlLinkPort = 20001;

  /**
   * os.name is upper-cased so the match ignores case; isMac matches "MAC" anywhere in the name,
   * while the other flags match only a prefix.
   */
  private static final boolean isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");
  
  private static final boolean isAIX = System.getProperty("os.name").toUpperCase().startsWith("AIX");
  private static final boolean isMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;
  private static final boolean isSolaris = System.getProperty("os.name").toUpperCase().startsWith("SUNOS") || System.getProperty("os.name").toUpperCase().startsWith("SOLARIS");
  
  private static String serverInfo; //cache this
  /**
   * The first context's value is kept, and later calls return it even when a different context is
   * passed.
   */
  public static String getServerInfo(ServletContext context){
    if (serverInfo == null)
      serverInfo = context.getServerInfo();
    return serverInfo;
  }
            

  /**
   * Throwable is caught so that an UnsatisfiedLinkError, which is an Error and not an Exception,
   * also counts as disabled.
   */
  public static boolean IsCFXEnabled() {

    boolean rc = true;
    try {
      System.loadLibrary("CFXNeo");
    }
    catch (Throwable tLibraryProblem) {
      rc = false;
    }

    return rc;
  }
  
  
  /**
   * Only os.arch is checked: "amd64" gives true and "x86" gives false.
   */
  public static boolean Is64Bit() {
      
		String osname,osarch;
		boolean is64bit = false;
		osarch = System.getProperty("os.arch");
		osname = System.getProperty("os.name");
		if(osarch.indexOf("64") != -1) {
			is64bit = true;
		}

		return is64bit;
 	
	}						  
  
  
  /**
   * Both libraries must load; a failure on either one returns false.
   */
  public static boolean IsNativeRegistryEnabled() {

    boolean rc = true;
    try {
      System.loadLibrary("CFXNeo");
      System.loadLibrary("cfregistry");
    }
    catch (Throwable tLibraryProblem) {
      rc = false;
    }

    return rc;
  }

  public static boolean IsComEnabled() {

    boolean rc = true;
    try {
      // Instantiate an actual COM object instead of only loading the library;
      // any exception here causes rc to be false
      ComProxy diagnostics = new ComProxy("TypeViewer.PropInfoCOM.1",
                                          "inproc",
                                          "localhost",
                                          null, null, null, "CREATE", null);
    }
    catch (Throwable tLibraryProblem) {
      rc = false;
    }

    return rc;
  }

  /**
   * Windows always reports true. On other systems the result is true only when
   * java.awt.graphicsenv names the support class and that class loads and initializes through the
   * system class loader.
   */
  public static boolean IsGraphEnabled() {
    boolean rc = false;
	if( isWindows() )
	{
		return true;
    }        
		    
    //For Unix, set and forget
    String env = System.getProperty("java.awt.graphicsenv");
    if (env != null && env.equals(Java2DSVGSupportClass))  {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      ClassLoader systemcl  = ClassLoader.getSystemClassLoader();
      try {
        Class g2d = Class.forName( Java2DSVGSupportClass, true, systemcl);
        rc = true;
      }
      catch (Exception e) {
        rc = false;
      }
    }
   return rc;
  }
    
  public static boolean isWindows()
  {
    return isWindows;
  }
 
  public static boolean isAIX() {
    return isAIX;
  }
  
  public static boolean isMac() {
    return isMac;
  }
  public static boolean isSolaris() {
    return isSolaris;
  }
  
  public static boolean isStandalone()
  {
      return (ServiceFactory.getLicenseService().getServerType() == 1);
  }

  /**
   * The result is false only when the driver class is missing or the SQLException has error code
   * 2306. A successful connection and any other SQL error both leave it true. Any connection that
   * was opened is closed in finally.
   */
  public static boolean IsSQLLinkEnabled(String sLinkServer,String port) 
  {
    boolean  rCode =true;
    Connection con = null;
   
    try
    {
      Class.forName("macromedia.jdbc.MacromediaDriver");
      con =   DriverManager.getConnection(
          "jdbc:sequelink:odbcsocket://"+sLinkServer+":"+port+";serverDatasource=usme",
          "foo", "");
      con.isClosed(); 
    }
    catch(SQLException sqle) 
    {
      int errorCode=sqle.getErrorCode();
      if(errorCode == 2306)  // Cannot connect to JDBC server. 
        rCode = false;

    }
    catch(ClassNotFoundException cnfe)
    {
      rCode = false;
    }
    finally
    {
       if( con != null) 
         close(con);
    }
    
    
    return  rCode;
    
  }
  
  public static boolean IsSQLLinkEnabled()
  {
     // Probes localhost on port "20002".
     return IsSQLLinkEnabled("localhost","20002");
  }
  
    private static void close(Connection con) 
  {   
   // Errors from closing are ignored so they cannot change the probe's result.
   try { con.close(); } catch(Exception e) {} // swallow
  }

  /**
   * Every call runs all five probes again, including creating the COM object and connecting over
   * the network. The booleans are autoboxed into the Hashtable.
   */
  public static Hashtable getSystemStatus() {
    Hashtable results = new Hashtable();
    results.put("CFX", IsCFXEnabled());
    results.put("COM", IsComEnabled());
    results.put("Graph", IsGraphEnabled());
    results.put("NativeRegistry", IsNativeRegistryEnabled());
    results.put("SQLLink", IsSQLLinkEnabled());
    return results;
  }

}
