// Stand-in for the installer host's API: the installer variables, localized texts and services a custom action uses.
package com.zerog.ia.api.pub;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Variables are stored by name without the surrounding dollar signs, so "$A$" and "A" name the
 * same variable. Proxies made on one map share their variables.
 */
public class InstallerProxy {

	private static final Pattern REFERENCE = Pattern.compile("\\$(\\w+)\\$");

	protected final Map<String, Object> variables;
	private final GUIAccess gui;

	public InstallerProxy(Map<String, Object> variables, GUIAccess gui) {
		this.variables = variables;
		this.gui = gui;
	}

	/**
	 * Replaces each $NAME$ in the text by the variable's value, itself substituted. A variable that
	 * is not set gives "".
	 */
	public String substitute(String text) {
		Matcher m = REFERENCE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : substitute(value.toString())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public void setVariable(String name, Object value) {
		variables.put(name.replace("$", ""), value);
	}

	/**
	 * The localized text of the key from the custom.properties bundle on the class path, in the
	 * language of $INSTALLER_LOCALE$; null when there is none.
	 */
	public String getValue(String key) {
		try {
			Locale locale = Locale.forLanguageTag(substitute("$INSTALLER_LOCALE$"));
			return ResourceBundle.getBundle("custom", locale).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * A new CustomError, or the host window's GUIAccess (null when no window is shown).
	 */
	public Object getService(Class service) {
		if (service == CustomError.class) {
			return new CustomError();
		}
		return service == GUIAccess.class ? gui : null;
	}
}
