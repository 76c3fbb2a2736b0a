package com.adobe.utils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the server instances XML: each server element's name and directory. A relative directory
 * is resolved against the folder of the XML file.
 */
public class InstanceList {

	/**
	 * Maps each instance name to its instance root, in the order of the file. A file that cannot be
	 * read gives the instances read so far, none when it is missing.
	 */
	public static Map<String, String> getInst(String servInstXML) {
		Map<String, String> instMap = new LinkedHashMap<String, String>();
		try {
			File xmlFile = new File(servInstXML);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile);
			NodeList servers = doc.getElementsByTagName("server");
			for (int i = 0; i < servers.getLength(); i++) {
				Element server = (Element) servers.item(i);
				String name = server.getElementsByTagName("name").item(0).getTextContent().trim();
				File dir = new File(server.getElementsByTagName("directory").item(0).getTextContent().trim());
				if (!dir.isAbsolute()) {
					dir = new File(xmlFile.getAbsoluteFile().getParentFile(), dir.getPath());
				}
				instMap.put(name, dir.toPath().normalize().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instMap;
	}
}
