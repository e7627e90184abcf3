/*
 * Swing action that lets the user create a marker on one media source. It opens a MarkerDialog
 * seeded from the injected marker builder, and when the dialog returns a builder it loads the
 * source's descriptive metadata, adds the built marker, saves the metadata and publishes a
 * modification event for the source file. The frame rate and context info passed to the dialog
 * fall back to defaults when they are not injected. The marker field takes each dialog result, so
 * a later run of the action starts from the last result, including null.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.mediatool.dialogs.CreateMarkerAction;
import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.index.TransferEvents;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateMarkerActionImpl extends AbstractAction implements CreateMarkerAction {

    private final IndexControl project;

    private final DescriptiveMetadataStore settings;

    private final SwingApplication parent;

    /**
     * Starts from settings.copy() and is overwritten by every dialog result, so it can become
     * null.
     */
    private MarkerBuilder marker;
    private final IoSource context;
    private final TimeBase frameRate;
    private final boolean enabled = true;
    /**
     * Stays 0 when no start time is injected; it is read only to build the fallback context info.
     */
    private long startTime = 0;
    private final MarkerContextInfo contextInfo;

    private Logger logger = LoggerFactory.getLogger(CreateMarkerAction.class.getName());

    @Inject
    public CreateMarkerActionImpl(@Ignored String name,
                            MarkerBuilder settings,
                            IoSource context,
                            @Ignored TimeBase framesPerSecond,
                            @Ignored Long startTime,
                            @Ignored MarkerContextInfo contextInfo,
                            IndexControl project, DescriptiveMetadataStore store, SwingApplication parent) {
        // A fixed English name is used when no name is injected.
        super(name != null ? name : "Create Marker");
        this.context = context;
        this.marker = settings.copy();
        // Without a context clock, TimeBase.of(1, 1000) is used.
        this.frameRate = framesPerSecond != null ? framesPerSecond : TimeBase.of(1, 1000);
        if (startTime != null) {
            this.startTime = startTime;
        }
        // Without a context the timecode fields start at zero and run to the given time.
        this.contextInfo = contextInfo != null ? contextInfo : MarkerContextInfo.of(0, this.startTime);
        this.project = project;
        this.settings = store;
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window transientWindow = EventWindows.windowOf(e);
        // The title follows the builder's type: "subclip" gets the subclip title, while any other
        // type or a null builder gets the marker title.
        MarkerDialog dialog = new MarkerDialog(transientWindow,
                marker != null && "subclip".equals(marker.getType())
                        ? Resources.getText("NewSubclipDialog.Title")
                        : Resources.getText("NewMarkerDialog.Title"),
                marker,
                frameRate,
                contextInfo,
                true);
        // A null result skips all metadata work, and the next run then opens the dialog with a
        // null builder.
        marker = (MarkerBuilder)dialog.showForResult();

        if (marker != null) {
            try {
                // context must be a RegularFile for the cast below. Any failure in load, add, save
                // or publish skips the remaining steps and is shown to the user.
                DescriptiveMetaData item = settings.loadMetadataForContext(context);
                item.addMarker(marker.build());
                settings.saveMetadataForContext(context, item);
                // Published only after the save has returned.
                TransferEvents.publishModified(project, (RegularFile) context, logger);
            } catch (Exception error) {
                ErrorDialogs.showError(parent, transientWindow, error);
            }
        }
    }
}
