/*
 * Deletes the markers currently selected for one media source after a yes/no confirmation. The
 * wording of that confirmation depends on how many markers are selected and on the first marker's
 * type. On confirmation it loads the source's descriptive metadata, removes the markers, saves
 * once and publishes a modification event for the source file; failures go to an error dialog. The
 * enabled state is read from the selection model on every query.
 */
package de.lanteno.mediatool.dialogs;

import com.google.common.base.Strings;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks for confirmation, then removes every selected marker in a single save.
 */
public class DeleteMarkersActionImpl extends BaseAction implements DeleteMarkersAction {
    /**
     * Parent of the confirmation and error dialogs; if null, JOptionPane falls back to its default
     * frame.
     */
    private final Window window;

    private final SelectionModel<Marker> selection;
    private final IoSource context;

    private final SwingApplication parent;

    private final DescriptiveMetadataStore metadataStore;

    private final IndexControl project;

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Inject
    public DeleteMarkersActionImpl(@Ignored Window frame, IoSource context, SelectionModel<Marker> selection,
                               SwingApplication parent, DescriptiveMetadataStore metadataStore, IndexControl project) {
        super(Resources.getText("DeleteMarkersActionImpl.Name"));
        this.window = frame;
        this.context = context;
        this.selection = selection;
        this.parent = parent;
        this.metadataStore = metadataStore;
        this.project = project;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Sequence<Marker> markers = selection.selection();
        // With an empty selection nothing happens and no dialog is shown.
        if (markers.isEmpty()) {
            return;
        }
        Marker marker = markers.first();
        // The type text comes from a resource key built from the first marker's type and formatted
        // with the count, so a mixed selection is named after its first marker; e.g. three markers
        // with type "subclip" look up Markers.Type.subclip with 3.
        String type = Resources.formatText("Markers.Type." + marker.getType(), markers.size());

        String label = "";
        // Several markers: the message names the count and the type. Exactly one: it names the
        // type and that marker's title.
        if (markers.size() > 1) {
            label = Resources.formatText("DeleteMarkersActionImpl.Labels.ReallyDeleteMulti", markers.size(), type);
        } else {
            String name = marker.getTitle();
            // A null or empty title is replaced by the Untitled text, so the message never shows a
            // blank name.
            if (Strings.isNullOrEmpty(name)) {
                name = Resources.formatText("Untitled");
            }
            label = Resources.formatText("DeleteMarkersActionImpl.Labels.ReallyDelete", type, name);
        }

        // Any answer other than Yes, including closing the dialog, returns before the metadata is
        // loaded.
        if (JOptionPane.YES_OPTION
                != JOptionPane.showConfirmDialog(window, label,
                    Resources.formatText("DeleteMarkersActionImpl.Title", type),
                    JOptionPane.YES_NO_OPTION)) {
            return;
        }

        try {
            DescriptiveMetaData item = metadataStore.loadMetadataForContext(context);
            // All removals go into one save; an exception stops the loop before the save and
            // is shown to the user.
            for (Marker m : markers) {
                logger.debug("removing {}", m);
                item.removeMarker(m);
            }
            metadataStore.saveMetadataForContext(context, item);
            // The context is cast to RegularFile only after the save; a ClassCastException here
            // still ends in the error dialog below.
            TransferEvents.publishModified(project, (RegularFile) context, logger);
        } catch (Exception e) {
            ErrorDialogs.showError(parent, window, e);
        }
    }

    @Override
    public boolean isEnabled() {
        // The selection is read again on each call, so the action reports itself disabled whenever
        // nothing is selected.
        return !selection.selection().isEmpty();
    }
}
