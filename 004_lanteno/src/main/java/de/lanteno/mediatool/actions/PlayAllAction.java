package de.lanteno.mediatool.actions;

import de.lanteno.framework.context.ActionRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.filter.PlaybackState;
import de.lanteno.mediatool.filter.PlaybackStateProvider;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.support.actions.ActionBase;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

/**
 * Starts playing every item once, without looping, and shows the browse view in detail mode.
 */
public class PlayAllAction extends ActionBase
{
    private final ActionRegistry controller;
    private final PlaybackState playbackState;

    @Inject
    public PlayAllAction(ActionRegistry controller, PlaybackStateProvider provider)
    {
        super(Resources.getString("Playback.PlayAll"));
        this.controller = controller;
        this.playbackState = provider.getState();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Auto-play and play-all are on, and looping is explicitly off, before the view switches.
        playbackState.setAutoPlay(true);
        playbackState.setPlayAll(true);
        playbackState.setLoop(false);

        BrowseViewPartState viewState = controller.get(BrowseViewPartState.class);
        viewState.setViewMode(ViewMode.DETAIL);
    }
}
