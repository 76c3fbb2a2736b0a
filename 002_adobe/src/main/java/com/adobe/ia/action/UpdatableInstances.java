/*
 * Works out which server instances still need the hotfix being installed. It builds a map of
 * instance name to root directory: a single default instance for a J2EE install, otherwise the map
 * read from the server instances XML. It then parses each instance's updates XML for the highest
 * cfhf_updatelevel among its item elements. Instances already at or above the installer's level
 * are dropped from the map. The highest level over all instances goes into
 * $INSTALLED_UPDATE_LEVEL$, and the names left either become a comma-separated $UPDABLE_INSTANCES$
 * or, if none are left, $UPDATED_ALREADY$ is set to true.
 */
package com.adobe.ia.action;

import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdatableInstances extends CustomCodeAction {

	/**
	 * Instance name to instance root directory; rebuilt on each install call and shrunk in place
	 * as up-to-date instances are removed.
	 */
	Map<String,String> instMap = null;
    
        @Override
	public String getInstallStatusMessage() {
		return null;
	}

        @Override
	public String getUninstallStatusMessage() {
		return null;
	}

        @Override
	public void install(InstallerProxy proxy) throws InstallException {
		
                String installerType = proxy.substitute("$INSTALLER_TYPE_1$");
				String j2eeConst = proxy.substitute("$J2EE_CONST$");
				String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
				String cfInstRoot =  installerProxy.substitute("$CF_INSTANCE_ROOT$");
				
				// Held as a string but always compared as an integer; "0" means no instance has
				// reported an update level yet.
				String highestUpdateLevelOfAllInstances = "0";
				
		
                // J2EE case: only the default instance, rooted at $CF_INSTANCE_ROOT$, is checked.
                if(j2eeConst.equals(installerType)){
                	instMap = new HashMap<String, String>();
                	instMap.put(defaultInstName, cfInstRoot);
                }
                else{
                	
                	String servInstXML = proxy.substitute("$SERVER_INST_XML$");
                    instMap = InstanceList.getInst(servInstXML);
                }
                
                	String relUpdatesPath = proxy.substitute("$HF_UPDATES_XML$");
                	String installerUpdateLevel = proxy.substitute("$HOTFIX_UPDATELEVEL$");
                	Set<String> instSet1 = instMap.keySet();
            		// The keys are copied to an array first so that entries can be removed from
            		// instMap inside the loop without disturbing the iteration.
            		String[] instanceList1 = instSet1.toArray(new String[0]);
            		 
            		for(int i=0;i<instanceList1.length;i++){
            			
            			String instPath = instMap.get(instanceList1[i]);
                    	// $HF_UPDATES_XML$ is relative to each instance root, e.g. root
                    	// /opt/x/inst1 and "lib/updates.xml" give /opt/x/inst1/lib/updates.xml.
                    	String updatesPath = instPath + "/" + relUpdatesPath;
                    	
                    		{
                    			DocumentBuilderFactory dbFactory   = null;
	                			DocumentBuilder dBuilder = null;
    					
	                			// Stays "0" when the file is absent or yields no items, so such an
	                			// instance counts as having no update installed.
	                			String highestUpdateLevel = "0";
	                			
	                			//Updates file exists?
	                			if(new File(updatesPath).exists() == true) {
	                			
    	      			  	    	try {
	                			  	            dbFactory = DocumentBuilderFactory.newInstance();
	                			  	            //Do not resolve external entities
	                			  	            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	                			  	            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	                			  	            dBuilder = dbFactory.newDocumentBuilder();
	                			  	            Document doc = dBuilder.parse(updatesPath);
	                			  	             
	                			  	            //optional, but recommended
	                			  	            doc.getDocumentElement().normalize();
	                			  	             
	                			  	            // Every item element anywhere in the document is
	                			  	            // read, not only direct children of the root.
	                			  	            NodeList nList = doc.getElementsByTagName("item");
	                			  	             
	                			  	            for (int temp = 0; temp < nList.getLength(); temp++) {
	                			  	                Node nNode = nList.item(temp);
	                			  	                	
	                			  	                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
	                			  	             
	                			  	                	Element eElement = (Element) nNode;
	                			  	             
		                			  	                String updateLevel = getTagValue("cfhf_updatelevel", eElement);
		                			  	                
		                			  	                // Compared numerically, e.g. levels "3", "12", "7"
		                			  	                // leave 12, where a string comparison would pick
		                			  	                // "7". A non-numeric level throws, and the generic
		                			  	                // catch below ends the scan keeping the highest
		                			  	                // level found so far.
		                			  	                if(Integer.parseInt(updateLevel) > Integer.parseInt(highestUpdateLevel))
		                			  	                	highestUpdateLevel = updateLevel;
	                			  	             
	                			  	                }
	                			  	            }
	                			  	        } catch (ParserConfigurationException e) {
	                			  	            // Parse failures are only printed; the instance
	                			  	            // keeps whatever level was reached before the
	                			  	            // failure.
	                			  	            e.printStackTrace();
	                			  	        } catch (IOException e) {
	          				  					e.printStackTrace();
	          								} catch (SAXException e) {
	          				  					e.printStackTrace();
	          								}catch (Exception e) {
	          				  					e.printStackTrace();
	          								}
                    				}
					
            			  	                
            			  	                try
            			  	                {
            			  	                	// Keeps the maximum across instances, e.g. instances
            			  	                	// at 5 and 9 leave 9.
            			  	                	if(Integer.parseInt(highestUpdateLevel) > Integer.parseInt(highestUpdateLevelOfAllInstances))
	      			  	                				highestUpdateLevelOfAllInstances = highestUpdateLevel;	
            			  	                }catch (NumberFormatException e)
            			  	                {
            			  	                	
            			  	                }
            			  	                
            			  	                // Set after every instance, so the value left at the
            			  	                // end is the maximum over all instances.
            			  	                installerProxy.setVariable("$INSTALLED_UPDATE_LEVEL$", highestUpdateLevelOfAllInstances);
            			  	                
                    			//is this update already installed in given instance ?
                    			if(Integer.parseInt(installerUpdateLevel) <= Integer.parseInt(highestUpdateLevel)) {
                    				
                    				// For example, installer level 10 with instance level 10
                    				// removes the instance; instance level 9 keeps it as
                    				// updatable.
                    				instMap.remove(instanceList1[i]);
                    			}
                    		}
            		}
            		
					
					// Empty when every instance already has this level or newer, or when the
					// instance map had no entries to begin with.
					if(instMap.isEmpty() == true ) {
						
							proxy.setVariable("$UPDATED_ALREADY$", true);

					}	
					else {
							
					Set<String> instSet = instMap.keySet();
	            		String[] instanceList = instSet.toArray(new String[0]);
	            		// Joins names with commas and no trailing comma, e.g. keys a, b, c give
	            		// "a,b,c"; the order is that of the map's key set.
	            		String instanceListSingle = "";

	            		for(int i=0;i<instanceList.length;i++){
	            			
	            			if(i==instanceList.length - 1){
	            				instanceListSingle = instanceListSingle + instanceList[i];
	            			}
	            				
	            			else{
	            				instanceListSingle = instanceListSingle + instanceList[i] + ",";
	            			}
						}
            		 
	            		proxy.setVariable("$UPDABLE_INSTANCES$", instanceListSingle);
					}
					
	}

						/**
						 * Returns the trimmed text of the first child node of the first descendant
						 * named sTag. If the tag is absent or empty, the chained calls throw
						 * NullPointerException, which install's generic catch absorbs.
						 */
						private static String getTagValue(String sTag, Element eElement) {   

							NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();
							 
							//This is actual code for reading the tag.
							Node nValue = nlList.item(0); 
					 
							return nValue.getNodeValue().trim(); 
					 
						}

        @Override
	public void uninstall(UninstallerProxy uninstallerProxy)
			throws InstallException {

	}

}
