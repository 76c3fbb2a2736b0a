/*
 * Strips every double-quote character from the install directory, document root, instance root and
 * instance list variables, and writes each cleaned value back. Later actions that read these
 * variables then receive unquoted paths and names.
 */
package com.adobe.ia.customrule;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class DocRootValidate extends CustomCodeAction {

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
        String installHome = installerProxy.substitute("$USER_INSTALL_DIR$");
        String docRoot = installerProxy.substitute("$DOC_ROOT$");
        String instRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
        String instList = installerProxy.substitute("$INSTANCE_LIST$");

        // For example "\"/opt/my dir\"" becomes "/opt/my dir"; quotes anywhere in the value are
        // removed, not just the outer pair.
        installHome = installHome.replace("\"", "");
        installerProxy.setVariable("$USER_INSTALL_DIR$", installHome);

        docRoot = docRoot.replace("\"", "");
        installerProxy.setVariable("$DOC_ROOT$", docRoot);

        instRoot = instRoot.replace("\"", "");
        installerProxy.setVariable("$CF_INSTANCE_ROOT$", instRoot);

        instList = instList.replace("\"", "");
        installerProxy.setVariable("$INSTANCE_LIST$", instList);
    }

    /**
     * Nothing is undone on uninstall.
     */
    @Override
    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {

    }

}
