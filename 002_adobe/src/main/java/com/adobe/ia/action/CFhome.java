/*
 * Reads installer answers from the first line of an existing server's hf-updates properties file
 * and copies them into installer variables. On non-Windows systems, the server home is found by
 * scanning running processes started with $JAVA_HOME$ for a -D home property, which
 * getBetweenStrings cuts out of the command line. On Windows, the home comes from a registry value
 * read by readRegistry, which drains the reg command's output on a StreamReader thread. Any
 * failure is swallowed and leaves the variables unset.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.StringTokenizer;

public class CFhome extends CustomCodeAction {

	@Override
	public String getInstallStatusMessage() {

		return null;
	}

	@Override
	public String getUninstallStatusMessage() {

		return null;
	}

	@Override
	public void install(InstallerProxy ip) throws InstallException {
		String cfHome = null;
		String osName = System.getProperty("os.name").toLowerCase();

		String java_home = ip.substitute("$JAVA_HOME$");

		// Any os.name containing "win" takes the registry branch; every other system scans
		// processes.
		if (!osName.contains("win")) {
			// Quote the path so the shell treats it as a single literal argument
			String[] cmd = { "/bin/sh", "-c",
					"ps -ef | grep '" + String.valueOf(java_home).replace("'", "'\\''") + "'" };

			Process proc;

			try {
				proc = Runtime.getRuntime().exec(cmd);

				BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));

				String line = null;
				while ((line = input.readLine()) != null) {
					if (line.contains("-Dcoldfusion.home")) {

						// Takes the text between the property prefix and the next " -D"; e.g.
						// "=/opt/srv -Dnext" after the prefix gives "/opt/srv".
						cfHome = getBetweenStrings(line, "-Dcoldfusion.home=", " -D");
						// Stops at the first process whose home holds the properties file. If none
						// does, cfHome keeps the last matched value, or null with no match, and a
						// failed read below falls into the catch.
						if (new File(cfHome + File.separator + "hf-updates" + File.separator + "hf-10-00023.properties").exists()) {
							break;
						}
					}
				}
				// The output is read before the wait, so a full pipe does not block the pipeline;
				// closing it ends the pipeline when the scan stopped early.
				input.close();
				proc.waitFor();

				BufferedReader br = new BufferedReader(new FileReader(new File(cfHome + File.separator + "hf-updates"
						+ File.separator + "hf-10-00023.properties")));
				// Only the first line is parsed; an empty file gives null, the tokenizer then
				// throws, and the catch ignores it.
				String improperText = br.readLine();
				br.close();

				// Entries are "@"-separated name=value pairs: "MODE=silent@DIR=/x" sets $MODE$ to
				// "SILENT" and $DIR$ to "/x"; empty tokens are skipped, and for "a=b=c" only "b"
				// is stored.
				StringTokenizer st = new StringTokenizer(improperText, "@");
				while (st.hasMoreTokens()) {

					StringTokenizer st1 = new StringTokenizer(st.nextToken(), "=");
					int i = 0;
					String varName = null;
					String value = null;

					while (st1.hasMoreTokens()) {
						if (i == 0) {
							varName = st1.nextToken();
						} else {
							value = st1.nextToken();
						}
						i++;
						if (i == 2) {
							// Only this branch upper-cases a value of silent, written in any case,
							// before storing it.
							if (value.equalsIgnoreCase("silent")) {
								value = value.toUpperCase();
							}
							ip.setVariable("$" + varName + "$", value);
						}
					}

				}
				return;
			} catch (Exception e) {
			}

		} else {

			// for windows

			String cfHomeReg = readRegistry("HKLM\\Software\\Adobe\\Install Data\\Adobe ColdFusion 10", "CFMXRoot");

			try {
				BufferedReader br = new BufferedReader(new FileReader(new File(cfHomeReg + File.separator + "hf-updates"
						+ File.separator + "hf-10-00023.properties")));
				String improperText = br.readLine();
				br.close();

				StringTokenizer st = new StringTokenizer(improperText, "@");
				while (st.hasMoreTokens()) {

					StringTokenizer st1 = new StringTokenizer(st.nextToken(), "=");
					int i = 0;
					String varName = null;
					String value = null;

					while (st1.hasMoreTokens()) {
						if (i == 0) {
							varName = st1.nextToken();
						} else {
							value = st1.nextToken();
						}
						i++;
						if (i == 2) {
							ip.setVariable("$" + varName + "$", value);
						}
					}

				}
			} catch (Exception e) {
			}

		}

	}

	@Override
	public void uninstall(UninstallerProxy uninstallerproxy) throws InstallException {

	}

	/**
	 * Returns the text after the last "REG_SZ" in the reg query output, trimmed, or null if the
	 * command cannot run; without REG_SZ the whole trimmed output comes back.
	 */
	public static final String readRegistry(String location, String key) {
		try {
			// Run reg query, then read output with StreamReader (internal class)
			Process process = Runtime.getRuntime().exec("reg query \"" + location + "\" /v " + key);

			// Reading on a separate thread keeps the process from stalling on a full output pipe;
			// join after waitFor makes sure all output is in before getResult.
			StreamReader reader = new StreamReader(process.getInputStream());
			reader.start();
			process.waitFor();
			reader.join();
			String output = reader.getResult();

			// Output has the following format:
			// \n<Version information>\n\n<key>\t<registry type>\t<value>

			String[] parsed = output.split("REG_SZ");

			return parsed[parsed.length - 1].trim();
		} catch (Exception e) {
			return null;
		}
	}

	static class StreamReader extends Thread {
		private InputStream is;
		private StringWriter sw = new StringWriter();

		public StreamReader(InputStream is) {
			this.is = is;
		}

		@Override
		public void run() {
			try {
				int c;
				while ((c = is.read()) != -1) {
					sw.write(c);
				}
			} catch (IOException e) {
			}
		}

		public String getResult() {
			return sw.toString();
		}
	}

	/**
	 * Returns the text between the first textFrom and the first textTo after it; throws
	 * StringIndexOutOfBoundsException when textTo does not follow.
	 */
	public static String getBetweenStrings(String text, String textFrom, String textTo) {
		String result = text.substring(text.indexOf(textFrom) + textFrom.length(), text.length());
		result = result.substring(0, result.indexOf(textTo));
		return result;
	}
}
