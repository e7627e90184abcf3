package de.lanteno.mediatool.dialogs;

import com.google.common.base.Strings;

import de.lanteno.content.IoSource;
import de.lanteno.content.RegularFile;
import de.lanteno.framework.Contextual;
import de.lanteno.inject2.Injected;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing2.Selection;
import javax.annotation.Nullable;
import de.lanteno.media.components.index.MediaEventUtils;
import de.lanteno.media.components.index.MediaManager;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks for confirmation, then removes every selected marker in a single commit.
 */
public class DeleteMarkersActionImpl extends AbstractAction implements DeleteMarkersAction {
    private final Window window;

    @Contextual
    private Selection<Marker2> markers;
    @Contextual
    private IoSource context;

    @Contextual
    private SwingApplication parent;

    @Injected
    private MediaManager project;

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    public DeleteMarkersActionImpl(@Contextual @Nullable Window frame,
                                   @Nullable @Contextual String name) {
        super(name != null ? name : Resources.getString("DeleteMarkersAction.Name"));
        this.window = frame;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Also guards direct calls, since isEnabled is false for an empty selection.
        if (markers.isEmpty()) {
            return;
        }
        Marker2 marker = markers.first();
        // The type label comes from the first marker only and is formatted with the selection
        // size.
        String type = Resources.formatText("Markers.Type." + marker.getType(), markers.size());

        String label = "";
        if (markers.size() > 1) {
            label = Resources.formatText("DeleteMarkersAction.Labels.ReallyDeleteMulti", markers.size(), type);
        } else {
            String name = marker.getName();
            // A null or empty name is shown as "Untitled".
            if (Strings.isNullOrEmpty(name)) {
                name = Resources.formatText("Untitled");
            }
            label = Resources.formatText("DeleteMarkersAction.Labels.ReallyDelete", type, name);
        }

        // Any answer other than Yes, including closing the dialog, cancels the removal.
        if (JOptionPane.YES_OPTION
                != JOptionPane.showConfirmDialog(window, label,
                    Resources.formatText("DeleteMarkersAction.Title", type),
                    JOptionPane.YES_NO_OPTION)) {
            return;
        }

        try {
            MediaItem item = context.open(MediaItem.class);
            // All removals go into one commit; an exception stops the loop before the commit and
            // is shown to the user.
            for (Marker2 m : markers) {
                logger.debug("removing {}", m);
                item.removeItem(m);
            }
            item.commit();
            MediaEventUtils.publishModification(project, (RegularFile) context, logger);
        } catch (Exception e) {
            ErrorDialogs.showError(parent, window, e);
        }
    }

    @Override
    public boolean isEnabled() {
        // Evaluated again on each call, so enablement follows the current selection.
        return !markers.isEmpty();
    }
}
