/*
 * Seeks forward to the nearest point of interest after the current position: a marker start, the
 * end of a marker with duration, or the in or out point. When no such point lies ahead, it seeks
 * to the player's default point instead.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NextKnownPointAction extends AbstractPlayerAction implements NextKnownPointBinding{

    public NextKnownPointAction() {
        putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.NextKnownPoint.Description"));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Timestamp2 pos = player.getPosition();
        log.debug("next known point, cur pos: {}", pos);
        List<Timestamp2> candidates = new ArrayList<Timestamp2>();
        for (Marker2 m : player.getMarkers()) {
            Timestamp2 t = m.getPosition();
            log.debug("checking marker at pos: {}", t);
            // A marker starting ahead contributes its start; otherwise its end is tried, shifted
            // back by the offset.
            if (t.isAfter(pos)) {
                candidates.add(t);
            }
            else {
                t = m.getEnd().minus(getOffset());
                // Only markers with positive duration contribute an end, and only when that
                // shifted end still lies after the position.
                if (m.getDuration().isAfter(Timestamp2.ZERO) && t.isAfter(pos)) {
                    candidates.add(t);
                }
            }
        }
        Timestamp2 p = player.getInPoint();
        if (p != null && p.isAfter(pos)) {
            candidates.add(p);
        }
        p = player.getOutPoint();
        if (p != null && p.isAfter(pos)) {
            candidates.add(p);
        }

        log.debug("candidates {}", candidates);

        if (!candidates.isEmpty()) {
            // Sorting puts the earliest candidate first; with the position at 2 s and candidates
            // at 8 s and 3 s, the player seeks to 3 s.
            Collections.sort(candidates);
            Timestamp2 next = candidates.get(0);
            log.debug("seeking to {}", next);
            player.seek(next);
        }
        else {
            log.debug("seeking to end");
            player.seekToDefaultPoint();
        }
    }

    private Timestamp2 getOffset() {
        VideoTrack track = player.getVideoTrack();
        boolean interlaced = track != null && track.isInterlaced();
        if (interlaced) {
            // The offset is nonzero only for interlaced video, where it is the track's chroma
            // location as a timestamp; a missing track gives zero.
            return track.getChromaLocation().toTimestamp();
        }
        return Timestamp2.ZERO;
    }
}
