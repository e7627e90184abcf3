/*
 * Builds predicates over StreamID ancestry by following getParents recursively.
 * relatedPredicate(s) accepts s itself, any ancestor of s and any descendant of s;
 * DefaultAVPipeline uses it to match tracks across configs.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

class StreamPredicates {

  /**
   * The ancestors of the given stream are collected once, when the predicate is created, and each
   * input is checked against that list.
   */
  private static Predicate<StreamID> upstreamPredicate(StreamID stream) {
    return new Predicate<StreamID>() {

      private List<StreamID> upStreams = new ArrayList<>();

      {
        collectUpstream(upStreams, stream);
      }

      @Override
      public boolean apply(StreamID input) {
        for (StreamID upStream : upStreams) {
          if (upStream.equals(input)) {
            return true;
          }
        }
        return false;
      }
    };
  }

  /**
   * The ancestors of each input are collected on every call; it matches when the given stream is
   * among them, that is, when the input descends from it.
   */
  private static Predicate<StreamID> lazyUpstreamPredicate(StreamID stream) {
    return new Predicate<StreamID>() {
      @Override
      public boolean apply(StreamID input) {
        List<StreamID> upstreams = new ArrayList<>();
        collectUpstream(upstreams, input);

        for (StreamID upstream : upstreams) {
          if (upstream.equals(stream)) {
            return true;
          }
        }
        return false;
      }
    };
  }


  static Predicate<StreamID> relatedPredicate(StreamID stream) {
    return new Predicate<StreamID>() {

      private ImmutableList<Predicate<StreamID>> predicates =
          ImmutableList.of(
              lazyUpstreamPredicate(stream),
              upstreamPredicate(stream),
              Predicates.equalTo(stream)
          );

      @Override
      public boolean apply(StreamID input) {
        return Predicates.or(predicates).apply(input);
      }
    };
  }

  /**
   * Depth first, parent before its own ancestors; an ancestor reached along two paths, as after a
   * merge, is added twice.
   */
  private static void collectUpstream(List<StreamID> upStreams, StreamID stream) {
    ImmutableList<StreamID> parents = stream.getParents();
    for (StreamID parent : parents) {
      upStreams.add(parent);
      collectUpstream(upStreams, parent);
    }
  }

}
