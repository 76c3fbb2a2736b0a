// Stand-in for the installer host's API: the proxy handed to a custom panel.
package com.zerog.ia.api.pub;

import java.util.Map;

public class CustomCodePanelProxy extends InstallerProxy {

	public CustomCodePanelProxy(Map<String, Object> variables, GUIAccess gui) {
		super(variables, gui);
	}

	/**
	 * The value as it was set, not substituted; null when the variable is not set.
	 */
	public Object getVariable(String name) {
		return variables.get(name.replace("$", ""));
	}
}
