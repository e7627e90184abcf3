/*
 * Runs one FCPXML export off the Swing event thread and handles its outcome. doInBackground drives
 * an ExtractionTask that reads metadata through the action's library and clipsSource, feeds the
 * items to an FcpXmlExporter writing outputFile, and reports progress through an
 * ExportProgressListener. done then closes the progress dialog, shows any failure, and on a Mac
 * may open the written file.
 */
package de.lanteno.mediatool.export;

import com.google.common.collect.Lists;

import de.lanteno.apple.frameworks.applicationservices.ApplicationDescriptor;
import de.lanteno.apple.frameworks.applicationservices.LaunchServices;
import de.lanteno.apple.frameworks.appkit.NSWorkSpace;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.Sequence;
import de.lanteno.media.components.metadata.ExtractionTask;
import de.lanteno.media.components.export.fcpxml.ExportOptions;
import de.lanteno.media.components.export.fcpxml.FcpXmlExporter;
import de.lanteno.mediatool.ErrorDialogs;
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

class FcpXmlExportWorker extends SwingWorker {

	final ExportOptions exporter;
	final File outputFile;
	final Sequence<RegularFile> selection;
	final ProgressDialog progressMonitor;
	final boolean openAfterExport;
	final Window window;
	final ExportFcpXmlAction action;

	FcpXmlExportWorker(ExportFcpXmlAction action, ExportOptions exporter, File outputFile,
			Sequence<RegularFile> selection, ProgressDialog progressMonitor, boolean openAfterExport, Window window) {
		this.action = action;
		this.exporter = exporter;
		this.outputFile = outputFile;
		this.selection = selection;
		this.progressMonitor = progressMonitor;
		this.openAfterExport = openAfterExport;
		this.window = window;
	}

	protected Void exportFcpXml() {
		FcpXmlExporter fcpXmlExporter = new FcpXmlExporter();
		fcpXmlExporter.setItem(exporter);
		fcpXmlExporter.setFile(outputFile);

		ExtractionTask task = new ExtractionTask(action.library, action.clipsSource);
		// The selection is copied into a new list before the task gets it.
		task.setItems(Lists.newArrayList(selection));
		task.setSink(fcpXmlExporter);
		task.setListener(new ExportProgressListener(this));

		task.execute();
		return null;
	}

	@Override
	protected void done() {
		this.progressMonitor.finish();
		// get rethrows a failure of the background work as ExecutionException, or throws
		// CancellationException after ExportProgressListener cancelled the worker.
		try {
			get();
			// The file is opened only on a Mac, and only for send-to or when openAfterExport is
			// set; on other platforms nothing is opened.
			if (Platform.isMac() && (action.sendTo || openAfterExport)) {
				ApplicationDescriptor app = LaunchServices.findApplicationByIdentifier("com.apple.FinalCut");
				// Without a Final Cut Pro application found by its bundle identifier, the file
				// goes to the desktop's default handler, which may throw IOException.
				if (app != null) {
					NSWorkSpace.sharedWorkspace().openFiles_withAppBundleIdentifier(Collections.singletonList(outputFile),
							app.getIdentifier());
				} else {
					ExportFcpXmlAction.logger.warn("could not find FCPX services, using desktop default");
					Desktop.getDesktop().open(outputFile);
				}
			}
		} catch (IOException | ExecutionException e) {
			// ExecutionException wraps the real failure, so its cause is shown instead.
			ErrorDialogs.showError(action.errorHandler, window,
					e instanceof ExecutionException ? e.getCause() : e);
		} catch (InterruptedException | CancellationException e) {
			ExportFcpXmlAction.logger.debug("Export canceled or interrupted: {}", e);
		}
	}

	@Override
	protected Object doInBackground() {
		return exportFcpXml();
	}
}
