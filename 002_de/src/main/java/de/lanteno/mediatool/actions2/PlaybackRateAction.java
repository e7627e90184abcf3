/*
 * Selectable action that applies one fixed playback rate to the player and shows itself selected
 * while the player's rate matches it. setController moves a weak rate listener from the old
 * controller to the new one, and every rate change, controller change or new configured value
 * reruns refresh to update the selected state. The configured rate and its label are what
 * actionPerformed sends to the player.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.math.MathUtils;
import de.lanteno.media.components.metadata.MediaFormat;
import de.lanteno.media.player.WeakListener;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class PlaybackRateAction extends AbstractPlayerAction implements PlaybackRateBinding {

    private float rate = 1.0f;
    private String rateLabel;
    private final WeakListener<Float> rateProperty;

    public PlaybackRateAction() {
        this.rateLabel = Resources.formatText("Player.Actions.PlaybackRate.Rate", rate);
        putValue(NAME, Resources.formatText("Player.Actions.PlaybackRate.Normal"));
        putValue(SHORT_DESCRIPTION,
                Resources.getString("Player.Actions.PlaybackRate.Normal.Description"));

        // The listener ignores its arguments and simply re-reads the player's current rate.
        this.rateProperty = new WeakListener<>((r, f) -> {
            refresh();
        });
    }

    @Override
    public void setController(PlayerController controller) {
        PlayerController old = getController();
        if (old != null) {
            old.removeRateListener(rateProperty);
        }
        super.setController(controller);
        if (controller != null) {
            controller.addRateListener(rateProperty);
        }
        refresh();
    }

    private void refresh() {
        // The match tolerance is 0.0001, so 0.50005 counts as 0.5; with no player the selected
        // state is left unchanged.
        if (player != null)
            putValue(Action.SELECTED_KEY, MathUtils.almostEqual(rate, player.getRate(), 0.0001));
    }

    @Override
    public void setRateFromFrameRate(float rate, float frameRate) {
        // The stored rate is relative: 25 over a frame rate of 50 gives 0.5, while the label shows
        // the unscaled 25.
        this.rate = rate / frameRate;
        this.rateLabel = Resources.formatText("Player.Actions.PlaybackRate.FrameRate", MediaFormat.formatDecimal(rate));
        putValue(NAME, rateLabel);
        putValue(SHORT_DESCRIPTION,
                Resources.formatText("Player.Actions.PlaybackRate.FrameRate.Description",
                        MediaFormat.formatDecimal(rate)));

        refresh();
    }

    @Override
    public void setRate(float rate) {
        this.rate = rate;
        this.rateLabel = Resources.formatText("Player.Actions.PlaybackRate.Rate", rate);
        putValue(NAME, rateLabel);
        putValue(SHORT_DESCRIPTION,
                Resources.formatText("Player.Actions.PlaybackRate.Rate.Description", rate));

        refresh();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        log.info("Setting rate to {}", rate);
        player.setPlaybackRateText(rateLabel, rate);
        player.setRate(rate);
    }
}
