/*
 * Files-only install: moves the three packaged data folders into $FILES_ONLY_DIR$ instead of
 * patching instances, putting library data at the root, updates data under cfusion/lib and docroot
 * data under cfusion.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class InstallFiles extends CustomCodeAction {

	private GUIAccess gui;

	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public void install(InstallerProxy installerProxy) throws InstallException {

		String destinationPath = installerProxy.substitute("$FILES_ONLY_DIR$");

		String srcCfusionDataDir = installerProxy.substitute("$CFUSION_DATA_DIR$");
		String srcUpdatesDataDir = installerProxy.substitute("$UPDATES_DATA_DIR$");
		String srcDocDataDir = installerProxy.substitute("$DOC_DATA_DIR$");

		// Uses the same three source variables as the per-instance install, but with fixed
		// subpaths under one target instead of per-instance path variables.
		CopyUtils.moveFolderToFolder(srcCfusionDataDir, destinationPath);
		CopyUtils.moveFolderToFolder(srcUpdatesDataDir, destinationPath + "/cfusion/lib");
		CopyUtils.moveFolderToFolder(srcDocDataDir, destinationPath + "/cfusion");
		System.out.println("Moved all abort now:");
	}

	@Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {

	}

}
