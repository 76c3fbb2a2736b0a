// Stand-in for the installer host's API: the host's error stream.
package com.zerog.ia.api.pub;

import java.io.PrintStream;

public class IASys {

	public static PrintStream err = System.err;
}
