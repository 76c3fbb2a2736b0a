/*
 * Normalizes the selected instance list and picks the instance whose name goes into
 * $CF_INSTANCE_NAME$. With one instance, its trimmed name fills both variables. With several, the
 * default instance is chosen if it is listed, and the list is rewritten with trimmed names. With
 * none, nothing changes.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.StringTokenizer;

public class LoggableInstance extends CustomCodeAction {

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
		String userSelInstList = installerProxy.substitute("$INSTANCE_LIST$");

		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");

		StringTokenizer instTokens = new StringTokenizer(userSelInstList, ",");
		int noOfInsts = instTokens.countTokens();

		String curntInst = null;

		if (noOfInsts == 1) {
			curntInst = instTokens.nextToken();
			curntInst = curntInst.trim();
			installerProxy.setVariable("$INSTANCE_LIST$", curntInst);
			installerProxy.setVariable("$CF_INSTANCE_NAME$", curntInst);
		} else if (noOfInsts > 1) {
			// If the default name is absent, the loop ends on the last entry, which becomes the
			// current instance.
			while (instTokens.hasMoreTokens()) {
				curntInst = instTokens.nextToken();
				curntInst = curntInst.trim();
				if (curntInst.equals(defaultInstName)) {
					break;
				}
			}
			installerProxy.setVariable("$CF_INSTANCE_NAME$", curntInst);
			StringTokenizer instTokens2 = new StringTokenizer(userSelInstList, ",");

			// E.g. " a , main ,b" with default "main" gives $INSTANCE_LIST$ "a,main,b" and
			// $CF_INSTANCE_NAME$ "main".
			String instListTrimed = "";
			String curntInstance = "";
			int i = 0;
			while (instTokens2.hasMoreTokens()) {
				curntInstance = instTokens2.nextToken();
				curntInstance = curntInstance.trim();
				if (i == 0) {
					instListTrimed = curntInstance;
				} else {
					instListTrimed = instListTrimed + "," + curntInstance;
				}
				i++;
			}

			installerProxy.setVariable("$INSTANCE_LIST$", instListTrimed);
		}
	}

	@Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {

	}

}
