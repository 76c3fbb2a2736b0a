// Stand-in for the installer host's API: the error a custom action may throw.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
}
