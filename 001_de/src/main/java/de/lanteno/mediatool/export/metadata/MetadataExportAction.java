/*
 * Exports metadata for the current selection to an XML file chosen in a save dialog. A cancelled
 * dialog stops here. Otherwise the typed name is normalized, a progress dialog sized to the
 * selection is shown, and a MetadataExportWorker runs the export in the background. The worker
 * reads the exporter, the extraction task, the app and the logger directly from this action's
 * package-visible fields.
 */
package de.lanteno.mediatool.export.metadata;

import com.google.common.base.Strings;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.metadata.ExtractionTask;
import de.lanteno.media.components.i.b.metadata.MetadataExporter;
import de.lanteno.mediatool.Resources;
import de.lanteno.process.AppDirectories;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.ui.action.BaseAction;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataExportAction extends BaseAction {

	/**
	 * Package-visible so that the worker can log cancellations.
	 */
	static Logger LOG = LoggerFactory.getLogger(MetadataExportAction.class);

	final SwingApplication app;

	final MetadataExporter exporter;

	final ExtractionTask extractionTask;

	private final SelectionModel<RegularFile> selectionSource;

	/**
	 * A regex character class built from every forbidden character; each match in a typed file
	 * name becomes "-".
	 */
	private final static String FILENAME_BAD_CHARS = "["
			+ AppDirectories.getForbiddenChars().stream().map(c -> String.valueOf(c)).collect(Collectors.joining())
			+ "]";

	@Inject
	public MetadataExportAction(final String name, final SwingApplication app, final MetadataExporter exporter,
			final ExtractionTask extractionTask, final SelectionModel<RegularFile> selectionSource) {
		super(name);
		this.app = app;
		this.exporter = exporter;
		this.extractionTask = extractionTask;
		this.selectionSource = selectionSource;
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		final Window window = EventWindows.windowOf(event);
		final FileDialog dialog = FileDialogs.createFileDialog(window, Resources.getText("FileDialog.Title"),
				FileDialog.SAVE);
		// The default name ends in a timestamp; "hh" in the pattern is the 12-hour-clock hour.
		dialog.setFile("kyno-metadata-"
				+ LocalDateTime.now(TimeZone.getDefault().toZoneId()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd-hh-mm")));
		dialog.setFilenameFilter((file, fileName) -> "xml".equalsIgnoreCase(FileUtils.getExtension(fileName)));
		dialog.setVisible(true);

		// An empty or null name or directory means the dialog was dismissed without choosing a
		// file.
		final boolean cancel = Strings.isNullOrEmpty(dialog.getFile()) || Strings.isNullOrEmpty(dialog.getDirectory());
		if (cancel) {
			return;
		}

		final File file = new File(dialog.getDirectory(), toFileName(dialog.getFile()));
		final Sequence items = selectionSource.selection();

		final ProgressDialog monitor = new ProgressDialog(EventWindows.windowOf(event), Resources.getText("ExportMetadataAction.Monitor.Title"));
		// One step per selected item; the listener publishes 1 for each processed item.
		monitor.setMaximum(items.size());
		monitor.setText(Resources.getText("ExportMetadataAction.Monitor.Label"));
		// Auto-close is off; the worker's done() closes the monitor by calling finish.
		monitor.setAutoClose(false);

		monitor.show();
		new MetadataExportWorker(this, file, items, monitor, window).execute();
	}

	private String toFileName(final String fileName) {
		final String normalizedFileName = fileName.replaceAll(FILENAME_BAD_CHARS, "-");
		final String extension = "xml";
		// Whatever the user typed, the format makes the name end in ".xml".
		return String.format("%s.%s", FileUtils.removeExtension(normalizedFileName), extension);
	}
}
