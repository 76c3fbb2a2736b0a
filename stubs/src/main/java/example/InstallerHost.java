// Stand-in for the installer host: a short example that plays its part, to run the custom actions and panels.
package example;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.awt.BorderLayout;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Usage: InstallerHost VARIABLES_FILE install|uninstall ACTION_CLASS... or InstallerHost
 * VARIABLES_FILE panel PANEL_CLASS. Runs the actions in order, or shows the panel until Next is
 * pressed, then prints the variables, substituted.
 */
public class InstallerHost {

	public static void main(String[] args) throws Exception {
		Map<String, Object> variables = load(args[0]);
		if (args[1].equals("panel")) {
			SwingUtilities.invokeLater(() -> show(args[2], variables));
		} else {
			run(variables, args[1].equals("uninstall"), Arrays.copyOfRange(args, 2, args.length));
			print(variables);
		}
	}

	/**
	 * The variables of a properties file, named without dollar signs. $INSTALLER_LOCALE$ defaults to
	 * the language of this machine.
	 */
	public static Map<String, Object> load(String file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(file)) {
			properties.load(reader);
		}
		Map<String, Object> variables = new TreeMap<String, Object>();
		for (String name : properties.stringPropertyNames()) {
			variables.put(name, properties.getProperty(name));
		}
		variables.putIfAbsent("INSTALLER_LOCALE", Locale.getDefault().getLanguage());
		return variables;
	}

	/**
	 * Sets the static proxy before each action is created, then runs its install or uninstall.
	 */
	public static void run(Map<String, Object> variables, boolean uninstall, String... actions) throws Exception {
		UninstallerProxy uninstallerProxy = new UninstallerProxy(variables);
		CustomCodeAction.installerProxy = uninstall ? uninstallerProxy : new InstallerProxy(variables, null);
		for (String name : actions) {
			CustomCodeAction action = (CustomCodeAction) Class.forName(name).getDeclaredConstructor().newInstance();
			if (uninstall) {
				action.uninstall(uninstallerProxy);
			} else {
				action.install(CustomCodeAction.installerProxy);
			}
		}
	}

	/**
	 * Creates the panel and sets it up with a proxy whose GUIAccess drives the given Next button.
	 */
	public static CustomCodePanel panel(String name, Map<String, Object> variables, JButton next) throws Exception {
		CustomCodePanelProxy proxy = new CustomCodePanelProxy(variables, new GUIAccess(next));
		CustomCodePanel panel = (CustomCodePanel) Class.forName(name).getDeclaredConstructor().newInstance();
		panel.customCodePanelProxy = proxy;
		panel.setupUI(proxy);
		return panel;
	}

	private static void show(String name, Map<String, Object> variables) {
		try {
			JButton next = new JButton("Next");
			CustomCodePanel panel = panel(name, variables, next);
			JFrame frame = new JFrame(panel.getTitle());
			next.addActionListener(e -> {
				if (panel.okToContinue()) {
					frame.dispose();
					print(variables);
				}
			});
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.add(panel, BorderLayout.CENTER);
			frame.add(next, BorderLayout.SOUTH);
			frame.pack();
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void print(Map<String, Object> variables) {
		InstallerProxy proxy = new InstallerProxy(variables, null);
		for (String name : variables.keySet()) {
			System.out.println(name + "=" + proxy.substitute("$" + name + "$"));
		}
	}
}
