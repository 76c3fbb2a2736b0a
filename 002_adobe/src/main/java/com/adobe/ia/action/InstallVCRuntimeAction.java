/*
 * Installs the 64-bit and then the 32-bit runtime package bundled as class-path resources.
 * executeVCR extracts the named resource to a temporary .exe, runs it and waits for it to exit;
 * any failure there sets INSTALL_VC_STATUS to false instead of propagating. install sets
 * $VC_RESTART_REQUIRED$ to true after each attempt, whatever the outcome.
 */
package com.adobe.ia.action;

import com.adobe.utils.StaticLocations;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class InstallVCRuntimeAction extends CustomCodeAction {
	/**
	 * Shared by both runs; each executeVCR call overwrites them.
	 */
	URL vcruntimeurl = null;
	String vcruntimefile = null;
	
	@Override
	public void install(InstallerProxy ip) throws InstallException { 
		ip.substitute("$ISWIN64$");
        // install both the 64 bit and the 32 bit VC runtime package
        ip.setVariable("$VC_RESTART_REQUIRED$","false");
        vcruntimefile = "vcredist_x64.exe";
        try{
        	executeVCR(ip,vcruntimefile);
        }catch(Exception e){} 
        ip.setVariable("$VC_RESTART_REQUIRED$","true");
        
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex){}
        
        vcruntimefile = "vcredist_x86.exe";
        try{
        	executeVCR(ip,vcruntimefile);
        }catch(Exception e){}
				
        ip.setVariable("$VC_RESTART_REQUIRED$","true");
		ip.setVariable("INSTALL_VC_STATUS","true");
	}//end of install()
	
	private void executeVCR(InstallerProxy ip, String vcruntimefile){
	    try {
        	//vcruntime file can be either 'vcredist_x86.exe' or 'vcredist_x64.exe'
    		vcruntimeurl = InstallVCRuntimeAction.class.getClassLoader().getResource("com/adobe/ia/action/vc_redist/"+vcruntimefile);

        	//Copy VC Runtime file to temp package installation directory
            File TmpDir = null;
           	 // The cfinstall.tempdir system property, when set, picks the folder; otherwise
           	 // StaticLocations.TempDirectory is used.
           	 String tmpDirProperty = System.getProperty("cfinstall.tempdir");
           	 if (tmpDirProperty == null) {
           		 TmpDir = StaticLocations.TempDirectory;
           	 } else {
           		 TmpDir = new File(tmpDirProperty);
           	 }
            // The resource name becomes the temp file prefix, followed by a random part and
            // ".exe", so repeated runs do not collide.
            File temporaryExe = File.createTempFile(vcruntimefile , ".exe", TmpDir);

        	// Execute the VC Runtime file
            if (temporaryExe != null) {
                int read = -1;
                try (FileOutputStream outputStream = new FileOutputStream(temporaryExe);
                        InputStream dllStream = vcruntimeurl.openStream()) {
                    // Copies in 8 KB chunks until read returns -1; a missing resource leaves
                    // vcruntimeurl null, and openStream then throws into the catch.
                    byte[] array = new byte[8192];

                    read = dllStream.read(array);
                    while (read != -1) {
                        outputStream.write(array, 0, read);
                        read = dllStream.read(array);
                    }
                }

                // make sure it is removed on exit
                temporaryExe.deleteOnExit();


                // The package is started with /q and /norestart; waitFor blocks until it exits,
                // and its exit code is not checked.
                String[] command = {temporaryExe.getPath(), "/q", "/norestart"};
                Process process = new ProcessBuilder(command).start();
                process.waitFor();
                
                Thread.sleep(1000);
            }
         }catch (Exception e) {
             ip.setVariable("INSTALL_VC_STATUS","false");
         }
	}//end of executeVCR()
	
	@Override
	public void uninstall(UninstallerProxy ip) throws InstallException{
		
	}

	@Override
	public String getInstallStatusMessage() {
		return "";
	}

	@Override
	public String getUninstallStatusMessage() {
		return "";
	}



}
