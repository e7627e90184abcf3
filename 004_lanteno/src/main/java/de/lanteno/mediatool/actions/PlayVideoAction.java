/*
 * Plays a single media input in the player. The action is enabled only when the input's metadata
 * marks it as video.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.framework.Managed;
import de.lanteno.framework.Provided;
import de.lanteno.framework.context.ActionRegistry;
import de.lanteno.files.MediaInput;
import de.lanteno.files.MediaKind;
import de.lanteno.injection.ContextParam;
import de.lanteno.mediatool.PlaybackCallback;
import de.lanteno.mediatool.PlayerController;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.VideoService;
import de.lanteno.swing.ComponentUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.inject.Inject;
import javax.swing.AbstractAction;

public class PlayVideoAction extends AbstractAction implements PlayableAction
{
    /**
     * The controller, registry and video service are set by framework annotations rather than the
     * constructor, which reads only its own parameter.
     */
    @Managed
    private PlayerController playerController;

    @Provided
    private ActionRegistry controller;

    @Inject
    private VideoService videoService;

    private MediaInput mediaItem;

    public PlayVideoAction(@ContextParam @Provided MediaInput mediaItem)
    {
        super(Resources.getString("PlayVideo"));
        this.mediaItem = mediaItem;
        try {
            // A null input disables the action without reading metadata. An IOException while
            // reading metadata is rethrown unchecked, so the action is not constructed.
            setEnabled(mediaItem != null && mediaItem.getMetadata().getKind() == MediaKind.VIDEO);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Playback is opened for the window that raised the event, with a new PlaybackCallback on
        // each call.
        playerController.play(ComponentUtils.windowOf(e), mediaItem, controller, new PlaybackCallback());
    }
}
