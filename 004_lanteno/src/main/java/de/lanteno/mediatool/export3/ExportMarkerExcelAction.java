/*
 * Action that lets the user export the markers of a set of media files to an Excel file.
 * Triggering it opens MarkerExcelExportDialog for the options, then a file chooser, and then runs
 * an ExportTask in the background while a ProgressDialog shows its progress. The dialog and the
 * task both receive this action, which exposes its item and marker sources, injected services and
 * content flags as public fields. The action is enabled only while the item source holds at least
 * one file. The content flags are filled by computeContentFlags and then read through hasOnlyAudio
 * and hasOnlyStills.
 */
package de.lanteno.mediatool.export3;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.datastore.DataStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Sequence;
import de.lanteno.base.Refreshable;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.export.excel.MarkerExcelExporter2;
import de.lanteno.media.components.export.excel.ExportOptions;
import de.lanteno.media.components.metadata.ExtractionTask;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.ExportTask;
import de.lanteno.mediatool.export2.MarkerExcelExportDialog;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export an Excel file with an overview of all markers.
 */
public class ExportMarkerExcelAction
        extends BaseAction
        implements Refreshable {

    /**
     * Namespace in the settings store where the export dialog keeps its choices between runs.
     */
    private static final String DIALOG_ID = "exportMarkerAsExcelDialog";
    private static final String ADD_TITLE_KEY = "addExportTitleToSheet";
    private static final String ONE_SHEET_KEY = "useOneSheetPerItem";
    private static final String INCLUDE_MARKERS_KEY = "includeMarkers";
    private static final String INCLUDE_SUBCLIPS_KEY = "includeSubclips";
    private static final String OPEN_AFTER_EXPORT_KEY = "openAfterExport";
    private static final String LAYOUT_SINGLE_KEY = "exportLayoutSingleSelection";
    private static final String LAYOUT_MULTI_KEY = "exportLayoutMultiSelection";
    private static final String INCLUDE_ITEM_DESCRIPTION_KEY = "includeItemDescription";
    private static final String INCLUDE_ITEM_START_KEY = "includeItemStartTimeCode";
    private static final String INCLUDE_ITEM_DURATION_KEY = "includeItemDuration";
    private static final String INCLUDE_ITEM_FILE_NAME_KEY = "includeItemFileName";
    private static final String INCLUDE_FRAME_RATE_KEY = "includeFrameRate";
    private static final String INCLUDE_ITEM_FORMAT_KEY = "includeItemFormat";
    private static final String INCLUDE_ITEM_RATING_KEY = "includeItemRating";
    private static final String INCLUDE_ITEM_TAGS_KEY = "includeItemTags";
    private static final String INCLUDE_ITEM_THUMBNAIL_KEY = "includeItemThumbnail";
    private static final String INCLUDE_ITEM_TITLE_KEY = "includeItemTitle";
    private static final String INCLUDE_MARKER_DESCRIPTION_KEY = "includeMarkerDescription";
    private static final String INCLUDE_MARKER_END_KEY = "includeMarkerEnd";
    private static final String INCLUDE_MARKER_END_THUMBNAIL_KEY = "includeMarkerEndThumbnail";
    private static final String INCLUDE_MARKER_START_KEY = "includeMarkerStart";
    private static final String INCLUDE_MARKER_START_THUMBNAIL_KEY = "includeMarkerStartThumbnail";
    private static final String INCLUDE_MARKER_TITLE_KEY = "includeMarkerTitle";
    private static final String LAST_TITLE_KEY = "lastUsedExportTitle";
    private static final String SHOT_LIST_GENERAL_KEY = "shotListGeneralCheckBoxes";
    private static final String SHOT_LIST_COLUMN_KEY = "shotListColumnCheckBoxes";
    private static final String CLIP_LIST_GENERAL_KEY = "clipListGeneralCheckBoxes";
    private static final String CLIP_LIST_COLUMN_KEY = "clipListColumnCheckBoxes";

    public Logger log = LoggerFactory.getLogger(getClass().getName());
    /**
     * These three flags stay false until computeContentFlags runs, and they keep their old values
     * until it is called again after the item source changes.
     */
    public boolean hasVideoItems;
    public boolean hasAudioItems;
    public boolean hasStillItems;
    @Inject
    public SwingApplication exportService;
    @Inject
    private CustomConfigLoader mediaContext;
    @Inject
    public ExtractionTask exportOptionsProvider;
    @Inject
    public MarkerExcelExporter2 itemFormatter;
    @Inject
    private LutManager resourceManager;
    /**
     * When this marker selection is non-empty, the export runs in multi-selection mode and
     * progress is counted per marker instead of per file.
     */
    public Sequence<Marker> clipSource;
    public Sequence<RegularFile> itemSource;
    public boolean layoutFlag;

    public ExportMarkerExcelAction() {
        super(Resources.getText("Actions.Markers.ExportExcel"));
    }

    @Override
    public void refresh() {
        setEnabled(true);
    }

    /**
     * Calling setEnabled(true) here only re-evaluates the enabled state, so setting markers alone
     * does not enable the action if no items are present.
     */
    public ExportMarkerExcelAction setClipSource(Sequence<Marker> clipSelection) {
        this.clipSource = clipSelection;
        setEnabled(true);
        return this;
    }

    public ExportMarkerExcelAction setItemSource(Sequence<RegularFile> itemSource) {
        this.itemSource = itemSource;
        setEnabled(true);
        return this;
    }

    @Override
    public void setEnabled(boolean newValue) {
        // A request to enable is honoured only when an item source is set and not empty; a request
        // to disable always disables.
        super.setEnabled(newValue && itemSource != null && !itemSource.isEmpty());
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Fails with IllegalStateException when no item source was set, because the dialog and the
        // export both need the items.
        Preconditions.checkState(itemSource != null, "No items specified");
        Window parent = EventWindows.windowOf(evt);
        DataStore store = mediaContext.getSettings().namespace(DIALOG_ID);
        // The same settings namespace is passed twice, so the dialog reads its stored values from
        // the same store it writes to.
        MarkerExcelExportDialog dlg = new MarkerExcelExportDialog(this, parent, (String) getValue(Action.NAME), store, store);
        ExportOptions settings = dlg.showForResult();
        // A null result means the user cancelled the options dialog, and nothing is exported.
        if (settings == null) {
            return;
        }

        // The export title is offered as the default file name with the xls extension, and the
        // export starts asynchronously once the chooser completes.
        FileDialogs.chooseFile(parent,
                Resources.getText("ExportMarkerAsExcelDialog.FileDialog.Title"),
                settings.getTitle().get(),
                "xls")
                .thenAccept(outputFile -> runExport(parent, settings, outputFile));
    }

    private void runExport(Window parent, ExportOptions settings, File outputFile) {
        // A null file means the file chooser was cancelled.
        if (outputFile == null) {
            return;
        }
        ProgressDialog progressDlg = new ProgressDialog(parent, Resources.getText("ExportMarkerAsExcelDialog.ProgressMonitor.Title"));
        // For example, with 3 selected markers and 10 files the progress maximum is 3; with no
        // markers it is 10.
        final boolean multiSelection = clipSource != null && !clipSource.isEmpty();
        progressDlg.setMaximum(multiSelection ? clipSource.size() : itemSource.size());
        progressDlg.setText(Resources.getText("ExportMarkerAsExcelDialog.ProgressMonitor.Labels.Exporting"));
        progressDlg.show();
        // The task receives the progress dialog and the parent window so that it can report
        // progress and show results from the background.
        ExportTask worker = new ExportTask(this, settings, outputFile, multiSelection, progressDlg, parent);
        worker.execute();
    }

    public final void computeContentFlags() {
        // The items are copied once so that the three scans below iterate over the same snapshot;
        // itemSource must be set, because the copy rejects null. Any item whose content type
        // cannot be read is logged and counted as none of the three kinds.
        ArrayList<RegularFile> items = Lists.newArrayList(itemSource);
        hasVideoItems = items.stream().anyMatch(item -> {
                    try {
                        return item.getContentType().isVideo();
                    } catch (IOException ex) {
                        log.warn("Unable to retrieve content type {}. {}", item, ex);
                        return false;
                    }
                }
        );
        hasAudioItems = items.stream().anyMatch(item -> {
                    try {
                        return item.getContentType().isAudio();
                    } catch (IOException ex) {
                        log.warn("Unable to retrieve content type {}. {}", item, ex);
                        return false;
                    }
                }
        );
        hasStillItems = items.stream().anyMatch(item -> {
                    try {
                        return item.getContentType().isImage();
                    } catch (IOException ex) {
                        log.warn("Unable to retrieve content type {}. {}", item, ex);
                        return false;
                    }
                }
        );
    }

    /**
     * For example, audio files alone give true, while audio plus one image gives false. When every
     * flag is false, as with no items or only unreadable ones, the result is also false.
     */
    public final boolean hasOnlyAudio() {
        return !hasVideoItems && hasAudioItems && !hasStillItems;
    }

    public final boolean hasOnlyStills() {
        return !hasVideoItems && !hasAudioItems && hasStillItems;
    }
}
