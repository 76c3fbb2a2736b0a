// Stand-in for the installer host's API: the host window's controls that a panel may drive.
package com.zerog.ia.api.pub;

import javax.swing.JButton;

public class GUIAccess {

	private final JButton nextButton;

	public GUIAccess(JButton nextButton) {
		this.nextButton = nextButton;
	}

	public void setNextButtonEnabled(boolean enabled) {
		nextButton.setEnabled(enabled);
	}
}
