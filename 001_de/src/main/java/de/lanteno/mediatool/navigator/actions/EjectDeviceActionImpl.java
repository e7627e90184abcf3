/*
 * Before ejecting, checks whether the browser view shows a volume mounted on the device being
 * ejected. If it does, it selects everything in the view and remembers the panel in savedDevice.
 * It then shows a progress dialog and starts an EjectWorker, which runs in the background and
 * reports busy-device errors.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.inject.Primary;
import de.lanteno.inject.Secondary;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing2.SwingApplication;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EjectDeviceActionImpl extends AbstractAction implements
	EjectDeviceAction {

    @Secondary
    MountPoint device;
    @Secondary
    private VolumeProvider item;

    @Primary
    private MountPointRegistry registry;

    @Secondary
    SwingApplication services;

    BrowsePanel savedDevice;

    Logger log = LoggerFactory.getLogger(EjectDeviceAction.class);

    public EjectDeviceActionImpl() {
	super(Resources.getText("Navigator.Workspace.Actions.Eject"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	Window window = EventWindows.windowOf(e);
	final BrowserView browserView = services.getInstance(BrowserView.class);
	BrowsePanel panel = browserView.getPanel();
	// The shown volume's root is looked up in the registry, and its mount point is compared with
	// the injected device.
	if (panel != null
	// check if the current device belongs to the device we want to
	// eject
		&& registry.findMountPointOf(panel.getVolumeProvider().getVolume().getRoot()).equals(device)) {
	    // save the current panel state before ejecting
	    browserView.selectAll();
	    // EjectWorker.done reads savedDevice to decide whether to refresh the view after an error.
	    savedDevice = panel;
	}
	ProgressDialog progressMonitor = new ProgressDialog(window,
		Resources.getText("Navigator.EjectDevice.ProgressMonitor.Title"));
	progressMonitor.setText(Resources.getText("Navigator.EjectDevice.ProgressMonitor.Label"));
	// The dialog is shown before the worker starts and is closed by EjectWorker.done through
	// finish.
	progressMonitor.show();
	new EjectWorker(this, progressMonitor, window, browserView)
		.execute();
    }
}
