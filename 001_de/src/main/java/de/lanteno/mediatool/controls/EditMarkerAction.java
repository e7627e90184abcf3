/*
 * Action that opens the marker edit dialog for the host's current marker. It reads the media's
 * time base, start time and duration, and the current position in ticks of that time base, then
 * passes them with the marker to an EditMarkerActionImpl instance obtained from the
 * SwingApplication and runs it. It is enabled only while the host has a current marker.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.StartTimes;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.MarkerContextInfo;
import de.lanteno.swing2.SwingApplication;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class EditMarkerAction extends BasePlayerAction {

	private final SwingApplication exporter;
	private CustomConfigLoader settings;


	@Inject
	public EditMarkerAction(
			PlaybackController context,
			SwingApplication exporter,
			CustomConfigLoader settings) {
		super(context);
		this.exporter = exporter;
		this.settings = settings;
		setName(Resources.getText("Player.Actions.EditMarker"));
		setDescription(Resources.getText("Player.Actions.EditMarker"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		Marker marker = host.getCurrentMarker();

		// Any failure while reading the media data or building and running the dialog action is
		// rethrown unchecked with the original cause attached.
		try {
			MediaContainer media = host.getMediaFormat();
			TimeBase tb = StartTimes.getTimeBase(media);
			// The start time follows the "zeroBasedTimeCode" setting. The media's duration
			// is converted to the same time base so both values are comparable.
			long startTime = StartTimes.getStartTime(media, settings.getSettings().getBoolean("zeroBasedTimeCode"));
			long duration = media.getDuration().convertTo(tb).ticks;

			// Arguments go by position: marker, time base, title, the result of host.reset(), the
			// current position in ticks, and the start time with duration.
			exporter.getActionInstance(
					de.lanteno.mediatool.dialogs.EditMarkerActionImpl.class,
					marker,
					tb,
					"Edit Marker",
					host.reset(),
					host.getCurrentPosition().convertTo(tb).ticks,
					MarkerContextInfo.of(startTime, duration)).actionPerformed(e);
		} catch (Exception ex) {
			throw new RuntimeException("Error extracting metadata", ex);
		}
	}


	@Override
	public boolean isEnabled() {
		return super.isEnabled() && host.hasCurrentMarker();
	}

}
