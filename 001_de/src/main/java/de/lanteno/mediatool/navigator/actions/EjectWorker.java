/*
 * The background step of the eject action. After a short pause it reads the device's mount status.
 * If the device is busy, it builds an error message and, on macOS, finds the name of the process
 * holding the device. These results are written to fields on the worker thread and read in done on
 * the event thread. done closes the progress dialog, shows any error, and refreshes the browser
 * view when a panel was saved.
 */
package de.lanteno.mediatool.navigator.actions;

import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.appkit.NSRunningApplication;
import de.lanteno.media.components.index.MountStatus;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.process.Platform;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class EjectWorker extends SwingWorker<Void, Void> {

    /**
     * Null means no error. Otherwise it holds a format string that takes the device name and the
     * cause.
     */
    private String errorMessage = null;

    private String cause = null;

    final ProgressDialog progressMonitor;
    final Window window;
    final BrowserView panel;

    final EjectDeviceActionImpl action;

    EjectWorker(EjectDeviceActionImpl action,
	    ProgressDialog progressMonitor, Window window, BrowserView panel) {
	super();
	this.action = action;
	this.progressMonitor = progressMonitor;
	this.window = window;
	this.panel = panel;
    }

    @Override
    protected Void doInBackground() throws Exception {
	action.log.debug("Ejecting device");
	Thread.sleep(500);
	if (action.device.getMountStatus() == MountStatus.DEVICE_BUSY) {
	    if (Platform.isMacOs()) {
		action.log.debug("Device busy, checking cause");
		// lsof on the device path lists processes with files open there, and +c0 asks for full
		// command names. LsofCommand returns the name from the last data line and records its PID.
		LsofCommand lsof = new LsofCommand();
		lsof.addArgument(action.device.getPath());
		lsof.addArgument("+c0");
		cause = (String) lsof.call();
		// If that PID belongs to a running application, the application's localized name replaces
		// the raw command name.
		NSRunningApplication runningApplication = NSRunningApplication
			.runningApplicationWithProcessIdentifier(lsof.processId);
		if (runningApplication != null) {
		    // 4 = NSUTF8StringEncoding
		    cause = runningApplication.localizedName().cStringUsingEncoding(4);
		}
		// A null or empty cause selects the message without a command name; otherwise the message
		// that names the command is used.
		errorMessage = Strings.isNullOrEmpty(cause) ? Resources
			.getText("Navigator.EjectDevice.ErrorNoCmd")
			: Resources
				.getText("Navigator.EjectDevice.ErrorCmd");
	    } else {
		errorMessage = Resources
			.getText("Navigator.EjectDevice.ErrorNoCmd");
	    }
	}
	return null;
    }

    @Override
    protected void done() {
	action.log.debug("Ejection attempt done");
	progressMonitor.finish();
	try {
	    get();
	    if (errorMessage != null) {
		// String.format fills in the device location's name and the cause. The no-command text
		// simply ignores the extra argument.
		JOptionPane.showMessageDialog(window,
			String.format(errorMessage, action.device
				.getLocation().getName(), cause), null,
			JOptionPane.ERROR_MESSAGE);
		if (action.savedDevice != null) {
		    action.log.debug("restoring panel {}", action.savedDevice);
		    panel.refresh();
		}
	    }
	} catch (InterruptedException e) {
	    e.printStackTrace();
	} catch (ExecutionException e) {
	    ErrorDialogs.showError(action.services, window, e);
	}
    }
}
