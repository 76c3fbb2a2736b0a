package coldfusion.server;

import coldfusion.tagext.io.FileUtils;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpdateUtil {

	/**
	 * Cached for the life of the class, so once set, later rootDir arguments are ignored. While it
	 * stays null, each call rereads the file.
	 */
	private static String updateLevel = null;

	private static final String UPDATES_DIR = "hf-updates";
	
	private static final String UPDATES_INFO_XML = "updates.xml";

	/**
	 * This will give the update level of installed CF, if any patch is installed. 
	 * If no patch is installed then it will return "0".
	 *  
	 * @param rootDir abs location of the root dir for the installation.
	 * @return installed CF update level.
	 */
	
	public static String getUpdateLevel(String rootDir) {
		
		if (updateLevel == null) {
			String updateInfoFilePath = rootDir + File.separator + UPDATES_DIR
					+ File.separator + UPDATES_INFO_XML;
			try {

				String content = FileUtils.readFile(updateInfoFilePath, "UTF-8");

				InputSource source = new InputSource(new StringReader(content));

				// External general and parameter entities are turned off so parsing never resolves
				// them.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				DocumentBuilder builder = factory.newDocumentBuilder();

				Document doc = builder.parse(source);

				NodeList nodes = doc.getElementsByTagName("cfhf_updatelevel");

				if (nodes != null) {
					// Keeps the numerically highest level but returns its original trimmed text.
					// Example: levels 3, 12 and 7 give "12". Levels of 0 or below are never
					// chosen.
					int highestLevel = 0;
					String updateLevelStr = null;
					for (int i = 0; i < nodes.getLength(); i++) {
						Node node = nodes.item(i);

						updateLevelStr = node.getFirstChild().getNodeValue()
								.trim();
						int level = Integer.parseInt(updateLevelStr);
						if (level > highestLevel) {
							highestLevel = level;
							updateLevel = updateLevelStr;
						}
					}
				}

			} catch (Throwable t) {
			}
		}

		return (updateLevel != null ? updateLevel : "0");
	}
}
