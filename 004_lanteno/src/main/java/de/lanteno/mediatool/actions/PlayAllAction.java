/*
 * Starts continuous playback of the browsed items: it turns on autoplay and a transient
 * auto-advance with looping off, then switches the browser to the detail view.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.PlaybackSettings;
import de.lanteno.mediatool.filter.PlaybackSettingsStore;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class PlayAllAction extends BaseAction
{
    private final BrowserView controller;
    private final PlaybackSettings playbackState;

    @Inject
    public PlayAllAction(BrowserView controller, PlaybackSettingsStore provider)
    {
        super(Resources.getText("Playback.PlayAll"));
        this.controller = controller;
        // The settings object is fetched once at construction and changed in place each time the
        // action runs.
        this.playbackState = provider.getSettings();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The three flags are set on every run, so an earlier loop setting is overwritten with
        // false.
        playbackState.setAutoPlay(true);
        playbackState.setTransientAutoAdvance(true);
        playbackState.setLoop(false);

        controller.setViewMode(ViewMode.DETAIL);
    }
}
