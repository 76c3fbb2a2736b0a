package com.adobe.utils;

import java.awt.Font;

/**
 * The fonts of the installer's custom panels.
 */
public class ZeroGFontMatrix {

	/**
	 * The font of panel texts, check boxes and radio buttons.
	 */
	public static Font h = new Font(Font.DIALOG, Font.PLAIN, 12);
}
