/*
 * Dialog that shows the text printed by diskutil info for one mount point in a read-only,
 * word-wrapped, scrollable area. The command runs while the content is built, and a window
 * listener brings the view back to the top once the window opens.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.media.components.mediamanager.MountPoint;
import de.lanteno.swing.dialog.BaseDialog;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfoDialog extends BaseDialog<Void> {

	/**
	 * Read by DiskUtilCommand, which passes its path as the diskutil argument.
	 */
	MountPoint device;
	
	public DeviceInfoDialog(Window parent, MountPoint device) {
		super(parent, "Device Info");
		this.device = device;
	}
	
	private Logger logger = LoggerFactory.getLogger(getClass().getName());
	
	@Override
	protected void buildContent(Container parent) {
		parent.setLayout(new MigLayout(new LC().fill()));
		
		StringBuilder buffer = new StringBuilder();
		
		
		DiskUtilCommand cmd = new DiskUtilCommand(this);
		// A failing command is only logged; the dialog still opens with whatever text was
		// appended, which is empty if the call threw.
		try {
			buffer.append((String) cmd.call());
		} catch (Exception e) {
			logger.warn("error calling diskutil", e);

		}
		JTextArea textArea = new JTextArea(buffer.toString());
		textArea.setColumns(80);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		
		JScrollPane scrollPane = new JScrollPane(textArea);
		
		addWindowListener(new ScrollPaneOpenListener(this, scrollPane));
		
		parent.add(scrollPane, new CC().height("400").grow().push());
	}

}
