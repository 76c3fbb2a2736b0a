// Stand-in for the installer host's API: the proxy handed to a custom action's uninstall.
package com.zerog.ia.api.pub;

import java.util.Map;

public class UninstallerProxy extends InstallerProxy {

	public UninstallerProxy(Map<String, Object> variables) {
		super(variables, null);
	}
}
