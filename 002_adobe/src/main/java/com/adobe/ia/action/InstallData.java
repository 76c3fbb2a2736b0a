/*
 * Applies the update to each instance listed in $INSTANCE_LIST$ and reverses it on uninstall.
 * Instance names map to root directories: either a single default instance at $CF_INSTANCE_ROOT$,
 * or the map InstanceList builds from the server-instance XML. Installer path variables are
 * written for the default root, so each loop swaps that root prefix for the current instance's
 * root before copying, deleting or backing up through CopyUtils. Install copies updates, docroot
 * and library data and keeps a backup of the updates file; uninstall deletes added files, clears
 * the updates folder and copies the backups back.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class InstallData extends CustomCodeAction {

	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");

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

		// Raw Map from either source; values are cast to String on lookup.
		Map instMap = null;
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String updatesDirName = installerProxy.substitute("$UPDATES_DIR_NAME$");

		// When the installer type equals $J2EE_CONST$, only the default instance name is known,
		// and it maps to $CF_INSTANCE_ROOT$.
		if (j2eeConst.equals(installerType)) {
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		} else {
			instMap = InstanceList.getInst(servInstXML);
		}

		String srcUpdatesDataDir = installerProxy.substitute("$UPDATES_DATA_DIR$");
		String srcDocDataDir = installerProxy.substitute("$DOC_DATA_DIR$");
		String srcCfusionDataDir = installerProxy.substitute("$CFUSION_DATA_DIR$");
		String srcUpdatesFile = installerProxy.substitute("$SRC_UPDATES_FILE$");

		// Resolved relative to the running JVM's java.home and used only on Mac below.
		String toolsJarPath = System.getProperty("java.home") + "/../lib/tools.jar";

		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList, ",");

		while (instTokens.hasMoreTokens()) {
			String instanceName = instTokens.nextToken().trim();

			// Setting installation path for the selected instances based on the
			// map where the instance name is the key & installation path as the
			// value

			String currentInstRoot = (String) instMap.get(instanceName);

			// Installation variables--------------
			String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
			// E.g. with $CF_INSTANCE_ROOT$ "/opt/srv/cfusion" and an instance root of
			// "/opt/srv/inst2", "/opt/srv/cfusion/lib/updates" becomes
			// "/opt/srv/inst2/lib/updates".
			destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);

			String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");

			String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
			String destUpdatesFile = installerProxy.substitute("$DEST_UPDATES_FILE$");
			String destUpdatesDir = installerProxy.substitute("$INSTALL_UPDATES_DIR$");
			String installBackUpDir = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
			String filesForDelList = installerProxy.substitute("$DELETE_FILES_LIB$");
			StringTokenizer filesForDel = new StringTokenizer(filesForDelList, ",");

			String webRootfilesForDelList = installerProxy.substitute("$DELETE_FILES_WROOT$");
			StringTokenizer webrootFilesForDel = new StringTokenizer(webRootfilesForDelList, ",");

			// Copying files
			CopyUtils.copyFolder(srcUpdatesDataDir, destUpdatesHotFix, installerProxy);
			CopyUtils.copyFolder(srcDocDataDir, destDocrootHotFix.replace(cfInstRoot, currentInstRoot), installerProxy);
			
			String osName = System.getProperty("os.name").toLowerCase();
			// On these systems the jetty folder is removed from the source library data first, so
			// it is not copied into the instance.
			if(osName!=null && (osName.contains("sunos") || osName.contains("solaris") || osName.contains("mac") || osName.contains("win")))
			{
				CopyUtils.deleteDir(srcCfusionDataDir+"/jetty",installerProxy);	
			}

			CopyUtils.copyFolder(srcCfusionDataDir, destLibHotFix.replace(cfInstRoot, currentInstRoot), installerProxy);
			while (filesForDel.hasMoreElements()) {
				String file = filesForDel.nextToken();
				// The library path and each list entry are joined without a separator, so one of
				// them must supply it.
				CopyUtils.deleteFile(destLibHotFix.replace(cfInstRoot, currentInstRoot) + file, installerProxy);
			}

			destUpdatesFile = destUpdatesFile.replace(cfInstRoot, currentInstRoot);
			installBackUpDir = installBackUpDir.replace(cfInstRoot, currentInstRoot);

			// Add tools.jar for Mac machines
			if (System.getProperty("os.name").contains("Mac")) {
				CopyUtils.copyFileToFolder(toolsJarPath, currentInstRoot + "/lib", installerProxy);
			}

			// An existing updates file is kept, and the packaged one is copied only when none is
			// there. The file is then made writable by all users and copied into the backup folder
			// under $UPDATES_DIR_NAME$.
			if (!(new File(destUpdatesFile).exists())) {
				CopyUtils.copyFileToFolder(srcUpdatesFile, destUpdatesDir.replace(cfInstRoot, currentInstRoot), installerProxy);
			}
			File updatesFile = new File(destUpdatesFile);
			updatesFile.setWritable(true, false);
			CopyUtils.copyFileToFolder(destUpdatesFile, installBackUpDir + "/" + updatesDirName, installerProxy);

		}

	}

	@Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {

		Map instMap = null;
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");

		// Still holds the default root; it is retargeted per instance where it is used.
		String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");

		if (j2eeConst.equals(installerType)) {
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		} else {
			instMap = InstanceList.getInst(servInstXML);
		}

		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList, ",");

		while (instTokens.hasMoreTokens()) {
			String instanceName = instTokens.nextToken().trim();

			// Setting installation path for the selected instances based on the
			// map where the instance name is the key & installation path as the
			// value

			String currentInstRoot = (String) instMap.get(instanceName);

			// Installation variables--------------
			String destwebRootBackupDir = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");
			String destBackupHotFix = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
			String docrootHotFix = installerProxy.substitute("$DOC_ROOT$");
			String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");

			// All four backup and target paths move from the default root to this instance's root.
			destwebRootBackupDir = destwebRootBackupDir.replace(cfInstRoot, currentInstRoot);
			destBackupHotFix = destBackupHotFix.replace(cfInstRoot, currentInstRoot);
			docrootHotFix = docrootHotFix.replace(cfInstRoot, currentInstRoot);
			destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);

			// For delete files during uninstall and not restoring the old file
			// ------------
			String filesForDelList = installerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB$");
			// These library files are deleted rather than restored from backup.
			StringTokenizer filesForDel = new StringTokenizer(filesForDelList, ",");
			while (filesForDel.hasMoreElements()) {
				String file = filesForDel.nextToken();
				CopyUtils.deleteFile(destLibHotFix.replace(cfInstRoot, currentInstRoot) + file, installerProxy);
			}
			// removing the updates directory
			CopyUtils.cleanUpDir(destUpdatesHotFix, installerProxy);
			// Copying back the Uploaded Packs
			CopyUtils.copyFolder(destwebRootBackupDir, docrootHotFix, installerProxy);
			// Copying CF Root
			CopyUtils.copyFolder(destBackupHotFix, currentInstRoot, installerProxy);

		}
	}

}
