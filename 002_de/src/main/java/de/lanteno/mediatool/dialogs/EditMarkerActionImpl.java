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
import de.lanteno.media.components.metadata.Marker2;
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
 * Edits a marker through the marker dialog and writes the result back as a replacement.
 */
public class EditMarkerActionImpl extends AbstractAction implements EditMarkerAction {
    private final Window window;

    @Injected
    private AppStorage settings;

    @Contextual
    @Nullable
    private Marker2 marker;
    @Contextual
    private TimeBase frameRate;
    @Contextual
    private IoSource context;
    @Contextual
    private Long startTime;

    @Contextual
    private SwingApplication parent;

    @Injected
    private MediaManager project;

    private Logger logger = LoggerFactory.getLogger(EditMarkerAction.class.getName());

    public EditMarkerActionImpl(@Contextual @Nullable Window frame,
                                @Contextual String name) {
        // name is passed through unchanged, with no default.
        super(name);
        this.window = frame;
    }

    @Override
    public boolean isEnabled() {
        return marker != null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (marker == null) {
            return;
        }
        // The constructor window takes precedence; otherwise the event's window hosts the dialog.
        Window transientWindow = window != null ? window : SwingEvents.findWindow(e);
        // The dialog works on a builder made from marker, so marker remains the item to remove.
        MarkerBuilder markerSettings = new MarkerBuilder(marker);
        // A null startTime opens the dialog at 0; markers of type "subclip" get the subclip title.
        MarkerDialog dialog = new MarkerDialog(transientWindow,
                "subclip".equals(marker.getType())
                        ? Resources.getString("SubclipDialog.Title")
                        : Resources.getString("MarkerDialog.Title"),
                markerSettings,
                frameRate,
                startTime != null ? startTime : 0,
                settings.getDataStore().getBoolean("useDropFrame"));
        markerSettings = (MarkerBuilder)dialog.showAndGetValue();

        if (markerSettings != null) {
            try {
                MediaItem item = context.open(MediaItem.class);
                // Remove and add share one commit; an exception before the commit skips it.
                item.removeItem(marker);
                item.addItem(markerSettings.build());
                item.commit();
                MediaEventUtils.publishModification(project, (RegularFile) context, logger);
            } catch (Exception error) {
                // Errors are reported against the constructor window, which may be null.
                ErrorDialogs.showError(parent, window, error);
            }
        }

    }
}
