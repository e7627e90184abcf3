/*
 * Edits one existing marker of a media source. A MarkerDialog opens on a MarkerBuilder made from
 * that marker. A non-null result replaces the old marker in the source's descriptive metadata: the
 * old one is removed, a newly built one is added, the metadata is saved and a modification event
 * is published for the source file. When no marker was injected, the action is disabled and does
 * nothing.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.mediatool.export2.MarkerContextInfo;
import de.lanteno.mediatool.export2.MarkerDialog;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditMarkerActionImpl extends BaseAction implements EditMarkerAction {
    private final Window window;

    private final DescriptiveMetadataStore metadataStore;

    private final Marker marker;
    private final TimeBase frameRate;
    private final IoSource context;
    /**
     * Context info for MarkerDialog; a null value is replaced by MarkerContextInfo.of(0, 0) when
     * the dialog is built.
     */
    private final MarkerContextInfo startTime;

    private final SwingApplication parent;

    private final IndexControl project;

    private Logger logger = LoggerFactory.getLogger(EditMarkerActionImpl.class.getName());

    @Inject
    public EditMarkerActionImpl(@Ignored Window frame, String name, @Ignored Marker marker, TimeBase frameRate,
                            IoSource context, @Ignored MarkerContextInfo startTime, SwingApplication parent,
                            DescriptiveMetadataStore metadataStore, IndexControl project) {
        super(name);
        this.window = frame;
        this.marker = marker;
        this.frameRate = frameRate;
        this.context = context;
        this.startTime = startTime;
        this.parent = parent;
        this.metadataStore = metadataStore;
        this.project = project;
    }

    @Override
    public boolean isEnabled() {
        // Matches the early return in actionPerformed, so a missing marker disables the action.
        return marker != null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (marker == null) {
            return;
        }
        // An injected window takes precedence; otherwise EventWindows derives one from the event.
        Window transientWindow = window != null ? window : EventWindows.windowOf(e);
        // The dialog works on this builder, and the metadata is changed only after a non-null
        // result.
        MarkerBuilder markerSettings = new MarkerBuilder(marker);
        // A null context opens the dialog at 0; markers of type "subclip" get the subclip title.
        MarkerDialog dialog = new MarkerDialog(transientWindow,
                "subclip".equals(marker.getType())
                        ? Resources.getText("SubclipDialog.Title")
                        : Resources.getText("MarkerDialog.Title"),
                markerSettings,
                frameRate,
                startTime != null ? startTime : MarkerContextInfo.of(0, 0),
                true);
        markerSettings = (MarkerBuilder)dialog.showForResult();

        // A null result leaves the metadata and the stored marker unchanged.
        if (markerSettings != null) {
            try {
                DescriptiveMetaData item = metadataStore.loadMetadataForContext(context);
                // Remove and add share one save; an exception before the save skips it.
                item.removeMarker(marker);
                item.addMarker(markerSettings.build());
                metadataStore.saveMetadataForContext(context, item);
                TransferEvents.publishModified(project, (RegularFile) context, logger);
            } catch (Exception error) {
                ErrorDialogs.showError(parent, window, error);
            }
        }

    }
}
