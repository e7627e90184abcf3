/*
 * Opens the given media in the injected player service. The action is enabled only when a source
 * was given and its type reports the video category.
 */
package de.lanteno.mediatool.actions;

import javax.annotation.Nullable;
import de.lanteno.mediatool.PlaybackState;
import de.lanteno.mediatool.PlayerService;
import de.lanteno.mediatool.Resources;
import de.lanteno.content.IoSource;
import de.lanteno.content.MediaType;
import de.lanteno.support.DeprecatedMarker;
import javax.inject.Inject;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing.SwingEvents;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

public class DefaultPlayVideoAction extends AbstractAction implements PlayVideoAction {
    @Inject  private PlayerService player;
    @DeprecatedMarker private SwingApplication context;
    private IoSource media;

    public DefaultPlayVideoAction(@Nullable @DeprecatedMarker IoSource media) {
        super(Resources.getString("PlayVideo"));
        this.media = media;
        try {
            // The enabled state is fixed at construction. An IOException while reading the media
            // type is rethrown unchecked, so construction fails instead of producing an action.
            setEnabled(media != null && (media.getType().getMediaType() == MediaType.VIDEO));
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        Window win = SwingEvents.findWindow(e);
        // Each invocation passes a new PlaybackState to the player, together with the event's
        // window and the media.
        PlaybackState context = new PlaybackState();
        player.open(win, media, this.context, context);
    }
}
