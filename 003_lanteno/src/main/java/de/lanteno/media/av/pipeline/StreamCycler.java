/*
 * Cycles round-robin through a fixed list of tracks. next remembers the track it returned and
 * hands out its successor, and rotatedStreams reorders the list to begin at that track. setStreams
 * replaces the list but keeps the remembered track.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.stream.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Cyclic-rotating utility class.
 */
public class StreamCycler {

  private ImmutableList<Track> streams = ImmutableList.of();
  private Track current;

  StreamCycler() {
  }

  public StreamCycler setStreams(List<Track> streams) {
    this.streams = ImmutableList.copyOf(streams);

    return this;
  }

  /**
   * Returns the next stream in the input-set, starting over with the first one after the last
   * one. Returns null if there are no streams.
   */
  public Track next() {
    if (this.streams.isEmpty()) {
      return null;
    } else if (this.streams.size() == 1) {
      return this.streams.get(0);
    } else {
      if (this.current == null) {
        this.current = this.streams.get(0);
        return this.current;
      } else {
        // If current is no longer in the list or is the last one, it resets and recurses once to
        // return the first track. For example, with three tracks and current at index 2, index 3
        // exceeds 2, so index 0 is returned.
        int idx = this.streams.indexOf(this.current);
        if (idx == -1 || idx + 1 > this.streams.size() - 1) {
          this.current = null;
          return next();
        } else {
          this.current = this.streams.get(idx + 1);
          return this.current;
        }
      }
    }
  }

  /**
   * Rotating by minus the index puts current first: [a, b, c] with current b becomes [b, c, a].
   */
  public ImmutableList<Track> rotatedStreams() {
    if (this.streams.size() > 1 && this.current != null) {
      int idx = this.streams.indexOf(this.current);

      if (idx == -1 || idx > this.streams.size() - 1) {
        return this.streams;
      } else {
        List<Track> ret = new ArrayList<>(this.streams);
        Collections.rotate(ret, -idx);
        return ImmutableList.copyOf(ret);
      }
    } else {
      return this.streams;
    }
  }
}
