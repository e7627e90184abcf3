/*
 * Performs one FCPXML export on a SwingWorker background thread and handles the outcome on the
 * event thread. doInBackground configures the action's shared exporter with the request and output
 * file, then builds and runs an export task over the selection, while ProgressListener advances
 * the progress dialog for each item. done closes the progress dialog, reports any failure, and on
 * macOS opens the result when requested.
 */
package de.lanteno.mediatool.export.fcpxml;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.apple.frameworks.applicationservices.ApplicationInfo;
import de.lanteno.apple.frameworks.applicationservices.LaunchServices;
import de.lanteno.core.actions.MediaSelection;
import de.lanteno.media.components.fcpexport.ExportConfig;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.content.RegularFile;
import de.lanteno.process.Platform;
import de.lanteno.swing.ProgressDialog;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ExportWorker extends SwingWorker<Void, Void> {

	final ExportConfig exportRequest;
	final File outputFile;
	final MediaSelection<RegularFile> selection;
	final ProgressDialog progressMonitor;
	final boolean openAfterExport;
	final Window parentWindow;

	final ExportAction action;

	ExportWorker(ExportAction action, ExportConfig exportRequest, File outputFile, MediaSelection<RegularFile> selection, ProgressDialog progressMonitor, boolean openAfterExport, Window parentWindow) {
		this.action = action;
		this.exportRequest = exportRequest;
		this.outputFile = outputFile;
		this.selection = selection;
		this.progressMonitor = progressMonitor;
		this.openAfterExport = openAfterExport;
		this.parentWindow = parentWindow;
	}

	protected Void runExport() {

		// These setters change the exporter shared through the action, so they must run before
		// createTask, which receives that exporter.
		action.settingsModel.setConfig(exportRequest);
		action.settingsModel.setOutputFile(outputFile);

		// run executes synchronously on this background thread; any exception it throws reaches
		// done through get.
		action.project.createTask(action.settingsModel)
				.setItems(Lists.newArrayList(selection))
				.setListener(new ProgressListener(this))
				.build()
				.run();

		return null;
	}

	@Override
	protected void done() {
		progressMonitor.finish();
		try {
			get(); // will throw ExecutionException or CancellationException
			// The file is opened only on macOS, and only for send-to exports or when the dialog
			// asked for it; elsewhere it is left where it was written.
			if (Platform.isMac() && (action.sendTo || openAfterExport)) {
				// Looks the editor up by bundle identifier; if none is found, the desktop's
				// default handler opens the file instead.
				ApplicationInfo fcp = LaunchServices.findApplication("com.apple.FinalCut");
				if (fcp != null) {
					NSWorkSpace.sharedWorkspace().openFiles_withAppBundleIdentifier(Collections.singletonList(outputFile), fcp.getBundleIdentifier());
				} else {
					ExportAction.log.warn("could not find FCPX services, using desktop default");
					Desktop.getDesktop().open(outputFile);
				}
			}
		} catch (IOException ex) {
			// An IOException here can come from Desktop.open when opening the finished file.
			ErrorDialogs.showError(action.errorContext, parentWindow, ex);
		} catch (ExecutionException ex) {
			// The export's own exception arrives wrapped, so its cause is the one shown.
			ErrorDialogs.showError(action.errorContext, parentWindow, ex.getCause());
		} catch (InterruptedException | CancellationException ex) {
			// Cancellation from the progress dialog ends up here and is only logged, with no error
			// dialog.
			ExportAction.log.debug("Export canceled or interrupted: {}", ex);
		}
	}

	@Override
	protected Void doInBackground() throws Exception {
		return runExport();
	}
}
