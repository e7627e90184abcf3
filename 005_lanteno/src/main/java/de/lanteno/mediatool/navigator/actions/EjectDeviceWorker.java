/*
 * Background check run after an eject request: it waits briefly, reads the device state and, if
 * the device is busy, builds an error message that names the blocking process when one can be
 * found. The background step only fills errorMessage and processName. done then runs on the event
 * thread, closes the progress dialog, shows that message and restores the browse panel the action
 * hid. Exceptions from the background step resurface in done through get.
 */
package de.lanteno.mediatool.navigator.actions;

import com.google.common.base.Strings;

import de.lanteno.apple.frameworks.appkit.NSRunningApplication;
import de.lanteno.media.components.mediamanager.DeviceState;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.process.Platform;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.OptionDialog;

import java.awt.Window;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class EjectDeviceWorker extends SwingWorker<Void, Object> {

	private String errorMessage = null;

	// storing this for use in the error message
	private String processName = null;

	final ProgressDialog progressMonitor;

	final Window window;

	final LibraryModel panel;

	final EjectDeviceActionImpl action;

	EjectDeviceWorker(EjectDeviceActionImpl action,
			ProgressDialog progressMonitor, Window window, LibraryModel panel) {
		this.progressMonitor = progressMonitor;
		this.window = window;
		this.panel = panel;
		this.action = action;
	}

	protected Void ejectInBackground() {
		action.logger.debug("Ejecting device");
		try {
			// short pause before checking the device state
			Thread.sleep(500);

			// Only a busy device produces an error; any other state leaves errorMessage null, and
			// done then shows nothing.
			if (action.device.getState() == DeviceState.DEVICE_BUSY) {

				if (Platform.isMac()) {

					action.logger.debug("Device busy, checking cause");
					LsofCommand lsof = new LsofCommand();
					lsof.addArgument(action.device.getPath());
					// the +c0 option prevents truncation of command names
					lsof.addArgument("+c0");
					// The lsof result seeds processName. Its pid is then used to ask AppKit for
					// the running application's user-facing name, which replaces processName when
					// found.
					processName = (String) lsof.call();

					String message = "";
					NSRunningApplication app;
					app = NSRunningApplication
							.runningApplicationWithProcessIdentifier(lsof.pid);
					if (app != null) {
						// 4 = NSUTF8StringEncoding
						processName = app.localizedName().cStringUsingEncoding(
								4); // here's the proper
						// name!
					}

					// the message variant depends on whether the blocking process is known
					if (Strings.isNullOrEmpty(processName)) {
						message = Resources
								.getMessage("Navigator.EjectDevice.ErrorNoCmd");
					} else {
						message = Resources
								.getMessage("Navigator.EjectDevice.ErrorCmd");
					}

					// The chosen text is later used as a format string, with the volume display
					// name and processName as its arguments.
					errorMessage = message;

				} else {

					errorMessage = Resources
							.getMessage("Navigator.EjectDevice.ErrorNoCmd");

				}

			}

		} catch (Throwable e) {
			// Rethrows the original throwable, so SwingWorker stores it and get in done throws it
			// wrapped in an ExecutionException.
			throw sneakyThrow(e);
		}

		return null;
	}

	@Override
	protected void done() {
		action.logger.debug("Ejection attempt done");

		// Closes the progress dialog before any error dialog appears, whether or not the attempt
		// failed.
		progressMonitor.finish();
		try {
			get(); // check for any exceptions

			if (errorMessage != null) {
				OptionDialog.showMessageTitled(window, String.format(
						errorMessage, action.device.getVolume()
								.getDisplayName(), processName), Resources
						.getMessage("Navigator.EjectDevice.Error.Title"),
						JOptionPane.ERROR_MESSAGE);

				if (action.restorePanel != null) {
					action.logger.debug("restoring panel {}", action.restorePanel);
					panel.restoreBrowsePanel();
				}

			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			ErrorDialogs.showError(action.actionContext, window,
					e);
		}

	}

	@Override
	protected Void doInBackground() {
		return ejectInBackground();
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
