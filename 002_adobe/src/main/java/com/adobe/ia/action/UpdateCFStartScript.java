/*
 * Makes an edited copy of each selected instance's start script for hotfix use, on non-J2EE
 * installs where the file separator is '/'. For every name in $INSTANCE_LIST$, it reads that
 * instance's bin/coldfusion and writes bin/coldfusion_hf, executable by all users. While reading,
 * it stores the RUNTIME_USER value in $SERVER_RUNTIME_USER$. The copy drops the su wrappers around
 * the start, stop and status commands (except on SunOS/Solaris) and the block that exits when the
 * user is not root. Instance roots come from the map read from the server instances XML.
 */
package com.adobe.ia.action;

import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;

public class UpdateCFStartScript extends CustomCodeAction {

	/**
	 * Evaluated when the action object is constructed, before install runs.
	 */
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
    public void install(InstallerProxy installerProxy) throws InstallException {
        
        // Raw Map; its values are cast to String when looked up.
        Map instMap = null;
                
                String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
                String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
                String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
                String cfInstRoot =  installerProxy.substitute("$CF_INSTANCE_ROOT$");
                
               
                
                //Nothing to do for J2EE deployment
                if(!j2eeConst.equals(installerType)){
		
			instMap = InstanceList.getInst(servInstXML);
			
			String instList = installerProxy.substitute("$INSTANCE_LIST$");
                
			// Names are comma-separated and trimmed, e.g. "inst1, inst2" yields "inst1" and
			// "inst2".
			StringTokenizer instTokens = new StringTokenizer(instList , ",");
                
                
			while(instTokens.hasMoreTokens())
			{
				String instanceName = instTokens.nextToken().trim();
				String currentInstRoot = (String)instMap.get(instanceName);
				
                // Paths are built under cfInstRoot and then re-rooted by replacing that prefix
                // with the instance's own root, e.g. /opt/cf/inst1 and instance root /opt/cf/inst2
                // give /opt/cf/inst2/bin/coldfusion.
                String srcUnixServerStartScript = cfInstRoot + "/bin/coldfusion";
                String newUnixServerHFStartScript = cfInstRoot + "/bin/coldfusion_hf";
                
                srcUnixServerStartScript = srcUnixServerStartScript.replace(cfInstRoot, currentInstRoot);
                newUnixServerHFStartScript = newUnixServerHFStartScript.replace(cfInstRoot, currentInstRoot);
               
                File unixServerHFStartScriptFile = new File(newUnixServerHFStartScript);
                
               
                // Hosts with a backslash separator are skipped; the J2EE test repeats the outer
                // one.
                if(File.separatorChar == '/' && !j2eeConst.equals(installerType))
		{
			
			FileReader confReader = null;
			BufferedReader confbuff = null;
			
			try
			{
				confReader = new FileReader(srcUnixServerStartScript);

				confbuff = new BufferedReader(confReader);

				String line;

				StringBuffer confsb = new StringBuffer();

				while((line=confbuff.readLine())!=null)
				{
                    // For example, RUNTIME_USER="nobody" yields nobody; if several lines match,
                    // the last one wins.
                    if(line!=null && line.contains("RUNTIME_USER="))
                    {
                    	String runtimeUser = line;
                    	runtimeUser = runtimeUser.replace("RUNTIME_USER=", "");
                    	runtimeUser = runtimeUser.replace("\"", "");
                    	installerProxy.setVariable("$SERVER_RUNTIME_USER$", runtimeUser);
                    }
                    
					// Lines are rejoined with \n, so the copy uses \n endings and ends with a
					// newline.
					confsb.append(line+"\n");
				}
                                
                                String configUpdated = confsb.toString();
                                String osName = System.getProperty("os.name").toLowerCase();
                                if(osName != null && !osName.contains("sunos") && !osName.contains("solaris"))
                                {
                                    // These pairs strip the opening su or $SUCMDFILE prefix and
                                    // the matching closing quote after -start &, -stop and
                                    // -status, so the commands run directly as the invoking user.
                                    configUpdated = configUpdated.replace("$SUCMDFILE -s /bin/sh $RUNTIME_USER -c \"", "");
                                    configUpdated = configUpdated.replace("su $RUNTIME_USER -c \"", "");
                                    configUpdated = configUpdated.replace("-start &\"", "-start &");
                                    configUpdated = configUpdated.replace("-stop\"", "-stop");
                                    configUpdated = configUpdated.replace("-status\"", "-status");
                                
                                }
				                                
                                // Matches only when the script has exactly this text with \n line
                                // breaks and tab indentation; otherwise the root check stays in
                                // the copy.
                                configUpdated = configUpdated.replace("elif [ ! $ID -eq 0 ]; then\n\techo \"You must be root to start ColdFusion .\"\n\texit 1", "");

					// The two-argument overload writes with the platform default charset;
					// setExecutable(true, false) grants execute permission to all users, not only
					// the owner.
					FileUtils.writeStringToFile(unixServerHFStartScriptFile, configUpdated);   
					unixServerHFStartScriptFile.setExecutable(true, false);
            		}
            		catch(Exception e)
            		{
            			// Any failure for one instance is only printed, and the loop moves on to
            			// the next name.
            			System.err.println("Error: "+ e.getMessage());
            		}
                	finally
                	{
                		// Both streams are closed, and a close failure is only reported.
                		try{
                			if(confReader != null)
                				confReader.close();
                			if(confbuff != null)
                				confbuff.close();
                		}
                		catch(IOException e)
                		{
                			System.err.println("Error: "+ e.getMessage());
                		}
                	}
				}
			}
		}                        
    }

    @Override
    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {

    }

}
