// Stand-in for the installer host's API: the base of a custom action, only the members the actions use.
package com.zerog.ia.api.pub;

/**
 * A custom action that the host runs at install or uninstall time. The host sets installerProxy
 * before it creates the action, so field initializers of subclasses can read it.
 */
public abstract class CustomCodeAction {

	public static InstallerProxy installerProxy;

	public abstract void install(InstallerProxy installerProxy) throws InstallException;

	public abstract void uninstall(UninstallerProxy uninstallerProxy) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
