package com.adobe.utils;

import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Executes {

	/**
	 * Runs the command and, only when wait is true, returns its standard output with line breaks
	 * removed. Returns "" when wait is false or when starting fails.
	 */
	public static String exec(String command, boolean wait){
		StringBuffer result = null;
		try{
			// Split on white space as Runtime.exec does; the error output is dropped, so the
			// command never blocks on it, and the command reads no input.
			Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			p.getOutputStream().close();
			try{
				if(wait){
					InputStream inputStream = p.getInputStream();
					InputStreamReader isr = new InputStreamReader(inputStream);
					BufferedReader br = new BufferedReader(isr);
					String line = null;
					result = new StringBuffer();
					// The output is read before the wait, so a full pipe does not block the command.
					while( (line = br.readLine()) != null)
					{
						result.append(line);
					}
					br.close();
					p.waitFor();
				}
			}catch(InterruptedException e)
			{

			}

		}catch(IOException ioe)
		{
			IASys.err.println("IOException while executing the command:"+command);
			return "";
		}

		if(result != null)
			return result.toString();
		else
			return "";
	}

	public static boolean isServiceExists(String command, String srvRoot, InstallerProxy installerProxy) {
		String result=exec(command,true);
		if(result.contains(srvRoot))
			return true;
		return false;
	}

	public static boolean isServiceRunning(String command, InstallerProxy installerProxy) {
		String result=exec(command,true);
		// Any output without "stopped", empty output included, counts as running.
		if(result.toLowerCase().contains("stopped"))
			return false;
		return true;
	}

	public static void main(String args[]){
		String command="C:\\ColdFusion10\\cfusion\\bin\\coldfusion stop";
	}

}
