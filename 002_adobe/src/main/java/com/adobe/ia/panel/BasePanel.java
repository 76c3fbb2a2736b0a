package com.adobe.ia.panel;

import com.adobe.utils.ZeroGFontMatrix;
import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class BasePanel extends CustomCodePanel {
	
	// =======================================================================
	// Purpose:	This class provides generic support for most InstallAnywhere
	//			Custom Code and Custom Panels.  It includes functionality to
	//			correctly display any combination of instruction text, check
	//			boxes or radio buttons.  It also provides a routine to display
	//			a message box.  
	// =======================================================================
	
	
	String			GeneralPrompt			= "General.Base.Prompt"; // Centralized Properties types
	/**
	 * GeneralPrompt and GeneralTitle are property keys. Subclasses overwrite them before calling
	 * setupUI, which reads them.
	 */
	String			GeneralTitle			= "General.Base.Title";	
	/**
	 * This is the preferred height, in pixels, of the top instruction area.
	 */
	int				DefaultHeight			= 100;
	GUIAccess		gui						= null;
	String			sTitle					= "";
	boolean			doneInit				= false;
	
	float[]		hsbvals;
	
	JTextArea		topLabel				= null;
	JScrollPane		topScroller				= null;
	
	//
	// Utility function to retrieve a value from the properties and if it's not
	// defined use the default value
	//
	public String getValue(String ALookup, String defaultValue){
		String	translation = customCodePanelProxy.getValue(ALookup);
		// An empty property value falls back to the default, just as a missing one does.
		if (translation == null || translation.equals("")) translation = defaultValue;
		return translation;
	}
	
	//
	// Utility function to do generic UI setup for all custom panels.   This
	// is necessary to insure that UI is displayed correctly across all 
	// the supported localizable languages.
	//
	@Override
	public boolean setupUI(CustomCodePanelProxy panelProxy){
		
		// do not reinit all the components if we don't need to
		if (! doneInit){
			// Only the first call builds the top region. Later calls leave it as it is.
			gui = (GUIAccess) panelProxy.getService(GUIAccess.class);
			// Next starts disabled. A subclass must enable it.
			gui.setNextButtonEnabled(false);
			
			// Determine word wrap style setting
			String loc = (String)panelProxy.getVariable("$INSTALLER_LOCALE$");
			// For Japanese and Korean, lines break at any character, because word-boundary
			// wrapping does not suit those scripts. $INSTALLER_LOCALE$ must be set, or the
			// equalsIgnoreCase call fails.
			boolean DoWordWrap	= !loc.equalsIgnoreCase("ja") && !loc.equalsIgnoreCase("ko");
			doneInit		= true;
			setLayout(new BorderLayout());
			
			// Init the panel title prompt
			sTitle			= customCodePanelProxy.getValue(GeneralTitle);
			// A missing or empty title property shows "Custom Panel".
			if (sTitle == null || sTitle.equals("")) sTitle = "Custom Panel";
			
			// Init the panel message region prompt
			String		prompt	=	panelProxy.substitute(panelProxy.getValue(GeneralPrompt));
			
			// Grey used for the border line of the top region
			hsbvals					= Color.RGBtoHSB(103,101,98, null); 
			
			// This leaves a 1-pixel gap above and to the left of the grey line.
			EmptyBorder 	emptyB 	= new EmptyBorder(1,1,0,0);
			LineBorder 		lineB 	= new LineBorder(Color.getHSBColor(hsbvals[0],hsbvals[1],hsbvals[2]));
			CompoundBorder	compoundBorder = new CompoundBorder(emptyB, lineB);
			
			// Fill in Top region of panel with instruction lable in callers chosen language  
			topLabel = new JTextArea(prompt);
			topLabel.setBackground(Color.white);
			topLabel.setFont(ZeroGFontMatrix.h);
			topLabel.setLineWrap(true);
			topLabel.setWrapStyleWord(DoWordWrap);
			topLabel.setEditable(false); 
			// The area is disabled so it cannot take focus or a caret. The disabled text colour
			// keeps it black instead of greyed.
			topLabel.setEnabled(false);
			topLabel.setDisabledTextColor(Color.black);

			topScroller 		= new JScrollPane(topLabel,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			topScroller.setBackground(Color.white);
			topScroller.setBorder(new CompoundBorder(compoundBorder, new EmptyBorder(4,3,4,4)));
			// This call replaces the previous border, so the 4,3,4,4 inner padding does not
			// appear.
			topScroller.setBorder(new CompoundBorder(compoundBorder, null));
			// The width is fixed at 370. The height comes from DefaultHeight, which subclasses can
			// set first.
			topScroller.setPreferredSize (new Dimension(370,this.DefaultHeight));
			add("North",topScroller);
		}
		return true;
	}
	
	// GridBagLayout variant; it places nothing.
	public void placeComponent(Component aComponent, 
							   int y, 
							   GridBagLayout gb, 
							   GridBagConstraints c, 
							   Panel panel,
							   int width){
	}
	
	// This routine is used to arrange a component on the screen.  It is
	// used while placing radio buttons, check boxes and other components
	// so they all look the same and are properly spaced.
	public void placeComponent(Component aComponent, 
							   int y, 
							   FlowLayout gb, 
							   GridBagConstraints c, 
							   Panel panel,
							   int width,
							   Insets ins){
		// Only the component and panel are used. y, gb, c, width and ins have no effect.
		panel.add(aComponent);
	}


    // Places a component on a GridBagLayout with a width of 1.
	public void placeComponent(Component aComponent, 
							   int y, 
							   GridBagLayout gb, 
							   GridBagConstraints c, 
							   Panel panel){
		// This delegates to the GridBagLayout variant, which places nothing.
		placeComponent(aComponent, y, gb, c, panel, 1);
	}
	
	//
	// This utility function returns a properly formatted JCheckBox object.
	// Much of the overly complex format code is necessary to insure proper
	// locale compatibility for various operating systems and languages.
	// InstallAnywhere supports native alignment, foreground/background
	// color and language for English, French, German, Simplified Chinese,
	// Traditional Chinese, Japanese and Korean.
	//
	public JCheckBox getCheckBox(String sResource, String sDefault, boolean defaultState){
		String	sPrompt		= customCodePanelProxy.getValue(sResource);
		
		// The resource key is looked up first, and sDefault is the label when it has no value.
		if (sPrompt == null || sPrompt.equals("")) sPrompt = sDefault;
		
		JCheckBox	tmpReturn	= new JCheckBox(sPrompt, defaultState);
		tmpReturn.setBackground(Color.white);
		tmpReturn.setFont(ZeroGFontMatrix.h);
		return tmpReturn;
	}
	
	//
	// This utility function returns a properly formatted JRadioButton object.
	// In addition to returning a formatted JRadioButton, it also inserts it
	// into the specified button goup.  Much of the overly complex format
	// code is necessary to insure proper locale compatibility for various
	// operating systems and languages.  InstallAnywhere supports native
	// alignment, foreground/background color and language for English,
	// French, German, Simplified Chinese, Traditional Chinese, Japanese
	// and Korean.
	//
	public JRadioButton getRadioButton(String	sResource,
									   String	sDefault,
									   boolean	defaultState,
									   ButtonGroup bg){
		
		String	sPrompt		= customCodePanelProxy.getValue(sResource);
		
		if (sPrompt == null || sPrompt.equals("")) sPrompt = sDefault;
		
		JRadioButton	tmpReturn	= new JRadioButton(sPrompt, defaultState);
		tmpReturn.setBackground(Color.white);
		tmpReturn.setFont(ZeroGFontMatrix.h);
		// A null group leaves the button ungrouped.
		if (bg != null) bg.add(tmpReturn);
		return tmpReturn;
	}
	
	//
	// This utility function returns a properly formatted JTextArea object.
	// Much of the overly complex format code is necessary to insure proper
	// locale compatibility for various operating systems and languages.  
	// InstallAnywhere supports native alignment, foreground/background 
	// color and language for English, French, German, Simplified Chinese, 
	// Traditional Chinese, Japanese and Korean.
	//
	protected JTextArea getTextArea(String aString, int aWidth, Font aFont){
		
		// Determine word wrap style setting
		String loc = (String)customCodePanelProxy.getVariable("$INSTALLER_LOCALE$");
		boolean DoWordWrap	= !loc.equalsIgnoreCase("ja") && !loc.equalsIgnoreCase("ko");
		// One row, aWidth columns. Unlike topLabel, this area stays enabled, so its text can be
		// selected.
		JTextArea result		= new JTextArea(aString, 1, aWidth);
		result.setLineWrap(true);
		result.setWrapStyleWord(DoWordWrap);
		result.setFont(aFont);
		result.setEditable(false);
		return result;
	}
	
	//
	// This utility function uses a standard InstallAnywhere dialog box
	// wrapper to display a modal dialog box with a title, a message
	// and an ok button.
	//
	public void getOkWindow(String title, String message){
		
		ZGStandardDialog zgDialog = new ZGStandardDialog(message, "");
		zgDialog.setTitle(title);
		zgDialog.setDefaultButtonLabel("OK");
		zgDialog.setModal(true);
		zgDialog.show();
		int sel = zgDialog.getLastButtonPressed();
		
		if (sel == 1) {
			zgDialog.dispose();
		}
	}
	
	//
	// InstallAnywhere custom code panels require implementation of the
	// native okToContinue method.  This method can be used to display
	// useful informative messages if the panel rejects a "Next" button
	// push.
	// 
	@Override
	public boolean okToContinue(){
		// Next is never blocked here. Subclasses control it through gui instead.
		return true;
	}
	
	//
	// InstallAnywhere custom code panels require implementation of the
	// native getTitle method.  This method can be used to provide a user
	// friendly description of the panel that can be later displayed in the
	// imnstallers progress indicator.
	// 
	@Override
	public String getTitle(){
		// This is empty until setupUI runs, then it is the title property or "Custom Panel".
		return sTitle;
	}
}
