/*
 * Seeks back to the closest known point before the playhead. The candidates are marker starts, the
 * ends of markers with a positive duration, and the in and out points, each only when it lies
 * before the current position. The latest candidate wins. With no candidates the player seeks to
 * the beginning.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Action implementation (based on javax.swing.Action) to implement
 * "previous known point" actions.
 */
public class PreviousMarkerAction extends AbstractPlayerAction implements BackwardJump {


	public PreviousMarkerAction() {
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.PreviousKnownPoint.Description"));
	}

	
	@Override
	public void actionPerformed(ActionEvent e) {

		Timestamp2 curPos = player.getPosition();
		log.debug("previous marker, cur pos: {}", curPos);

		LinkedList<Timestamp2> markerPositions = new LinkedList<>();

		for(Marker2 marker : player.getMarkers()) {
			Timestamp2 start = marker.getStart();
			if (start.isBefore(curPos)) {
				markerPositions.add(start);
			}

			// The end is pulled back by the interlace start offset, the same offset
			// PlayerController.clearPendingSeek adds when it builds subclip durations.
			Timestamp2 end = marker.getEnd().minus(getStartOffset());
			// Markers of zero duration contribute only their start.
			if (marker.getDuration().isAfter(Timestamp2.ZERO) && end.isBefore(curPos)) {
				markerPositions.add(end);
			}
		}

		Timestamp2 inPoint = player.getInPoint();
		if (inPoint != null && inPoint.isBefore(curPos)) {
			markerPositions.add(inPoint);
		}

		Timestamp2 outPoint = player.getOutPoint();
		if (outPoint != null && outPoint.isBefore(curPos)) {
			markerPositions.add(outPoint);
		}

		log.debug("candidates {}", markerPositions);
		
		if (!markerPositions.isEmpty()) {
			// Sorting ascending makes the last entry the latest candidate. For example, candidates
			// 2s, 5s and 3s with the playhead at 6s give 5s.
			Collections.sort(markerPositions);
			Timestamp2 seekPos = markerPositions.getLast();
			log.debug("seeking to {}", seekPos);
			player.seek(seekPos);
		} else {
			log.debug("seeking to begin");
			player.seekToBegin();
		}
	}
	
	
	/**
	 * Returns the chroma location start offset for interlaced video, and zero for progressive or
	 * missing video.
	 */
	private Timestamp2 getStartOffset() {
		
		VideoTrack vStr = player.getVideoStream();
		boolean offset = vStr != null && vStr.isInterlaced();
		return offset ? vStr.getChromaLocation().getStartOffset() : Timestamp2.ZERO; 
	}
	
}
