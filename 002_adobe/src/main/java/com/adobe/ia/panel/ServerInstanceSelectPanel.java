/*
 * Shows one check box per name in the instance list and keeps that comma-separated variable in
 * step with the boxes, so it tracks the checked names. setupUI seeds the list from the
 * updatable-instances variable when it is empty, lets BasePanel build the title and prompt area,
 * then adds the boxes. itemStateChanged removes or appends a name on each toggle and enables Next
 * only while the list is non-empty.
 */
package com.adobe.ia.panel;

import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ServerInstanceSelectPanel extends BasePanel implements ItemListener {
    FlowLayout gb;

    GridBagConstraints c;

    Panel bottompanel = null;
    CustomCodePanelProxy panelProxy = null;

    JCheckBox cfInstanceChkBx = null;

    String panelMessage = "Instances.PanelMessage";
    String panelTitle = "Instances.PanelTitle";
    String installed = "Instances.AlreadyInstalled";
    String messageTitle = "WindowTitle.Message";
    GUIAccess gui = null;
    boolean addtoList = false;
    private String sInstanceLabel = "Instances.LabelMessage";

    private JLabel lblInstance = null;

    public ServerInstanceSelectPanel() {
    }

    @Override
    public boolean setupUI(CustomCodePanelProxy panelProxy) {

        this.panelProxy = panelProxy;
        String updatableInstances = this.panelProxy.substitute("$UPDABLE_INSTANCES$");
        String instFromPrewindow = this.panelProxy.substitute("$INSTANCE_LIST$");

        // Only an empty list is replaced; a list that is already set keeps its value.
        if (instFromPrewindow.isEmpty()) {
            this.panelProxy.setVariable("$INSTANCE_LIST$", updatableInstances);
        }

        gui = (GUIAccess) panelProxy.getService(GUIAccess.class);

        // These are set before super.setupUI because BasePanel reads GeneralTitle, GeneralPrompt
        // and DefaultHeight while building its top region.
        DefaultHeight = 100;
        GeneralPrompt = panelMessage;
        GeneralTitle = panelTitle;

        super.setupUI(panelProxy);

        gb = new FlowLayout();

        c = new GridBagConstraints();

        c.weighty = 0;

        bottompanel = new Panel(gb);
        bottompanel.setBackground(Color.white);
        bottompanel.setVisible(true);

        bottompanel.setLayout(new FlowLayout());

        add("Center", bottompanel);

        String instances = this.panelProxy.substitute("$INSTANCE_LIST$");
        StringTokenizer tokeInst = new StringTokenizer(instances, ",");

        while (tokeInst.hasMoreTokens()) {
            String inst = tokeInst.nextToken();
            // The name serves as both the resource key and the fallback label, and each box starts
            // checked to match its presence in the list; tokens are not trimmed here.
            JCheckBox cfInstanceChkBx = getCheckBox(inst, inst, true);
            bottompanel.add(cfInstanceChkBx);
            cfInstanceChkBx.addItemListener(this);
        }

        bottompanel.validate();
        // Every box starts checked, so Next is enabled while any instance is listed.
        gui.setNextButtonEnabled(!instances.isEmpty());

        return true;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {

        JCheckBox changeInst = (JCheckBox) event.getItem();
        String instName = changeInst.getText();
        String updateList = "";
        String newList = "";

        if (event.getStateChange() == ItemEvent.DESELECTED) {

            // The list is re-read from the variable on each event rather than kept in a field.
            updateList = panelProxy.substitute("$INSTANCE_LIST$");
            StringTokenizer instTokens = new StringTokenizer(updateList, ",");
            ArrayList<String> instList = new ArrayList<String>();
            String instance;

            while (instTokens.hasMoreElements()) {
                instance = (String) instTokens.nextElement();
                instList.add(instance);
            }

            // ArrayList.remove drops only the first match, e.g. "a,b,c" with b cleared becomes
            // "a,c".
            instList.remove(instName);

            Iterator<String> iterator = instList.iterator();
            while (iterator.hasNext()) {
                String inst = iterator.next();
                if (newList.isEmpty()) {
                    newList = inst;
                } else {
                    newList = newList + "," + inst;
                }

            }

            panelProxy.setVariable("$INSTANCE_LIST$", newList);

        }

        if (event.getStateChange() == ItemEvent.SELECTED) {

            newList = panelProxy.substitute("$INSTANCE_LIST$");
            if (newList.isEmpty()) {
                // Appending puts a re-checked name last, so checking b again gives "a,c,b"; an
                // empty list gets no leading comma.
                newList = newList.concat(instName);
            } else {
                newList = newList.concat("," + instName);
            }
            panelProxy.setVariable("$INSTANCE_LIST$", newList);
        }

        // newList is the value just written, so Next follows whether any name remains.
        if (!newList.isEmpty()) {
            gui.setNextButtonEnabled(true);
        }

        if (newList.isEmpty()) {
            gui.setNextButtonEnabled(false);
        }
    }

}
