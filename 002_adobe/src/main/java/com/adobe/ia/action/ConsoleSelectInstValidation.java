/*
 * Checks that every instance selected in $INSTANCE_LIST$ appears in the comma-separated
 * $UPDABLE_INSTANCES$, comparing trimmed names; the first one that does not is stored in
 * $INVALID_INST$, and $IS_VALID_LIST$ is set to false.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ConsoleSelectInstValidation extends CustomCodeAction {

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
		String updatableInstList = installerProxy.substitute("$UPDABLE_INSTANCES$");

		StringTokenizer instSelTokens = new StringTokenizer(userSelInstList, ",");
		StringTokenizer instUpdatableTokens = new StringTokenizer(updatableInstList, ",");

		// Key and value are the same name; the map serves only for membership tests.
		Map<String, String> updatableListMap = new HashMap<String, String>();

		while (instUpdatableTokens.hasMoreElements()) {
			String updToken = instUpdatableTokens.nextToken();
			updToken = updToken.trim();
			updatableListMap.put(updToken, updToken);
		}

		int selCount = instSelTokens.countTokens();
		String[] selInsAr = new String[selCount];
		for (int i = 0; i < selInsAr.length; i++) {
			String instToken = (String) instSelTokens.nextElement();
			instToken = instToken.trim();
			// E.g. selected "a, b" against updatable "a,c" flags "b"; when all match, nothing is
			// set, so $IS_VALID_LIST$ keeps its earlier value.
			if (!updatableListMap.containsKey(instToken)) {
				installerProxy.setVariable("$INVALID_INST$", instToken);
				installerProxy.setVariable("$IS_VALID_LIST$", false);
				break;
			}
		}
	}

	@Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
	}
}
