/*
 * Opens a new DeviceInfoDialog for the injected mount point, owned by the injected window. The
 * action's label is a fixed string, not a resource text.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.inject.Secondary;
import de.lanteno.media.components.index.MountPoint;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DeviceInfoActionImpl extends AbstractAction implements
	DeviceInfoAction {

    @Secondary
    private MountPoint device;
    @Secondary
    private Window window;

    public DeviceInfoActionImpl() {
	super("Device Info");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	new DeviceInfoDialog(window, device).setVisible(true);
    }

}
