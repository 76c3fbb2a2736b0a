/*
 * Adds this hotfix's entry to, and removes it from, the updates XML file of each server instance
 * in the installer's comma-separated instance list. Both install and uninstall build a map from
 * instance name to instance root, then derive each instance's file path by swapping the default
 * instance root for that instance's root. Install works on text: it copies lines up to the closing
 * updates tag, appends the filled item template once and rewrites the file. Uninstall parses the
 * file as DOM, removes the first item whose cfhf_id equals the hotfix id, and writes the result
 * back.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUpdate extends CustomCodeAction {

	/**
	 * Item template path, hotfix id and instance XML path, resolved when the object is created and
	 * shared by install and uninstall.
	 */
	String itemXML = installerProxy.substitute("$UPDATEITEM_XML$");
	String hotfixID = installerProxy.substitute("$HOTFIX_NAME$");
	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");

	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public void install(InstallerProxy installerProxy)throws InstallException {


		String cfVersion 		= installerProxy.substitute("$COLDFUSION_VERSION$");
		String hfShortUIName 	= installerProxy.substitute("$HOTFIX_UI_NAME$");
		String installTimeDate 	= installerProxy.substitute("$INSTALL_TIMEDATE$");
		String hotfixUpdateLevel= installerProxy.substitute("$HOTFIX_UPDATELEVEL$");
		String hotfixTechnoteUrl= installerProxy.substitute("$HOTFIX_TECHNOTE_URL$");
		String hotfixType		= installerProxy.substitute("$HOTFIX_TYPE$");
		String hotfixDescription= installerProxy.substitute("$HOTFIX_DESCRIPTION$");

		Map instMap = null;
		String installerType	= installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst		= installerProxy.substitute("$J2EE_CONST$");
		String cfInstRoot		= installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String defaultInstName	= installerProxy.substitute("$CF_DEF_INST_NAME$");
		String installStatus	= installerProxy.substitute("$INSTALL_SUCCESS$");

		// Nothing is recorded when the install status is missing or marks a fatal error.
		if(installStatus == null || installStatus.equals("FATAL_ERROR")){
			return;
		}

		// The J2EE installer type has a single instance, the default name mapped to cfInstRoot;
		// other types read the map from servInstXML.
		if(j2eeConst.equals(installerType)){
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		}
		else{
			instMap = InstanceList.getInst(servInstXML);
		}

		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		// StringTokenizer skips empty tokens, so a list like a,,b yields two names, each trimmed
		// below.
		StringTokenizer instTokens = new StringTokenizer(instList, ",");
		while(instTokens.hasMoreTokens()){

			// Both paths are re-read for every instance because the replace below works on the
			// default path; the previous result would no longer contain cfInstRoot.
			String updatesXML      = installerProxy.substitute("$UPDATES_XML$");
			String installLogDir      = installerProxy.substitute("$INSTALL_LOG_DIR$");
			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String)instMap.get(instanceName);
			// Example: with cfInstRoot /srv/main and current root /srv/inst2,
			// /srv/main/lib/updates.xml becomes /srv/inst2/lib/updates.xml.
			updatesXML = updatesXML.replace(cfInstRoot, currentInstRoot);
			installLogDir = installLogDir.replace(cfInstRoot, currentInstRoot);

			File file = new File(updatesXML);
			File item = new File(itemXML);
			StringBuffer sb=null;

			BufferedReader buff=null;

			try {
				FileReader filereader = new FileReader(file);
				buff = new BufferedReader(filereader);
			} catch (IOException e) {
				e.printStackTrace();
				// An unreadable updates file aborts the whole action.
				throw new InstallException();
			}

			sb = new StringBuffer();

			String line = null;

			// If no line holds the closing tag, the loop ends at end of file and the file is not
			// rewritten.
			while (true) {
				try {
					line = buff.readLine();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(line==null){
					break;
				}

				// The line with the closing tag is not copied; a bare </updates> takes its place
				// and nothing after it is kept.
				if(line.contains("</updates>"))
				{
					try{
						FileReader itemreader = new FileReader(item);
						BufferedReader itembuff = new BufferedReader(itemreader);

						StringBuffer itemsb = new StringBuffer();
						String line1 = null;

						while(true){
							line1 = itembuff.readLine();
							if(line1 == null){
								break;
							}
							itemsb.append(line1+"\n");
						}
						itembuff.close();

						// A plain substring test on the content so far; when the hotfix id already
						// appears anywhere, the item is not added again, yet placeholders are
						// still filled and the file rewritten.
						if(!sb.toString().contains(hotfixID)){
							sb.append(itemsb);
						}
						sb.append("</updates>");
						String xml = sb.toString();

						// Placeholders are filled across the whole document, including entries
						// copied from the existing file.
						xml = xml.replace("$COLDFUSION_VERSION$", cfVersion);
						xml = xml.replace("$HOTFIX_UI_NAME$", hfShortUIName);
						xml = xml.replace("$HOTFIX_NAME$", hotfixID);
						xml = xml.replace("$HOTFIX_UPDATELEVEL$", hotfixUpdateLevel);
						xml = xml.replace("$HOTFIX_TECHNOTE_URL$", hotfixTechnoteUrl);
						xml = xml.replace("$HOTFIX_TYPE$", hotfixType);
						xml = xml.replace("$HOTFIX_DESCRIPTION$", hotfixDescription);
						xml = xml.replace("$INSTALL_TIMEDATE$", installTimeDate);
						xml = xml.replace("$INSTALL_LOG_DIR$", installLogDir);

						// Opened only once the item is read and every line before the closing tag
						// is in sb, since opening truncates the file.
						FileWriter fstream = new FileWriter(file);
						BufferedWriter outobj = new BufferedWriter(fstream);
						try {
							outobj.write(xml);
						} finally {
							outobj.close();
						}
						// Stops reading once the file has been rewritten.
						break;
					}
					catch(Exception e)
					{
						System.err.println("Error: " + e.getMessage());
						// A failure reading the template or writing the file aborts the action.
						throw new InstallException();
					}

				}
        		sb.append(line + "\n");
			}
			try {
				buff.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void uninstall(UninstallerProxy uninstallerProxy)
			throws InstallException {

		Map instMap = null;
		String installerType	= installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst		= installerProxy.substitute("$J2EE_CONST$");
		String cfInstRoot		= installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String defaultInstName	= installerProxy.substitute("$CF_DEF_INST_NAME$");

		// Same instance map as in install.
		if(j2eeConst.equals(installerType)){
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		}
		else{
			instMap = InstanceList.getInst(servInstXML);
		}

		String instList		= installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList, ",");

		while(instTokens.hasMoreTokens()){

			// Re-read per instance for the same reason as in install.
			String updatesXML      = installerProxy.substitute("$UPDATES_XML$");
			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String)instMap.get(instanceName);
			updatesXML = updatesXML.replace(cfInstRoot, currentInstRoot);

			try {

				File fXmlFile = new File(updatesXML);
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// no external entities or DTDs are loaded while parsing
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(fXmlFile);
				// Merges adjacent text nodes, so getTagValue finds the whole id in a single first
				// child.
				doc.getDocumentElement().normalize();

				// Matches item elements at any depth, in document order.
				NodeList itemlists = doc.getElementsByTagName("item");
				Element eElement=null;
				Node nNode = null;
				boolean hasNode=false;
				for (int temp = 0; temp < itemlists.getLength(); temp++) {

					nNode = itemlists.item(temp);

					eElement = (Element) nNode;

					String cfhfId= getTagValue("cfhf_id", eElement);

					// Only the first item with a matching id is removed.
					if(cfhfId!=null && cfhfId.equals(hotfixID)){
						hasNode = true;
						break;
					}

				}
				if(hasNode){
					// The matched item must be a direct child of the root element, since
					// removeChild accepts only children of the node it is called on.
					doc.getDocumentElement().removeChild(nNode);
					// The file is rewritten only when a matching item was found.
					writeXmlFile(doc,updatesXML);
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serializes the whole document to filename, replacing the file's contents.
	 */
	public static void writeXmlFile(Document doc, String filename) {
		try {
			Source source = new DOMSource(doc);

			File file = new File(filename);

			Result result = new StreamResult(file);

			// Identity transform. Configuration and write errors are printed, as uninstall's other
			// errors are.
			Transformer xformer = TransformerFactory.newInstance().newTransformer();

			xformer.transform(source, result);

		}catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value of the first child of the first sTag element under eElement; for
	 * <cfhf_id>hf1</cfhf_id> it returns hf1. Expects that element to exist and to have content.
	 */
	private static String getTagValue(String sTag, Element eElement) {
		NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
		Node nValue = nlList.item(0);
		return nValue.getNodeValue();
	}
}
