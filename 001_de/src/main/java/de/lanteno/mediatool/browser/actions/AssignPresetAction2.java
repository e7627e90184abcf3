/*
 * Asks the user for a marker time range in a dialog built by the injected SearchFactory, then
 * applies it as the pre-assignment of the folders in the injected sequence. The dialog result
 * becomes one TimeRange. For each folder that range is written, or the folder's pre-assignments
 * are deleted when the range has no source. The folder's cached PRE_ASSIGNMENTS metadata is then
 * cleared in the MediaMetadataCache. A failure ends the loop and is reported in an error dialog.
 */
package de.lanteno.mediatool.browser.actions;

import com.google.common.collect.Lists;

import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.Folder;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.ExtractionKind;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.metadata.TimeRange;
import de.lanteno.media.components.metadata.TimeRangeList;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.MarkerTimeRange;
import de.lanteno.mediatool.export2.SearchFactory;
import de.lanteno.swing.EventWindows;
import de.lanteno.ui.action.BaseAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignPresetAction2 extends BaseAction {

    private final static org.slf4j.Logger logger = LoggerFactory.getLogger(AssignPresetAction2.class);

    private final Sequence<Folder> items;

    private final SwingApplication errorReporter;

    private final SearchFactory presetStore;

    private final DescriptiveMetadataStore metadataService;

    private final MediaMetadataCache assignmentListener;

    @Inject
    public AssignPresetAction2(final Sequence<Folder> items,
                               SwingApplication errorReporter,
                               SearchFactory presetStore,
                               DescriptiveMetadataStore metadataService,
                               MediaMetadataCache assignmentListener
    ) {
        super(Resources.getText("Menus.Metadata.AssignMetaDataPreset"));
        this.items = items;
        this.errorReporter = errorReporter;
        this.presetStore = presetStore;
        this.metadataService = metadataService;
        this.assignmentListener = assignmentListener;
    }

    @Override
    public void actionPerformed(final ActionEvent event) {

        final Window window = EventWindows.windowOf(event);

        // The dialog chain returns an untyped result that is cast to MarkerTimeRange. A result of
        // any other type throws ClassCastException here, outside the try below.
        MarkerTimeRange markerTimeRange = (MarkerTimeRange) presetStore.create()
                .setWindow(window)
                .create()
                .showForResult();

        // Null means the dialog gave no result, so no folder is written, deleted or cleared.
        if (markerTimeRange == null) {
            return;
        }

        // One range is built and shared by all folders. Its first argument is an empty string and
        // the other three come from the marker.
        TimeRange preAssignment = new TimeRange("", markerTimeRange.getStart(), markerTimeRange.getEnd(), markerTimeRange.getMarker());
        // The try wraps the whole loop, so an exception on one folder skips every later folder.
        // Folders already handled keep their changes.
        try {
            for (final Folder item : items) {
                if (preAssignment.getSource() == null) {
                    metadataService.deletePreAssignments(item);
                } else {
                    metadataService.writePreAssignments(item, new TimeRangeList(Lists.newArrayList(preAssignment)));
                }
                // This runs in both branches, after the write or delete for this folder.
                assignmentListener.clearFolderMetadata(item, ExtractionKind.PRE_ASSIGNMENTS);
            }
        } catch (Exception e) {
            ErrorDialogs.showError(errorReporter, window, "Error preassigning metadata preset", e);
        }
    }
}
