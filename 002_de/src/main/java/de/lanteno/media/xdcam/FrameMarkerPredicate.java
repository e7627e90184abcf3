/*
 * Accepts a marker whose timestamp equals the given position by Objects.equals, where two nulls
 * also match; used to find a marker already at a frame.
 */
package de.lanteno.media.xdcam;

import java.util.Objects;

import com.google.common.base.Predicate;

import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.metadata.Marker2;

final class FrameMarkerPredicate implements Predicate<Marker2> {

  final RationalTime frame;

  FrameMarkerPredicate(RationalTime frame) {
    this.frame = frame;
  }

  public boolean matchesFrame(Marker2 trackHost) {
    return Objects.equals(trackHost.getTimestamp(), frame);
  }

  public boolean apply(Marker2 arg0) {
    return matchesFrame(arg0);
  }
}
