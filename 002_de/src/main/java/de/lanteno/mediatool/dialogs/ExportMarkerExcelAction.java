/*
 * Swing action that exports the selected files, or the selected markers within them, to an Excel
 * file. The caller sets the window, the items and optionally the markers through the chained
 * setters before the action fires. actionPerformed then registers option defaults, asks for
 * options in an ExportExcelOptionsPanel, asks for a target file, shows a progress dialog and
 * starts an ExportExcelWorker. The panel and the worker read and write this action's
 * package-visible fields directly, including the injected exporter and writer and the
 * openAfterExport flag.
 */
package de.lanteno.mediatool.dialogs;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.storage.AppStorage;
import de.lanteno.storage.DataStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selection;
import de.lanteno.media.components.metadata.ExcelExporter;
import de.lanteno.media.components.metadata.ExportJob;
import de.lanteno.media.components.metadata.ExportMode;
import de.lanteno.media.components.metadata.ExportOptions;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.FileDialogFactory;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.inject.Inject;
import javax.swing.AbstractAction;
import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportMarkerExcelAction extends AbstractAction {

    /**
     * Storage namespace for the dialog's options. ExportExcelOptionsPanel repeats the key strings
     * below as literals, so the two places must change together.
     */
    private static final String DIALOG_KEY = "exportMarkerAsExcelDialog";
    private static final String LAYOUT_SINGLE_SELECTION = "exportLayoutSingleSelection";
    private static final String LAYOUT_MULTI_SELECTION = "exportLayoutMultiSelection";
    private static final String INCLUDE_THUMBNAILS = "includeThumbnails";
    private static final String INCLUDE_END_MARKERS = "includeEndMarkers";
    private static final String INCLUDE_SUBCLIPS = "includeSubclips";
    private static final String INCLUDE_DESCRIPTION = "includeDescription";
    private static final String OPEN_AFTER_EXPORT = "openAfterExport";

    Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Inject
    SwingApplication parent;
    @Inject private AppStorage settings;
    @Inject ExportJob exporter;
    @Inject ExcelExporter excelWriter;

    Window window;
    Selection<Marker2> markers;
    Selection<RegularFile> items;
    /**
     * Written by the options panel and read by the worker after the export has run.
     */
    boolean openAfterExport;

    public ExportMarkerExcelAction() {
        super(Resources.getString("Actions.Markers.ExportExcel"));
    }

    /**
     * Each setter returns this, so the calls can be chained.
     */
    public ExportMarkerExcelAction setWindow(Window frame) {
        this.window = frame;
        return this;
    }

    public ExportMarkerExcelAction setMarkers(Selection<Marker2> markers) {
        this.markers = markers;
        return this;
    }

    public ExportMarkerExcelAction setItems(Selection<RegularFile> items) {
        this.items = items;
        return this;
    }

    @Override
    public boolean isEnabled() {
        // Items are required; markers are optional.
        return items != null && !items.isEmpty();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Throws IllegalStateException if the action is fired with no items set.
        Preconditions.checkState(items != null, "No items specified");
        DataStore options = settings.getDataStore().namespace(DIALOG_KEY);
        // Registers defaults for every key the options panel reads: shotlist layout for one file,
        // cliplist for several, and every checkbox on.
        options.putDefaultString(LAYOUT_SINGLE_SELECTION, ExportMode.SHOTLIST.toString());
        options.putDefaultString(LAYOUT_MULTI_SELECTION, ExportMode.CLIPLIST.toString());
        options.putDefaultBoolean(INCLUDE_THUMBNAILS, true);
        options.putDefaultBoolean(INCLUDE_DESCRIPTION, true);
        options.putDefaultBoolean(INCLUDE_END_MARKERS, true);
        options.putDefaultBoolean(INCLUDE_SUBCLIPS, true);
        options.putDefaultBoolean(OPEN_AFTER_EXPORT, true);
        ExportExcelOptionsPanel optionsDialog = new ExportExcelOptionsPanel(this, SwingEvents.findWindow(e), (String)getValue(Action.NAME), options);
        ExportOptions settings = (ExportOptions) optionsDialog.showAndGetValue();
        // A null value from the options dialog means nothing is exported.
        if (settings == null)
            return;

        // This dialog uses the injected window as parent, while the options and progress dialogs
        // use the event's window.
        FileDialog dialog = FileDialogFactory.createFileDialog(window, Resources.getString("ExportMarkerAsExcelDialog.FileDialog.Title"), FileDialog.SAVE);
        dialog.setFile(settings.title + ".xls");
        dialog.setVisible(true);
        String fileName = dialog.getFile();
        // FileDialog returns a null file name when no file was chosen.
        if (null == fileName)
            return;

        ProgressDialog progress = new ProgressDialog(SwingEvents.findWindow(e), Resources.getString("ExportMarkerAsExcelDialog.ProgressMonitor.Title"));
        // Progress counts markers when any are selected and items otherwise; e.g. 2 files with 5
        // selected markers give a maximum of 5.
        boolean markerSelected = markers != null && !markers.isEmpty();
        progress.setMaximum(markerSelected ? markers.size() : items.size());
        progress.setLabel(Resources.getString("ExportMarkerAsExcelDialog.ProgressMonitor.Labels.Exporting"));
        progress.show();

        // The chosen directory and name are joined as given; .xls appears only in the proposed
        // name and is not enforced.
        File out = new File(new File(dialog.getDirectory()), fileName);
        new ExportExcelWorker(this, settings, out, markerSelected, progress, e).execute();
    }

    /**
     * Decided from the stored layouts, not from the combo: true for one item with a shotlist
     * single-selection layout, or for several items with a shotlist multi-selection layout. With
     * no items, both tests fail.
     */
    boolean isShotlistLayout(DataStore options) {
        ExportMode singleSelectionLayout = ExportMode.valueOf(options.getString(LAYOUT_SINGLE_SELECTION));
        ExportMode multiSelectionLayout = ExportMode.valueOf(options.getString(LAYOUT_MULTI_SELECTION));
        return
            (items.size() == 1 && singleSelectionLayout == ExportMode.SHOTLIST)
            ||
            (items.size()  > 1 && multiSelectionLayout == ExportMode.SHOTLIST);
    }
}
