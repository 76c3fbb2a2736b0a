/*
 * Applies per-instance configuration edits during install and reverses the jvm.config edit during
 * uninstall. Install and uninstall both first build a map from instance name to instance root. For
 * the J2EE installer type the map holds only the default instance, at the instance-root variable;
 * otherwise InstanceList builds it from the server-instances XML path. Each comma-separated name
 * in the instance list is then looked up. Template paths under the default root are rewritten to
 * that instance's root before CopyUtils backs up and edits the file.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class UpdateConfigs extends CustomCodeAction {

    /**
     * Read when the object is constructed, from the inherited proxy; install and uninstall both
     * pass it to InstanceList.getInst.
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
        Map instMap = null;
        String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
        String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
        String webRoot = installerProxy.substitute("$DOC_ROOT$");
        String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
        String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");

        // get the Map of Instances
        if (j2eeConst.equals(installerType)) {
            instMap = new HashMap();
            instMap.put(defaultInstName, cfInstRoot);
        } else {
            instMap = InstanceList.getInst(servInstXML);
        }

        String instList = installerProxy.substitute("$INSTANCE_LIST$");
        // Names are split on commas and trimmed, so "cfusion, inst2" yields "cfusion" and "inst2";
        // an empty list runs no iterations.
        StringTokenizer instTokens = new StringTokenizer(instList, ",");
        while (instTokens.hasMoreTokens()) {
            String instanceName = instTokens.nextToken().trim();
            // A name absent from the map gives null, and the String.replace calls below then throw
            // NullPointerException.
            String currentInstRoot = (String) instMap.get(instanceName);
            String JVMConfBackUpDir = installerProxy.substitute("$JVMCONF_BACKUP_DIR$");
            String srcJVMConfFile = cfInstRoot + "/bin/jvm.config";
            String srcServerStartScriptFile = cfInstRoot + "/bin/coldfusion";

            // Modifying directory paths
            JVMConfBackUpDir = JVMConfBackUpDir.replace(cfInstRoot, currentInstRoot);
            // Every occurrence of the default root is swapped: with root "/opt/cf/cfusion" and
            // instance root "/opt/cf/inst2", "/opt/cf/cfusion/bin/jvm.config" becomes
            // "/opt/cf/inst2/bin/jvm.config".
            srcJVMConfFile = srcJVMConfFile.replace(cfInstRoot, currentInstRoot);
            srcServerStartScriptFile = srcServerStartScriptFile.replace(cfInstRoot, currentInstRoot);

            // Update java.library.path in jvm.config on Windows
            if (File.separatorChar == '\\' && !j2eeConst.equals(installerType)) {
                // Runs only when the path separator is a backslash and the installer is not J2EE;
                // the copy comes before the edit so the backup keeps the unedited jvm.config.
                CopyUtils.copyFileToFolder(srcJVMConfFile, JVMConfBackUpDir, installerProxy);
                CopyUtils.updateFile(srcJVMConfFile, "java.library.path=", "java.library.path={application.home}/jintegra/bin," + "{application.home}/jintegra/bin/international,",
                        "{application.home}/jintegra/bin", false, defaultInstName, instanceName);
            }

            // Modify RUNTIME_USER for Linux
            if (System.getProperty("os.name").contains("Linux") && !j2eeConst.equals(installerType)) {
                // Back up files
                CopyUtils.copyFileToFolder(srcServerStartScriptFile, JVMConfBackUpDir, installerProxy);

                // Modify files
                CopyUtils.updateFile(srcServerStartScriptFile, "CFSTATUS='su $RUNTIME_USER -c", "CFSTATUS='$SUCMDFILE -s /bin/sh $RUNTIME_USER -c",
                        "CFSTATUS='$SUCMDFILE -s /bin/sh $RUNTIME_USER -c", false, defaultInstName, instanceName);
            }

            // Modifying web.xml
            String webRootBackUpDir = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");

            // The web.xml edits run for every instance regardless of operating system or installer
            // type. The path is built from the document-root variable, so the root swap below
            // changes it only when that path lies under the default instance root.
            String srcWebXMLFile = webRoot + "/WEB-INF/web.xml";

            // Modifying directory paths
            webRootBackUpDir = webRootBackUpDir.replace(cfInstRoot, currentInstRoot);
            srcWebXMLFile = srcWebXMLFile.replace(cfInstRoot, currentInstRoot);

            // Back up files
            CopyUtils.copyFileToFolder(srcWebXMLFile, webRootBackUpDir, installerProxy);

            // Modify web.xml to support GZip Filter
            CopyUtils.updateFile(srcWebXMLFile, "<param-value>coldfusion.rest.servlet.CFUriConnegFilter;coldfusion.rest.servlet.CFRequestFilter</param-value>",
                    "<param-value>coldfusion.rest.servlet.CFUriConnegFilter;com.sun.jersey.api.container.filter.GZIPContentEncodingFilter;coldfusion.rest.servlet.CFRequestFilter</param-value>",
                    "coldfusion.rest.servlet.CFUriConnegFilter;com.sun.jersey.api.container.filter.GZIPContentEncodingFilter", false, defaultInstName, instanceName);
            // A second edit on the same web.xml, targeting the response-filter parameter rather
            // than the request-filter one above; the single backup copy is taken before both
            // edits.
            CopyUtils.updateFile(srcWebXMLFile, "<param-value>coldfusion.rest.servlet.CFResponseFilter</param-value>",
                    "<param-value>coldfusion.rest.servlet.CFResponseFilter;com.sun.jersey.api.container.filter.GZIPContentEncodingFilter</param-value>",
                    "<param-value>coldfusion.rest.servlet.CFResponseFilter;com.sun.jersey.api.container.filter.GZIPContentEncodingFilter</param-value>", false, defaultInstName, instanceName);
        }
    }

    /**
     * Reverses only the jvm.config change, and only for non-J2EE installers; the start-script and
     * web.xml edits made by install are left as they are here.
     */
    @Override
    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
        // Every value here comes from the inherited installerProxy, not from uninstallerProxy.
        Map instMap = null;
        String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
        String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
        String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
        String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");

        // get the Map of Instances
        if (j2eeConst.equals(installerType)) {
            instMap = new HashMap();
            instMap.put(defaultInstName, cfInstRoot);
        } else {
            instMap = InstanceList.getInst(servInstXML);
        }

        String instList = installerProxy.substitute("$INSTANCE_LIST$");
        StringTokenizer instTokens = new StringTokenizer(instList, ",");
        while (instTokens.hasMoreTokens()) {
            String instanceName = instTokens.nextToken().trim();
            // Same lookup as in install, with the same null result for names missing from the map.
            String currentInstRoot = (String) instMap.get(instanceName);

            String srcJVMConfFile = cfInstRoot + "/bin/jvm.config";

            // Modifying directory paths
            srcJVMConfFile = srcJVMConfFile.replace(cfInstRoot, currentInstRoot);

            if (!j2eeConst.equals(installerType)) {
                // Passes empty texts with the flag set to true, unlike every install call, which
                // passes false; the default and current instance names go along as in install.
                CopyUtils.updateFile(srcJVMConfFile, "", "", "", true, defaultInstName, instanceName);
            }
        }
    }

}
