/*
 * Reads the runtime version from the jar named by the jar-path variable and stores it as
 * "major.minor" in the runtime-version variable, or "Invalid" when any step fails.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

public class VersionCheck extends CustomCodeAction {

    @Override
    public String getInstallStatusMessage() {
        return null;
    }

    @Override
    public String getUninstallStatusMessage() {
        return null;
    }

    @Override
    public void install(InstallerProxy proxy) throws InstallException {

        // The path comes from the inherited installerProxy; the proxy parameter is not used.
        String jarFilePath = installerProxy.substitute("$CFUSION_JAR_PATH$");
        String major = "";
        String minor = "";

        try {
            File file = new File(jarFilePath);
            URI uri = file.toURI();
            URL url = uri.toURL();
            // try-with-resources closes the loader after both version calls, and forName with true
            // runs the class's static initializer.
            try (URLClassLoader ucl = new URLClassLoader(new URL[] { url })) {
                Class versionClass = Class.forName("coldfusion.Version", true, ucl);

                Method getMajor = versionClass.getDeclaredMethod("getMajor", (Class[]) null);
                // For a static method Java ignores the target passed to invoke, here the Class
                // object; the result is cast to String.
                major = (String) getMajor.invoke(versionClass, (Object[]) null);

                Method getMinor = versionClass.getDeclaredMethod("getMinor", (Class[]) null);
                minor = (String) getMinor.invoke(versionClass, (Object[]) null);
            }
        } catch (Exception ex) {
            installerProxy.setVariable("$CF_VERSION_RUNTIME$", "Invalid");
            ex.printStackTrace();
            return;
        }
        // Reached only when both calls succeed, e.g. "11" and "0" give "11.0".
        installerProxy.setVariable("$CF_VERSION_RUNTIME$", major + "." + minor);

    }

    @Override
    public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {

    }

}
