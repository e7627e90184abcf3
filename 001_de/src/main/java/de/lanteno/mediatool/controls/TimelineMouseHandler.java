package de.lanteno.mediatool.controls;

import de.lanteno.media.components.metadata.Marker;
import de.lanteno.swing2.SwingApplication;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse control of the timeline: pressing or dragging moves the playhead to the pointer, and a
 * double click on a marker moves to it and opens its editor.
 */
class TimelineMouseHandler extends MouseAdapter {

	final TimelineSlider slider;
	final PlaybackController player;
	final SwingApplication app;

	TimelineMouseHandler( TimelineSlider slider, PlaybackController player, SwingApplication app ) {
		this.slider = slider;
		this.player = player;
		this.app = app;
	}

	@Override
	public void mousePressed( MouseEvent event ) {
		if ( SwingUtilities.isLeftMouseButton( event ) ) {
			player.seek( slider.xToTime( event.getX() ) );
		}
	}

	@Override
	public void mouseDragged( MouseEvent event ) {
		if ( SwingUtilities.isLeftMouseButton( event ) ) {
			player.seek( slider.xToTime( event.getX() ) );
		}
	}

	@Override
	public void mouseClicked( MouseEvent event ) {
		final Marker marker = slider.findMarkerAt( event );
		if ( marker != null ) {
			player.seekToMarker( marker );
			app.getActionInstance( EditMarkerAction.class, player )
					.actionPerformed( new ActionEvent( slider, ActionEvent.ACTION_PERFORMED, "EditMarker" ) );
		}
	}
}
