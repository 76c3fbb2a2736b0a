/*
 * Static helpers that copy, move, delete and empty files and folders through commons-io FileUtils
 * for installer custom actions, plus updateFile, which rewrites a text file with a string
 * replacement. Each file operation first checks that the source exists, so a missing source is a
 * silent no-op rather than an error. On IOException some helpers only print the stack trace, while
 * others report through the installer's CustomError service, with label, remedy and message text
 * taken from installer variables.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class CopyUtils {
		
	/**
	 * Moves only when the source exists and the destination does not, so an existing destination
	 * is left untouched and the source stays where it is.
	 */
	public static void moveFile(String source, String destination, InstallerProxy installerProxy){
		File sourceFile = null;
		File destinationFile = null;
		try {
			sourceFile = new File(source);
			destinationFile = new File(destination);
			
			if(sourceFile.exists() && !destinationFile.exists()) {
				FileUtils.moveFile(sourceFile, new File(destination));
			}
			
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * FileUtils.copyFile overwrites an existing destination file; a failure is logged with the
	 * CopyFile.BackupFiles texts followed by the exception message.
	 */
	public static void copyFile(String source, String destination, InstallerProxy installerProxy){	
		try {
			File sourceFile = new File(source);
			if(sourceFile.exists()) {
				FileUtils.copyFile(sourceFile, new File(destination));
			}

		} catch(IOException e) {			
			CustomError customMsg = (CustomError)(installerProxy.getService(CustomError.class));
			customMsg.setLogDescription(installerProxy.getValue("CopyFile.BackupFilesLabel"));
			customMsg.setRemedialText(installerProxy.getValue("CopyFile.BackupFilesRemedy"));
			customMsg.appendError(installerProxy.getValue("CopyFile.BackupFilesMessage"), 97);			
			customMsg.appendError(e.getMessage(), 97);
			customMsg.log();
		}
	}
	
	public static void copyFolder(String source, String destination, InstallerProxy installerProxy){	
		
		File sourceFile = null;
		File destinationFile = null;
		try {
			sourceFile = new File(source);
			destinationFile = new File(destination);
			
			// The destination is created before the source check, so a missing source still leaves
			// an empty destination folder behind.
			if(!destinationFile.exists()){
				FileUtils.forceMkdir(destinationFile);
			}
			
			if(sourceFile.exists()) {
				// Copies the source folder's contents into destinationFile, merging them with
				// files already there.
				FileUtils.copyDirectory(sourceFile, destinationFile);
			}			
		} catch(IOException e) {			
			CustomError customMsg = (CustomError)(installerProxy.getService(CustomError.class));
			customMsg.setLogDescription(installerProxy.getValue("CopyFile.ErrorLabel")+sourceFile);
			customMsg.setRemedialText(installerProxy.getValue("CopyFile.ErrorRemedy"));
			customMsg.appendError(installerProxy.getValue("CopyFile.ErrorMessage")+destinationFile, 96);			
			customMsg.appendError(e.getMessage(), 96);
			customMsg.log();
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the source folder inside the destination as a child folder of the same name; the true
	 * flag creates the destination when absent. Failures are only printed, and nothing is reported
	 * to the installer.
	 */
	public static void moveFolderToFolder(String source, String destination){
		
		File sourceFile = null;
		File destinationFile = null;
		try {
			sourceFile = new File(source);
			destinationFile = new File(destination);
			
			if(sourceFile.exists()) {
				FileUtils.moveDirectoryToDirectory(sourceFile, destinationFile, true); 
			}			
		} catch(IOException e) {			
			e.printStackTrace();
		}
	}
	
	public static void deleteDir(String delDir, InstallerProxy installerProxy){
		
		try {
			File delDirF = new File(delDir);
			
			if(delDirF.exists()) {
				FileUtils.deleteDirectory(delDirF); 
			}			
		} catch(IOException e) {			
			CustomError customMsg = (CustomError)(installerProxy.getService(CustomError.class));
			customMsg.setLogDescription(installerProxy.getValue("DeleteDir.ErrorLabel"));
			customMsg.setRemedialText(installerProxy.getValue("DeleteDir.ErrorRemedy"));
			customMsg.appendError(installerProxy.getValue("DeleteDir.ErrorMessage") + delDir, 97);			
			customMsg.appendError(e.getMessage(), 97);
			customMsg.log();
		}
	}
	
	public static void deleteFile(String delFile, InstallerProxy installerProxy){
		
		try {
			File delFileF = new File(delFile);
			
			if(delFileF.exists()) {
				// forceDelete also removes a folder with its contents, should the path be a
				// folder.
				FileUtils.forceDelete(delFileF); 
			}			
		} catch(IOException e) {			
			CustomError customMsg = (CustomError)(installerProxy.getService(CustomError.class));
			// Reports with the same DeleteDir texts as deleteDir, with the file path appended to
			// the message.
			customMsg.setLogDescription(installerProxy.getValue("DeleteDir.ErrorLabel"));
			customMsg.setRemedialText(installerProxy.getValue("DeleteDir.ErrorRemedy"));
			customMsg.appendError(installerProxy.getValue("DeleteDir.ErrorMessage") + delFile, 97);			
			customMsg.appendError(e.getMessage(), 97);
			customMsg.log();
		}
	}
	
	public static void cleanUpDir(String cleanUpDir, InstallerProxy installerProxy){
		
		try {
			File cleanUpDirF = new File(cleanUpDir);
			
			if(cleanUpDirF.exists()) {
				// Deletes everything inside the folder but keeps the folder itself.
				FileUtils.cleanDirectory(cleanUpDirF); 
			}			
		} catch(IOException e) {			
			CustomError customMsg = (CustomError)(installerProxy.getService(CustomError.class));
			customMsg.setLogDescription(installerProxy.getValue("CleanDir.ErrorLabel"));
			customMsg.setRemedialText(installerProxy.getValue("CleanDir.ErrorRemedy"));
			customMsg.appendError(installerProxy.getValue("CleanDir.ErrorMessage") + cleanUpDir, 97);			
			customMsg.appendError(e.getMessage(), 97);
			customMsg.log();
		}
	}
	
	
	public static void copyFileToFolder(String sourceFile, String destinationDir, InstallerProxy installerProxy) {
		
		try {
			File srcFile = new File(sourceFile);
			File destDir = new File(destinationDir);
			
			if(srcFile.exists()){
				//This API creates a destination folder if does not exits
				FileUtils.copyFileToDirectory(srcFile, destDir);
			}
			
		} catch(IOException e){			
			CustomError customMsg = (CustomError)(installerProxy.getService(CustomError.class));
			customMsg.setLogDescription(installerProxy.getValue("CopyFile.BackupFilesLabel"));
			customMsg.setRemedialText(installerProxy.getValue("CopyFile.BackupFilesRemedy"));
			customMsg.appendError(installerProxy.getValue("CopyFile.BackupFilesMessage"), 97);			
			customMsg.appendError(e.getMessage(), 97);
			customMsg.log();
			e.printStackTrace();
		}
		
	}
	
	public static void moveFileToNewFilePath(String sourceFile, String destinationFile, InstallerProxy installerProxy){
		File srcFile 	= null;
		File destFile 	= null;
		try{
			srcFile = new File(sourceFile);
			destFile= new File(destinationFile);
			if(srcFile.exists()){
				// moveFile fails with an IOException when destFile already exists, which lands in
				// the catch below; unlike moveFile above, this method does not skip that case.
				FileUtils.moveFile(srcFile, destFile);
			}
		}
		catch(IOException e)
		{
			CustomError customMsg = (CustomError)(installerProxy.getService(CustomError.class));
			customMsg.setLogDescription(installerProxy.getValue("CopyFile.ErrorBackupLabel"));
			customMsg.setRemedialText(installerProxy.getValue("CopyFile.ErrorBackupRemedy"));
			// The message interleaves two installer-provided parts with the source and destination
			// paths, separated by spaces; the exception text is not appended.
			customMsg.appendError(installerProxy.getValue("CopyFile.ErrorBackupMessage1") + " " + sourceFile + " " + installerProxy.getValue("CopyFile.ErrorBackupMessage2") + " " + destinationFile, 96);							
			customMsg.log();			
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole file into memory, then rewrites it in place in one of two modes: renaming an
	 * instance, or replacing targetStr with replaceWithStr. Every line is rejoined with \n, so the
	 * rewritten file ends in a newline and uses \n line endings even when the content is
	 * unchanged.
	 */
	public static void updateFile(String filePath, String targetStr, String replaceWithStr, String checkPreExistStr,
			boolean replaceInstanceName, String defaultInstName, String currentInstanceName){
		File file = new File(filePath);
		FileReader confReader = null;
		BufferedReader confbuff =null;
		FileWriter fileWriteConf = null;
		BufferedWriter outconf = null;
		try
        {
			confReader = new FileReader(file);
			confbuff = new BufferedReader(confReader); 
			StringBuffer confsb = new StringBuffer();
	        String line=null;
	        while ((line = confbuff.readLine()) != null)
	        {
	        	confsb.append(line+"\n");
	        }
            
			// Opening the writer truncates the file, so it must come after the read loop has taken
			// in all content.
			fileWriteConf = new FileWriter(file);
			outconf = new BufferedWriter(fileWriteConf);
			String configUpdated = confsb.toString();
			// Instance mode runs only when the names differ; with equal names control falls
			// through to the pre-exist check below.
			if(replaceInstanceName && !defaultInstName.equals(currentInstanceName)){			
			    // Every occurrence is replaced, but only while the current name is absent, so a
			    // rerun leaves the file as is. Example: default main and current inst2 turn
			    // main/lib into inst2/lib.
			    if(configUpdated.contains(defaultInstName) && (!configUpdated.contains(currentInstanceName))){
			    	configUpdated = configUpdated.replace(defaultInstName, currentInstanceName);
	            }
	        outconf.write(configUpdated);
			}
			else if(!configUpdated.contains(checkPreExistStr)){			
			configUpdated = configUpdated.replace(targetStr, replaceWithStr);			
			outconf.write(configUpdated);
			}
	        else
	        	outconf.write(configUpdated);
	        
	        // The flush matters because finally closes the FileWriter before its BufferedWriter;
	        // unflushed text would otherwise be written to a closed stream.
	        outconf.flush();
            
        }
        catch (Exception e)
        {
            // Errors go only to standard error, and the caller is not told.
            System.err.println("Error: " + e.getMessage());
            
        }
		finally{
			try{
				// some of these stay null when opening or reading the file failed
				if(confReader != null)
					confReader.close();
				if(confbuff != null)
					confbuff.close();
				if(fileWriteConf != null)
					fileWriteConf.close();
				if(outconf != null)
					outconf.close();
			} catch (IOException e) {
	        	System.err.println("Error: " + e.getMessage());
	        }		
		}
	}

}
