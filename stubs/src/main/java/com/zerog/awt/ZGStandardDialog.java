// Stand-in for the installer host's API: a modal message box with one default button.
package com.zerog.awt;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the message, and the detail line below it when there is one. Pressing the default button
 * hides the dialog and makes getLastButtonPressed return 1.
 */
public class ZGStandardDialog extends JDialog {

	private final JButton defaultButton = new JButton("OK");
	private int lastButtonPressed = 0;

	public ZGStandardDialog(String message, String detail) {
		JPanel texts = new JPanel(new BorderLayout());
		texts.add(new JLabel(message), BorderLayout.NORTH);
		if (!detail.isEmpty()) {
			texts.add(new JLabel(detail), BorderLayout.SOUTH);
		}
		defaultButton.addActionListener(e -> {
			lastButtonPressed = 1;
			setVisible(false);
		});
		JPanel buttons = new JPanel();
		buttons.add(defaultButton);
		getContentPane().add(texts, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(defaultButton);
	}

	public void setDefaultButtonLabel(String label) {
		defaultButton.setText(label);
	}

	@Override
	public void show() {
		pack();
		setLocationRelativeTo(null);
		super.show();
	}

	public int getLastButtonPressed() {
		return lastButtonPressed;
	}
}
