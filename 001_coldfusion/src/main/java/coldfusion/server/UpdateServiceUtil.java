/*
 * Packs server install details into one colon-separated string, then encodes it as base64 with a
 * URL-safe alphabet; parseInfo unpacks such a string into a Struct. createInfo writes ten fields
 * in a fixed order, and parseInfo reads them back in the same order. It maps the one-letter
 * edition and deployment codes back to names through the static maps. The OS field is
 * base64-encoded on its own before joining, so colons inside it do not break the split. Encoding
 * takes the UTF-8 bytes, applies Base64Encoder and swaps '+' for '-' and '/' for '_'; decoding
 * undoes this after fixing the padding.
 */
package coldfusion.server;

import coldfusion.runtime.Struct;
import coldfusion.wddx.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class UpdateServiceUtil {

    private static final String UTF_8 = "utf-8";
    private static final String UNDERSCORE = "_";
    private static final String DASH = "-";
    private static final String SLASH = "/";
    /**
     * Escaped because replaceAll treats its first argument as a regex, where a bare '+' is a
     * quantifier with nothing to repeat.
     */
    private static final String PLUS = "\\+";
    
    public static final String J2EE = "J2ee";
    public static final String STANDALONE = "Standalone";
    public static final String DEVELOPMENT = "Development";
    public static final String ENTERPRISE = "Enterprise";
    public static final String STANDARD = "Standard";
    public static final String EVALUATION = "Evaluation";
    
    public static final String SERVER_DEPLOYMENT = "ServerDeployment";
    public static final String SERVER_EDITION = "ServerEdition";
    public static final String REMOTE_INSTANCES = "RemoteInstances";
    public static final String LOCAL_INSTANCES = "LocalInstances";
    public static final String NUM_CPUS = "NumCPUs";
    public static final String CPU_FREQ = "CPUFreq";
    public static final String MAJOR_VERSION = "MAJORVERSION";
    public static final String PREVIOUS_UPDATE = "PREV_UPDATE";
    public static final String OS = "OS";
    public static final String SECUREPROFILE = "SECUREPROFILE";
    public static final String AIX = "";
    
    public static final String COLON = ":";
    
    /**
     * Filled by the static block when the class loads; a code missing from these maps makes get
     * return null in parseInfo.
     */
    public static Map<String, String> serverEditionMap = new HashMap<String,String>();
    public static Map<String, String> serverDeploymentMap = new HashMap<String,String>();
    
    static {
        serverEditionMap.put("S", STANDARD);
        serverEditionMap.put("E", ENTERPRISE);
        serverEditionMap.put("D", DEVELOPMENT);
        serverEditionMap.put("T", EVALUATION);
        
        serverDeploymentMap.put("S", STANDALONE);
        serverDeploymentMap.put("J", J2EE);
    }

    /**
     * Field order: version, previous update, CPU frequency, CPU count, edition letter, deployment
     * letter, local count, remote count, encoded OS and secure profile. A double CPU frequency
     * prints as, for example, "2400.0". No field except OS may contain ':', or parseInfo's
     * positions shift. An empty edition or deployment string makes substring throw.
     */
    protected static String createInfo(String cfVersion, String previousUpdate, double cpuFreq,
            int numCPUs, String serverEdition, String deploymentType, 
            int localInstCount, int remoteInstCount, String osInfo, String secureProfile) throws UnsupportedEncodingException {
        String result = "";
        result += cfVersion + ":";
        result += previousUpdate + ":";
        result += cpuFreq + ":";
        result += numCPUs + ":";
        // "Evaluation" starts with "E", the same letter as Enterprise, so "T" keeps the two apart
        // and matches serverEditionMap; the check ignores case.
        if(serverEdition.equalsIgnoreCase(EVALUATION))
            result += "T" + ":";
        else
            result += serverEdition.substring(0, 1) + ":";
        
        result += deploymentType.substring(0, 1) + ":";
        result += localInstCount + ":";
        result += remoteInstCount + ":";
        result += urlSafeBase64Encode(osInfo) + ":";
        result += secureProfile;
        result = urlSafeBase64Encode(result);
        return result;
    }
    
    /**
     * Needs at least ten ':'-separated fields after decoding, or indexing past the end of the
     * array throws. Values stay strings; for example, NUM_CPUS is "4", not a number.
     */
    public static Struct parseInfo(String info) {
        int index = 0;
        info = urlSafeBase64Decode(info);
        Struct infos = new Struct();
        
        if(info != null && (info == null || info.length() > 0)) {
            String[] results = info.split(":");
            
            infos.put(MAJOR_VERSION, results[index++]);
            infos.put(PREVIOUS_UPDATE, results[index++]);
            infos.put(CPU_FREQ, results[index++]);
            infos.put(NUM_CPUS, results[index++]);
            infos.put(SERVER_EDITION, serverEditionMap.get(results[index++]));
            infos.put(SERVER_DEPLOYMENT, serverDeploymentMap.get(results[index++]));
            infos.put(LOCAL_INSTANCES, results[index++]);
            infos.put(REMOTE_INSTANCES, results[index++]);
            infos.put(OS, urlSafeBase64Decode(results[index++])); //the OS field is base64 encoded on its own in createInfo
            infos.put(SECUREPROFILE, results[index++]);
            
            return infos;
        }
        
        return null;
    }
    
    /**
     * Uses UTF-8 so the bytes do not depend on the platform; the default charset is only a
     * fallback.
     */
    private static String urlSafeBase64Encode(String str) {
        //set charset
        byte[] bytes;
        try {
            bytes = str.getBytes(UTF_8);
        } catch (UnsupportedEncodingException e) {
            bytes = str.getBytes();
        }
        
        String encoded = Base64Encoder.encode(bytes);
        encoded = replaceURLEncode(encoded);
        return encoded;
    }
    
    /**
     * Padding is fixed and the standard alphabet restored before decoding, which reverses
     * urlSafeBase64Encode step by step.
     */
    private static String urlSafeBase64Decode(String encoded) {
        String decoded;
        try {
            encoded = Base64Encoder.fixPadding(encoded);
            encoded = replaceURLDecode(encoded);
            decoded = new String(Base64Encoder.decode(encoded), UTF_8);
        } catch (UnsupportedEncodingException e) {
            decoded = new String(Base64Encoder.decode(encoded));
        }
        return decoded;
    }
    
    /**
     * Applied after encoding; replaceURLDecode is its exact inverse, because '-' and '_' never
     * appear in standard base64 output.
     */
    private static String replaceURLEncode(String encoded) {
        encoded = encoded.replaceAll(PLUS, DASH);
        encoded = encoded.replaceAll(SLASH, UNDERSCORE);
        return encoded;
    }
    private static String replaceURLDecode(String encoded) {
        encoded = encoded.replaceAll(DASH, PLUS);
        encoded = encoded.replaceAll(UNDERSCORE, SLASH);
        return encoded;
    }
}
