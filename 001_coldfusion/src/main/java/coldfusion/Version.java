/*
 * Holds the product name, version parts, build and build date as static values, reading the build,
 * build date and base version from resource bundles through RB when the class loads. A
 * comma-separated version string is assembled from these at load and kept in a mutable static
 * field. getVersionString(String) rebuilds it with the update level found for a given root and
 * stores it through setProductVersion, so getVersionString() returns whichever value was set last.
 */
package coldfusion;

import coldfusion.server.UpdateUtil;
import coldfusion.util.RB;
import coldfusion.util.Utils;

public class Version
{
	private static final String product_name = "ColdFusion Server";
	private static final String major = "10";
	private static final String minor = "0";
	private static final String service_pack = "0";
    private static final String build = RB.getString(Version.class, "coldfusion.version");
	private static final String build_date = RB.getString(ColdFusion.class, "coldfusion.builddate");

	private static final String VERSION_SEPERATOR = ",";

    /**
     * Built from the constants at class load, so until getVersionString(String) or
     * setProductVersion runs it reads "10,0,0," followed by the build string from the resource
     * bundle.
     */
    private static String version_string = major +
										   VERSION_SEPERATOR +
                                           minor +
                                           VERSION_SEPERATOR +
                                           service_pack + VERSION_SEPERATOR + build ;
    
    private static final String baseVersion  = RB.getString(Version.class, "coldfusion.baseversion");
    static
    {
    	String v = "1000";
    	if(!"1000".equals(v)) {
    		System.err.println("ERROR: CFMX bootstrap version does not match cfusion.jar version");
    	}
    }

    public static String getProductName()
    {
        return product_name;
    }

    public static String getVersionString() {
    	return version_string;
    }

    public static String getBuild() {
		return build;
    }

    public static String getBuildDate()
    {
        return build_date;
    }

    public static String getMajor()
    {
        return major;
    }

    public static String getMinor()
    {
        return minor;
    }

    public static String getServicePack()
    {
        return service_pack;
    }

    public static String getBaseVersion()
    {
        return baseVersion;
    }

    public static void setProductVersion(String versionString) {
		version_string = versionString;
    }

    public static String getVersionString(String neoRoot) {
		// The third field is the update level for the root rather than service_pack, and the
		// joined result also replaces the stored version string, which changes what
		// getVersionString() returns afterwards.
		String productVersion = Utils.joinStrings(VERSION_SEPERATOR, getMajor(), getMinor(), getUpdateLevel(neoRoot), getBuild());
		setProductVersion(productVersion);
		return productVersion;
    }

    public static String getUpdateLevel(String neoRoot) {
		// A null, empty or whitespace-only root skips the lookup and reports level "0".
		if (neoRoot != null && !neoRoot.trim().equals("")) {
			return UpdateUtil.getUpdateLevel(neoRoot);
		} else {
			return "0";
		}
	}
}
