package de.lanteno.mediatool.dialogs;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.framework.Contextual;
import de.lanteno.inject2.Injected;
import de.lanteno.storage.AppStorage;
import de.lanteno.swing2.SwingApplication;
import javax.annotation.Nullable;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.index.MediaEventUtils;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.SwingEvents;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the marker dialog and, on a non-null result, adds the built marker to the file's media
 * item.
 */
public class CreateMarkerActionImpl extends AbstractAction implements CreateMarkerAction {

    @Injected
    private MediaManager project;

    @Injected
    private AppStorage settings;

    @Contextual
    private SwingApplication parent;

    private MarkerBuilder marker;
    private final IoSource context;
    private final TimeBase frameRate;
    private final boolean enabled = true;
    private long startTime = 0;

    private Logger logger = LoggerFactory.getLogger(CreateMarkerAction.class.getName());

    public CreateMarkerActionImpl(@Nullable @Contextual String name,
                            @Contextual MarkerBuilder settings,
                            @Contextual IoSource context,
                            @Nullable @Contextual TimeBase framesPerSecond,
                            @Nullable @Contextual Long startTime) {
        // A null name falls back to "Create Marker".
        super(name != null ? name : "Create Marker");
        this.context = context;
        // The action keeps settings.copy(), not the passed builder; a null builder throws here.
        this.marker = settings.copy();
        // Without a context clock, TimeBase.of(1, 1000) is used.
        this.frameRate = framesPerSecond != null ? framesPerSecond : TimeBase.of(1, 1000);
        if (startTime != null) {
            this.startTime = startTime;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window transientWindow = SwingEvents.findWindow(e);
        MarkerDialog dialog = new MarkerDialog(transientWindow,
                marker != null && "subclip".equals(marker.getType())
                        ? Resources.getString("NewSubclipDialog.Title")
                        : Resources.getString("NewMarkerDialog.Title"),
                marker,
                frameRate,
                startTime,
                settings.getDataStore().getBoolean("useDropFrame"));
        // The dialog result replaces marker. After a null result, the next invocation opens with a
        // null marker and the NewMarkerDialog title.
        marker = (MarkerBuilder)dialog.showAndGetValue();

        if (marker != null) {
            try {
                // context must be a RegularFile for the cast below. Any failure in open, add, commit
                // or publish skips the remaining steps and is shown to the user.
                MediaItem item = context.open(MediaItem.class);
                item.addItem(marker.build());
                item.commit();
                // Published only after commit has returned.
                MediaEventUtils.publishModification(project, (RegularFile) context, logger);
            } catch (Exception error) {
                ErrorDialogs.showError(parent, transientWindow, error);
            }
        }
    }
}
