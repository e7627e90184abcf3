/*
 * Action that exports the selected items as an FCPXML file. actionPerformed shows the export
 * dialog through an ExportRequest; startExport then picks the target, either a fixed file in a new
 * temporary directory for send-to or a file chosen in a save dialog. runExport shows a
 * ProgressDialog and starts an FcpXmlExportWorker, which reads library, clipsSource, sendTo and
 * errorHandler directly from this action.
 */
package de.lanteno.mediatool.export;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.export.fcpxml.ExportOptions;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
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

public class ExportFcpXmlAction extends BaseAction {

	/**
	 * Shared with FcpXmlExportWorker, which logs through it; the logger name comes from the
	 * browser.actions class with the same simple name, not from this class.
	 */
	static Logger logger = LoggerFactory.getLogger(de.lanteno.mediatool.browser.actions.ExportFcpXmlAction.class);

	private final ExportRequestFactory requestFactory;
	private final SelectionModel<RegularFile> selection;
	final MediaMetadataCache library;
	final DescriptiveMetadataStore clipsSource;
	final boolean sendTo;
	SwingApplication errorHandler;

	@Inject
	public ExportFcpXmlAction(ExportRequestFactory requestFactory, SelectionModel<RegularFile> selection,
			MediaMetadataCache library, DescriptiveMetadataStore clipsSource, SwingApplication errorHandler,
			boolean sendTo, String name) {
		super(name);
		this.requestFactory = requestFactory;
		this.selection = selection;
		this.library = library;
		this.clipsSource = clipsSource;
		this.errorHandler = errorHandler;
		this.sendTo = sendTo;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Window window = EventWindows.getWindow(event);
		// The dialog's model stores the open-after-export choice in this property, and its value
		// is read only after showForResult returns.
		SimpleBooleanProperty property = new SimpleBooleanProperty();
		// The selection is taken once, so the dialog and the export work on the same items.
		Sequence<RegularFile> selectedItems = selection.selection();
		ExportOptions exportOptions = (ExportOptions) requestFactory.createRequest().setItems(Lists.newArrayList(selectedItems))
				.setSendTo(sendTo).setOpenAfterExport(property).setOwner(window).setErrorHandler(errorHandler)
				.create().showForResult();
		// A null result from showForResult ends the action without exporting.
		if (exportOptions == null) {
			return;
		}
		startExport(window, exportOptions, selectedItems, property.get());
	}

	/**
	 * Determines the output file and runs the export.
	 *
	 * @param window
	 *            Window related to the event
	 * @param exportOptions
	 *            Export options
	 * @param items
	 *            Items to export
	 * @param openAfterExport
	 *            Whether to open created file, e.g., with Final Cut X
	 */
	private void startExport(Window window, ExportOptions exportOptions, Sequence<RegularFile> items,
			boolean openAfterExport) {
		if (sendTo) {
			try {
				// Send-to writes clips.fcpxml into a fresh temporary directory with the prefix
				// kyno, so no save dialog is shown.
				Path tempDirectory = Files.createTempDirectory("kyno");
				File sendToLocation = new File(tempDirectory.toFile(), "clips.fcpxml");
				SwingUtilities
						.invokeLater(() -> runExport(window, items, exportOptions, sendToLocation, openAfterExport));
			} catch (IOException e1) {
				// The error dialog is posted to the event thread, like the export itself.
				SwingUtilities.invokeLater(() -> ErrorDialogs.showError(errorHandler, window, e1));
			}
		} else {
			// The save dialog completes asynchronously with the export title as suggested name;
			// the chosen path goes to runExport, which returns early for null.
			FileDialogs.chooseFile(window, Resources.getText("ExportFcpXXmlDialog.FileDialog.Title"),
					exportOptions.getTitle().get(), "fcpxml")
					.thenAccept(path -> runExport(window, items, exportOptions, path, openAfterExport));
		}
	}

	private void runExport(Window window, Sequence<RegularFile> items, ExportOptions exportOptions, File path,
			boolean openAfterExport) {
		if (path == null) {
			return;
		}
		ProgressDialog progressMonitor = new ProgressDialog(window,
				Resources.getText("ExportFcpXXmlDialog.ProgressMonitor.Title"));
		// With no items the maximum stays unset; the warning names the send-to or export key to
		// tell the two paths apart.
		if (items.size() > 0) {
			progressMonitor.setMaximum(items.size());
		} else {
			logger.warn("Selection is empty during {}, setting monitor to indeterminate to avoid exception",
					sendTo ? "ExportFcpXXmlDialog.SendTo" : "ExportFcpXXmlDialog.Export");
		}
		progressMonitor.setText(Resources.getText("ExportFcpXXmlDialog.ProgressMonitor.Labels.Exporting"));
		progressMonitor.show();
		// The worker advances this dialog through ExportProgressListener and calls finish on it in
		// done.
		new FcpXmlExportWorker(this, exportOptions, path, items, progressMonitor, openAfterExport, window).execute();
	}
}
