package de.lanteno.media.xdcam;

import com.google.common.base.Predicate;

import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.components.metadata.Marker2;

/**
 * The reader uses this predicate to look for an existing marker before adding one at a position.
 */
final class FrameMarkerPredicate implements Predicate<Marker2> {

  final Timestamp2 frame;

  FrameMarkerPredicate(Timestamp2 frame) {
    this.frame = frame;
  }

  public boolean matchesFrame(Marker2 trackHost) {
    return trackHost.getTime() == frame;
  }

  public boolean apply(Marker2 arg0) {
    return matchesFrame(arg0);
  }
}
