/*
 * Installer action that records the moment of installation in two installer variables, one for
 * reading and one for names; uninstall does nothing.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InstallDateTime extends CustomCodeAction{

public String getInstallStatusMessage()
    {
        return null;
    }
    public String getUninstallStatusMessage()
    {
        return null;
    }
    public void install(InstallerProxy installerProxy) throws InstallException {
    	Date date = new Date();
		// Day name, day, month abbreviation, year, 24-hour time and zone offset, in the default
		// locale.
		SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z");
		String dateformat = formatter.format(date);
		installerProxy.setVariable("$INSTALL_TIMEDATE$", dateformat);
		// The same instant in digits and underscores only, so it fits into file or folder names.
		SimpleDateFormat formatter2 = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
		String dateformat2 = formatter2.format(date);
		installerProxy.setVariable("$INSTALL_TIMEDATE_2$", dateformat2);
    }

    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
    }
}
