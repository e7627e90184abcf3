/*
 * Action that starts an eject attempt for the injected mount point. It first hides the active
 * browse panel when that panel shows this device and keeps it in restorePanel. It then opens a
 * progress dialog and hands everything to EjectDeviceWorker, which closes the dialog and may
 * restore the panel.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.app.Injected;
import de.lanteno.app.Wired;
import de.lanteno.app.desktop.Application;
import de.lanteno.media.components.mediamanager.MediaProvider;
import de.lanteno.media.components.index.MountPoint;
import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.BrowsePanel;
import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unmounts a device.
 */
public class EjectDeviceActionImpl extends AbstractAction 
implements EjectDeviceAction {

	@Injected
	MountPoint device;
	
	@Injected
	private MediaProvider workspace;
	
	@Wired
	private MountPointRegistry workspaceManager;
	
	@Injected
	Application actionContext;
	
	/**
	 * Set only when the hidden panel belonged to this device; EjectDeviceWorker reads it to decide
	 * whether to restore the panel after a failed attempt.
	 */
	BrowsePanel restorePanel;
	
	Logger logger = LoggerFactory.getLogger(EjectDeviceAction.class);
	
	public EjectDeviceActionImpl() {
		super(Resources.getMessage("Navigator.Workspace.Actions.Eject"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {		
		Window window = EventWindows.windowFor(e);
		
		LibraryModel panel = actionContext.get(LibraryModel.class);
		BrowsePanel currentPanel = panel.getActiveBrowsePanel();
		if ( currentPanel != null) {
			
			// Maps the panel's model to its mount point, so the panel is hidden only when it shows
			// the device being ejected.
			MountPoint m = workspaceManager.findMountPoint(currentPanel.getBrowseContainer().getModel());
			if (m.equals(device)) {
				panel.hideBrowsePanel();
				restorePanel = currentPanel;
			}
		}
		
		
		ProgressDialog progressMonitor = new ProgressDialog(window, 
															 Resources.getMessage("Navigator.EjectDevice.ProgressMonitor.Title"));
		
		progressMonitor.setLabel(Resources.getMessage("Navigator.EjectDevice.ProgressMonitor.Label"));
		// Opened before the worker starts; the worker's done method finishes it.
		progressMonitor.open();
		
		new EjectDeviceWorker(this, progressMonitor, window, panel).execute();		
	}

}
