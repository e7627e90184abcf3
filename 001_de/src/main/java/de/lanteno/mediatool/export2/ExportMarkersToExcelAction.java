package de.lanteno.mediatool.export2;

import de.lanteno.content.RegularFile;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.export.excel.ContentFlags;
import de.lanteno.media.components.export.excel.ExportOptions;
import de.lanteno.media.components.export.excel.MarkerExcelExporter2;
import de.lanteno.media.components.metadata.ExtractionTask;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing2.DefaultSelection;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.BaseAction;

import com.google.common.collect.Lists;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports the markers of the selected items (or the given markers) to a spreadsheet: options
 * dialog, file chooser, then an {@link ExportTask} that runs the extraction into the layout's
 * sheet writer.
 */
public class ExportMarkersToExcelAction extends BaseAction {

	private static final String DIALOG_ID = "exportMarkersAsExcelDialog";

	final Logger logger = LoggerFactory.getLogger(ExportMarkersToExcelAction.class);

	final ExtractionTask exporter;

	final MarkerExcelExporter2 layoutCatalog;

	final SwingApplication bus;

	final CustomConfigLoader configLoader;

	Sequence<RegularFile> selectedItems = new DefaultSelection<>();

	Sequence<Marker> selectedMarkers = new DefaultSelection<>();

	/** Open the file when the export is done; set by the dialog. */
	boolean pending = true;

	boolean anyImage;

	boolean anyVideo;

	boolean anyAudio;

	private ContentFlags flags = new ContentFlags(Collections.emptyList());

	@Inject
	public ExportMarkersToExcelAction(final ExtractionTask exporter, final MarkerExcelExporter2 layoutCatalog,
			final SwingApplication bus, final CustomConfigLoader configLoader) {
		this.exporter = exporter;
		this.layoutCatalog = layoutCatalog;
		this.bus = bus;
		this.configLoader = configLoader;
	}

	public ExportMarkersToExcelAction setSelectedItems(final Sequence<RegularFile> items) {
		selectedItems = items;
		updateContentFlags();
		return this;
	}

	public ExportMarkersToExcelAction setSelectedMarkers(final Sequence<Marker> markers) {
		selectedMarkers = markers;
		return this;
	}

	void updateContentFlags() {
		flags = new ContentFlags(Lists.newArrayList(selectedItems));
		anyVideo = flags.getHasDefault();
		anyAudio = flags.getHasSubclip();
		anyImage = flags.getHasOther();
	}

	boolean isAudioOnly() {
		return flags.getAllDefault();
	}

	boolean isVideoOnly() {
		return flags.getAllUnknown();
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		final Window window = EventWindows.windowOf(event);
		final DataStore settings = configLoader.getSettings().namespace(DIALOG_ID);
		final ExportOptions options = new MarkerExcelExportDialog(this, window,
				Resources.getText("ExportMarkerAsExcelDialog.Title"), settings, settings).showForResult();
		// Cancel gives no options and nothing is written.
		if (options == null) {
			return;
		}
		FileDialogs.chooseFile(window, Resources.getText("ExportMarkerAsExcelDialog.FileDialog.Title"),
				options.getTitle().get(), options.getStyle().isXls() ? "xls" : "xlsx")
				.thenAccept(file -> runExport(window, options, file));
	}

	private void runExport(final Window window, final ExportOptions options, final File file) {
		if (file == null) {
			return;
		}
		// Given markers are counted one by one, else the items are.
		final boolean markers = !selectedMarkers.isEmpty();
		final ProgressDialog progress = new ProgressDialog(window,
				Resources.getText("ExportMarkerAsExcelDialog.ProgressMonitor.Title"));
		progress.setMaximum(Math.max(1, markers ? selectedMarkers.size() : selectedItems.size()));
		progress.setAutoClose(false);
		progress.show();
		new ExportTask(this, options, file, markers, progress, window).execute();
	}
}
