/*
 * Finds the system temp folder as the parent of a throwaway temp file; it stays null if creation
 * fails.
 */
package com.adobe.utils;

import java.io.File;

public class StaticLocations {

	public static File TempDirectory;
	
	static{
		try {
			File tmpFile = File.createTempFile("tmp", "tmp");
			tmpFile.deleteOnExit();
			TempDirectory = tmpFile.getParentFile();
		} catch (Throwable t) {
			;
		}
	}
	
}
