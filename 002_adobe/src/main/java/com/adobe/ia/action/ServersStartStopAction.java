/*
 * Stops each server instance named in the comma-separated instance list, then stops optional
 * helper services whose restart flags are set. Instance names are mapped to root directories
 * through the map built from the server instance XML, and only instances whose root exists are
 * handled. On Windows each instance's service is checked with sc, its running state is stored in a
 * per-instance installer variable, and it is stopped; on every platform the instance's stop script
 * then runs. Install and uninstall share this same stop path.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

public class ServersStartStopAction extends CustomCodeAction {

	/**
	 * Each value is substituted once per object; isWindows is later compared with the literal
	 * "true", so any other value takes the non-Windows branches.
	 */
	String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
	String isWindows = installerProxy.substitute("$IS_WINDOWS$");
	String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");

	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;

	}

	@Override
	public void install(InstallerProxy installerProxy) throws InstallException {
		stop();
	}

	@Override
	public void uninstall(UninstallerProxy installerProxy) throws InstallException {
		stop();
	}

	protected void stop() {
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
		Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
		// Tokens are trimmed, so "a, b" yields instances "a" and "b"; an empty list skips the loop
		// and goes straight to the helper services.
		StringTokenizer tokens = new StringTokenizer(instList, ",");
		while (tokens.hasMoreElements()) {
			String inst = ((String) tokens.nextElement()).trim();
			String instanceRoot = fullServerMaps.get(inst);
			if (new File(instanceRoot).exists()) {
				/**
				 * servcice is to be handled on windows
				 */
				if (isWindows.equals("true")) {
					/**
					 * fetch the service correcsponding to this instance
					 */
					// FIRST CHECK IF THE SERVICE EXISTS
					String serviceName = "";
					// The default instance's service name has no suffix; another instance such as
					// "inst2" gets a name ending in " Application Server inst2". The surrounding
					// quotes keep the spaced name as one sc argument.
					if (inst.equals(defaultInstName)) {
						serviceName = "\"" + cfVersion + " Application Server\"";
					} else {
						serviceName = "\"" + cfVersion + " Application Server " + inst + "\"";
					}
					String stopServiceCommand = "sc stop " + serviceName;
					String qcServiceCommand = "sc qc " + serviceName;
					// If the service does not exist, this stays true and the sc stop below is
					// still issued, while the variable records "false".
					boolean isServiceRunning = true;

					boolean isServiceExists = Executes.isServiceExists(qcServiceCommand, instanceRoot, installerProxy);
					if (isServiceExists) {
						String queryServiceCommand = "sc query " + serviceName;
						isServiceRunning = Executes.isServiceRunning(queryServiceCommand, installerProxy);
						// The variable name embeds the instance, e.g.
						// "$inst2PRE_INST_TIME_SVC_RUNNING$", so each instance keeps its own
						// running state.
						if (isServiceRunning)
							installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING$", "true");
						else
							installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING$", "false");
					} else
						installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING$", "false");

					if (isServiceRunning)
						Executes.exec(stopServiceCommand, true);
				}

				String installerUI = installerProxy.substitute("$INSTALLER_UI$");
				String stopCommand = "";
				// A silent run on a platform with '/' as separator uses the hf variant of the stop
				// script; every other case uses the regular one.
				if (installerUI != null && installerUI.equals("SILENT") && (File.separatorChar == '/')) {
					stopCommand = instanceRoot + "/bin/coldfusion_hf stop";
				} else {
					stopCommand = instanceRoot + "/bin/coldfusion stop";
				}

				// Runs on every platform, after any Windows service stop.
				Executes.exec(stopCommand, true);
			}
		}
		String restartOdbc = installerProxy.substitute("$RESTART_ODBC$");
		String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
		String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");
		// Helper services are stopped only after the instance loop, and each flag must be exactly
		// "true".
		if (isWindows.equals("true")) {
			/**
			 * by this time all services should be stopped
			 */
			if (restartOdbc != null && restartOdbc.equals("true")) {
				String odbcServiceSrvName = "\"" + cfVersion + " ODBC Server\"";
				String odbcServiceAgentName = "\"" + cfVersion + " ODBC Agent\"";
				Executes.exec("sc stop " + odbcServiceSrvName, true);
				Executes.exec("sc stop " + odbcServiceAgentName, true);
			}
			if (restartJetty != null && restartJetty.equals("true")) {
				String addOnServiceName = "\"" + cfVersion + "Add-onServices\"";
				// Removing every space also removes them from the version, e.g. version "A B"
				// gives "\"ABAdd-onServices\"".
				addOnServiceName = addOnServiceName.replaceAll(" ", "");
				Executes.exec("sc stop " + addOnServiceName, true);
				try {
					// Waits 40 seconds after the add-on stop; an interrupt only prints the stack
					// trace and the method continues.
					Thread.sleep(40000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (restartDotnet != null && restartDotnet.equals("true")) {
				String dotNetserviceName = "\"" + cfVersion + " .NET Service\"";
				Executes.exec("sc stop " + dotNetserviceName, true);
			}
		} else {
			if (restartJetty != null && restartJetty.equals("true")) {
				String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
				// Off Windows the add-on service is stopped through its script, and only when the
				// substituted path exists.
				if (hfJettyScriptPath != null && new File(hfJettyScriptPath).exists()) {
					Executes.exec(hfJettyScriptPath + " stop", true);
					try {
						Thread.sleep(40000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
