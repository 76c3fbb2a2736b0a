// Stand-in for the installer host's API: the container of a custom panel, which the host shows in its window.
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

/**
 * The host sets customCodePanelProxy, then calls setupUI before it shows the panel and
 * okToContinue when Next is pressed.
 */
public abstract class CustomCodePanel extends JPanel {

	public CustomCodePanelProxy customCodePanelProxy;

	public abstract boolean setupUI(CustomCodePanelProxy customCodePanelProxy);

	public abstract boolean okToContinue();

	public abstract String getTitle();
}
