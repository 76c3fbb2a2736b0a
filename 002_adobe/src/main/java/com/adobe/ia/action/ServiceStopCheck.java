/*
 * Checks for administrator rights on Windows by trying to stop a fixed service with sc during
 * install; uninstall does nothing.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class ServiceStopCheck extends CustomCodeAction {
	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy proxy) throws InstallException {
		String command = "sc stop \"ColdFusion 10 Application Server\"";
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");
		if (isWindows.equals("true")) {
			String output = Executes.exec(command, true);
			// Only output containing "denied" marks the user as non-admin; any other result,
			// including a successful stop, sets $IS_ADMIN$ to "true". Non-Windows runs leave the
			// variable unset.
			if (output.contains("denied"))
				installerProxy.setVariable("$IS_ADMIN$", "false");
			else
				installerProxy.setVariable("$IS_ADMIN$", "true");
		}
	}

	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
	}
}
