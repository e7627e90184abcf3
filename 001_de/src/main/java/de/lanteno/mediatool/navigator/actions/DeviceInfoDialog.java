/*
 * Shows the output of running diskutil info on the device's path in a read-only, word-wrapped text
 * area inside a scroll pane. The command runs synchronously while the content is built. If it
 * fails, the failure is logged and the text area stays empty. A DeviceInfoWindowListener scrolls
 * the view back to the top once the window opens.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.media.components.index.MountPoint;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.swing.dialog.ButtonDialog;

public class DeviceInfoDialog extends ButtonDialog<Void> {

    MountPoint device;

    public DeviceInfoDialog(Window owner, MountPoint device) {
	super(owner, "Device Info");
	// DiskUtilCommand reads this field to build its arguments, so it must hold the device before
	// content is built.
	this.device = device;
    }

    private Logger log = LoggerFactory.getLogger(getClass().getName());

    @Override
    protected void buildContent(Container panel) {
	panel.setLayout(new MigLayout(new LC().fill()));
	StringBuilder sb = new StringBuilder();
	final DiskUtilCommand cmd = new DiskUtilCommand(this);
	try {
	    // The cast relies on DiskUtilCommand.handleExit returning the collected stdout as a
	    // String.
	    sb.append((String) cmd.call());
	} catch (Exception e1) {
	    log.warn("error calling diskutil", e1);
	}
	JTextArea msgTextArea = new JTextArea(sb.toString());
	msgTextArea.setColumns(80);
	msgTextArea.setEditable(false);
	msgTextArea.setLineWrap(true);
	msgTextArea.setWrapStyleWord(true);
	JScrollPane jScrollPane = new JScrollPane(msgTextArea);
	addWindowListener(new DeviceInfoWindowListener(this, jScrollPane));
	// A height of 400 with grow and push lets the scroll pane take up the spare space of the
	// filled MigLayout.
	CC panelCC = new CC().height("400").grow().push();
	panel.add(jScrollPane, panelCC);
    }
}
