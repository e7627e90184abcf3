/*
 * Action labelled Device Info that opens an information dialog for the injected mount point,
 * parented on the injected window rather than on the window of the event.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.app.Injected;
import de.lanteno.media.components.mediamanager.MountPoint;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DeviceInfoActionImpl extends AbstractAction implements DeviceInfoAction {
	
	@Injected
	private MountPoint device;
	
	@Injected
	private Window window;
	
	public DeviceInfoActionImpl() {
		super("Device Info");
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {		
		new DeviceInfoDialog(window, device).showDialog();
	}


}
