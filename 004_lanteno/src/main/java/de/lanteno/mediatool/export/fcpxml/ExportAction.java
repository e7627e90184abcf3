/*
 * Runs an FCPXML export of the current file selection in four steps: actionPerformed shows the
 * settings dialog built by ExportFactory, startExport picks the output file, exportToFile opens a
 * progress dialog, and ExportWorker performs the export off the event thread. With sendTo set, the
 * file goes to a new temporary directory and no save dialog appears; otherwise the user chooses
 * the location. ExportWorker and ProgressListener read this action's package-visible fields, so
 * the exporter, task factory, error context and sendTo flag are shared by every export this action
 * starts.
 */
package de.lanteno.mediatool.export.fcpxml;

import com.google.common.collect.Lists;

import de.lanteno.core.actions.ActionDataSource;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.core.actions.MediaSelection;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.fcpexport.ExportConfig;
import de.lanteno.media.components.fcpexport.FcpXmlExporter;
import de.lanteno.media.components.processing.TaskBuilderFactory;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.RegularFile;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.property.SimpleBooleanProperty;

import javax.inject.Inject;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportAction extends BaseAction {
	// create logger for this class
	static Logger log = LoggerFactory.getLogger(ExportAction.class);

	// services
	private final ExportFactory exportFactory;
	/**
	 * Package-visible so ExportWorker can build the export task from it.
	 */
	final TaskBuilderFactory project;
	/**
	 * Shared exporter that ExportWorker reconfigures with the request and output file before each
	 * run.
	 */
	final FcpXmlExporter settingsModel;
	private final MetaDataCache fileOptions;
	private final DescriptiveMetadataStore mediaComponents;
	private final IndexControl mediaManager;
	private final ActionDataSource<RegularFile> selection;

	// state
	final boolean sendTo;

	// injected resources
	SwingApplication errorContext;

	//
	// construction
	//
	@Inject
	public ExportAction(ExportFactory exportFactory, TaskBuilderFactory project, FcpXmlExporter settingsModel, ActionDataSource<RegularFile> selection, MetaDataCache fileOptions, DescriptiveMetadataStore mediaComponents, IndexControl mediaManager, SwingApplication errorContext, boolean sendTo, String name) {
		super(name);
		this.exportFactory = exportFactory;
		this.project = project;
		this.settingsModel = settingsModel;
		this.selection = selection;
		this.fileOptions = fileOptions;
		this.mediaComponents = mediaComponents;
		this.mediaManager = mediaManager;
		this.errorContext = errorContext;
		this.sendTo = sendTo;
	}

	//
	// implementation
	//
	@Override
	public void actionPerformed(ActionEvent e) {
		Window window = EventWindows.getWindow(e);

		// Handed to the dialog builder and read only after showAndWait returns, so it carries the
		// user's open-after-export choice out of the dialog.
		SimpleBooleanProperty openAfterExport = new SimpleBooleanProperty();

		// The same selection object feeds the dialog (as a copied list), the progress maximum and
		// the worker.
		MediaSelection<RegularFile> syncedSelection = this.selection.selection();
		// showAndWait blocks until the dialog closes, and its result is cast to ExportConfig; a
		// null result stops the action below.
		ExportConfig exportRequest = (ExportConfig) exportFactory.createTask()
				.setSelection(Lists.newArrayList(syncedSelection))
				.setOpenAfterExport(sendTo)
				.setOpenAfterExportProperty(openAfterExport)
				.setParentWindow(window)
				.setErrorContext(errorContext)
				.build()
				.showAndWait();
		if (exportRequest == null) return; // user canceled task dialog

		startExport(window, exportRequest, syncedSelection, openAfterExport.get());
	}

	private void startExport(Window window, ExportConfig exportRequest, MediaSelection<RegularFile> selection, boolean openAfterExport) {
		// Send-to needs no file dialog: each call creates a new temporary directory, so repeated
		// sends with the same fixed file name do not overwrite each other.
		if (sendTo) {
			try {
				Path tmp = Files.createTempDirectory("kyno");
				File outputFile = new File(tmp.toFile(), "clips.fcpxml");
				// Deferred to the event thread, where exportToFile creates and shows the progress
				// dialog.
				SwingUtilities.invokeLater(() -> exportToFile(window, selection, exportRequest, outputFile, openAfterExport));
			} catch (IOException e) {
				// If the temporary directory cannot be created, the error is shown in a dialog and
				// no export starts.
				SwingUtilities.invokeLater(() -> ErrorDialogs.showError(errorContext, window, e));
			}
		} else {
			// The event name is offered as the suggested file name with the fcpxml extension;
			// exportToFile runs once the dialog's result completes, and a null file ends it there.
			FileDialogs
					.showSaveDialog(window,
							Resources.getString("ExportFcpXXmlDialog.FileDialog.Title"),
							exportRequest.getEventName(),
							"fcpxml")
					.thenAccept(outputFile -> exportToFile(window, selection, exportRequest, outputFile, openAfterExport));
		}
	}

	private void exportToFile(Window window, MediaSelection<RegularFile> selection, ExportConfig exportRequest, File outputFile, boolean openAfterExport) {
		if (outputFile == null) return; // cancel

		ProgressDialog progressMonitor =
				new ProgressDialog(
						window,
						Resources.getString("ExportFcpXXmlDialog.ProgressMonitor.Title"));

		// With an empty selection the maximum is left unset rather than set to zero; with 12
		// selected clips the maximum is 12, and ProgressListener adds 1 for each processed clip.
		if (selection.size() > 0)
			progressMonitor.setMaximum(selection.size());
		else
			log.warn("Selection is empty during {}, setting monitor to indeterminate to avoid exception", sendTo ? "ExportFcpXXmlDialog.SendTo" : "ExportFcpXXmlDialog.Export");
		progressMonitor.setMessage(Resources.getString("ExportFcpXXmlDialog.ProgressMonitor.Labels.Exporting"));
		progressMonitor.show();

		// The worker runs the export in the background and finishes the progress dialog in done().
		new ExportWorker(this, exportRequest, outputFile, selection, progressMonitor, openAfterExport, window).execute();
	}
}
