/*
 * Represents one selectable playback rate. Triggering it pushes its rate and label to the player,
 * and its selected flag follows the player's actual rate through a rate listener. The rate is set
 * either directly or from a frame-rate fraction. Each setter rebuilds the label and the
 * description and then re-checks the selection.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.base.WeakChangeListener2;
import de.lanteno.math.MathUtil;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

@SuppressWarnings( "serial" )
class PlaybackRateAction extends BasePlayerAction {

	private final WeakChangeListener2<Float> rateValue;
	private float rate = 1.0f;
	/**
	 * Initial label text for rate 1.0. The constructor shows the "Normal" label instead, so until
	 * a setter runs, actionPerformed sends this text and not the visible label.
	 */
	private String rateLabel = Resources.formatText( "Player.Actions.PlaybackRate.Rate", rate );

	@Inject
	public PlaybackRateAction( PlaybackController player ) {
		super( player );
		setLabel( Resources.formatText( "Player.Actions.PlaybackRate.Normal" ) );
		setDescription( Resources.getText( "Player.Actions.PlaybackRate.Normal.Description" ) );

		// The listener ignores the values it receives and re-reads the player's rate through
		// updateLabel.
		this.rateValue = new WeakChangeListener2<>( (p, value) -> updateLabel(), player::removeListener );

		player.addRateListener( rateValue );
		updateLabel();
	}

	private void updateLabel() {
		// Skips the check while host is null. Rates match within 0.0001, so 1.0 and 0.99995 count
		// as equal.
		if ( host != null ) {
			setSelected( MathUtil.withinTolerance( rate, host.getRate(), 0.0001 ) );
		}
	}

	public void setFrameRate( float numerator, float denominator ) {
		// Example: 30000 over 1001 gives about 29.97. The label and description show only the
		// formatted numerator.
		rate = numerator / denominator;

		rateLabel = Resources.formatText( "Player.Actions.PlaybackRate.FrameRate", MediaFormats.formatFloat( numerator ) );
		setLabel( rateLabel );
		setDescription( Resources.formatText( "Player.Actions.PlaybackRate.FrameRate.Description", MediaFormats.formatFloat( numerator ) ) );

		updateLabel();
	}

	public void setRate( float rate ) {
		this.rate = rate;

		rateLabel = Resources.formatText( "Player.Actions.PlaybackRate.Rate", rate );
		setLabel( rateLabel );
		setDescription( Resources.formatText( "Player.Actions.PlaybackRate.Rate.Description", rate ) );

		updateLabel();
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		logger.info( "Setting rate to {}", rate );
		host.setRateLabel( rateLabel, rate );
		host.setRate( rate );
	}
}
