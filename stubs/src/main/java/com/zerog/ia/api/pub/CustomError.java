// Stand-in for the installer host's API: an error report that a custom action writes to the install log.
package com.zerog.ia.api.pub;

import java.util.logging.Logger;

public class CustomError {

	private static final Logger LOG = Logger.getLogger("com.zerog.ia.api.pub.CustomError");

	private String logDescription;
	private String remedialText;
	private final StringBuilder errors = new StringBuilder();

	public void setLogDescription(String logDescription) {
		this.logDescription = logDescription;
	}

	public void setRemedialText(String remedialText) {
		this.remedialText = remedialText;
	}

	public void appendError(String message, int severity) {
		errors.append(System.lineSeparator()).append("  [").append(severity).append("] ").append(message);
	}

	public void log() {
		LOG.severe(logDescription + errors + System.lineSeparator() + "  " + remedialText);
	}
}
