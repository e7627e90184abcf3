/*
 * Pipeline element that runs one filter per selected input track and serves their output as a
 * single buffer stream. onStart asks the factory for a filter per track, records in the stream
 * graph whether each track is transformed or ignored, and stores a protocol under the resulting
 * output track. produceBuffer then loops: it picks a protocol, lets it consume upstream buffers,
 * and when a buffer belongs to another stream it carries that buffer over as an incomplete result
 * so the matching protocol handles it on the next pass. reset, dispose and toString all work over
 * the same protocol map.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.audiomapping.Filter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterElement extends AbstractAVElement {

  private Logger logger5 = LoggerFactory.getLogger(this.getClass());

  protected Attribute2<FilterFactory> factory;

  /**
   * Keyed by output track, which is the input track when the filter names none; if two input
   * tracks yield the same output track, the later protocol replaces the earlier one.
   */
  private Map<MediaTrack, FilterProtocol> protocols = new ConcurrentHashMap<>();

  /**
   * Instances come only from getQueue, which sets the factory right after construction.
   */
  private FilterElement() {
    this.factory = AttributeFactory.create("factory", null, false, FilterFactory.class, this);
  }

  /**
   * getStreamFormat returns the factory attribute, so this stores the given factory in it.
   */
  public static <S extends MediaTrack> FilterElement getQueue(FilterFactory<S> factory) {
    FilterElement res = new FilterElement();
    res.getStreamFormat().set(factory);
    return res;
  }

  public final Attribute2<FilterFactory> getStreamFormat() {
    return factory;
  }

  /**
   * Returns the filter that the calling thread is running inside processBuffer, and null outside
   * such a call.
   */
  public static final Filter getCurrentFilter() {
    return FilterProtocol.getCurrentFilter();
  }

  @Override
  protected void onStart() {
    // A fresh filter is created for every selected track, so a factory returning one shared
    // instance shares its state across tracks.
    for (MediaTrack inputTrack : selectedElements()) {
      Filter filter = factory.get().createFilter(inputTrack);

      StreamGraph g = getElementStreams();
      FilterResult result = filter.filter(inputTrack);
      MediaTrack newTrack = result.getTrack();
      // A filter that reports no track keeps its input track as the output.
      if (newTrack == null) { newTrack = inputTrack; }
      FilterAction action = result.getAction();
      if (action == FilterAction.APPLY) {
        g.applyTransform(inputTrack, newTrack);
      } else if (action == FilterAction.IGNORE) {
        g.ignoreStream(inputTrack);
      } else {
        // Only APPLY and IGNORE are accepted; any other action aborts start.
        throw new IllegalArgumentException("Unknown stream operation: " + action);
      }
      // A protocol is built for ignored tracks too, and its type comes from the filter result.
      FilterProtocol protocol = FilterProtocol.create(filter, inputTrack, result);
      protocols.put(newTrack, protocol);
    }
  }

  private FilterProtocol findProtocol(FlowResult result) {
    // An incomplete result means a buffer arrived for another stream; the protocol of that
    // buffer's output track takes over, or null if that track has none.
    if (result != null && !result.complete) {
      // continue with the protocol of the incomplete frame's output stream
      MediaBuffer buffer = result.buffer;
      MediaTrack inputStream = buffer.get(MediaTrack.class);
      MediaTrack outputStream = getElementStreams().getOutputStream(inputStream);
      return protocols.get(outputStream);
    }
    // otherwise rotate the output streams and take the first one with a protocol
    StreamCycler sc = getState();
    // The cycler is advanced before each search, and the first rotated stream that has a protocol
    // wins; streams without one are skipped.
    sc.setStreams(getOutputStreams()).nextStream();
    for (MediaTrack mt : sc.getRotatedStreams()) {
      FilterProtocol protocol = protocols.get(mt);
      if (protocol != null) {
        return protocol;
      }
    }
    return null;
  }

  @Override
  protected MediaBuffer produceBuffer() {
    // The loop ends only when a protocol returns a complete result, so a null frame at the start
    // forces at least one pass.
    FlowResult lastIncompleteFrame = null;
    while (lastIncompleteFrame == null || !lastIncompleteFrame.complete) {
      // A new source per pass holds the carried-over buffer, so it is pulled before anything new
      // from upstream.
      ElementPullSource source = new ElementPullSource(this, lastIncompleteFrame);
      FilterProtocol currentProtocol = findProtocol(lastIncompleteFrame);
      if (currentProtocol == null) {
        // no protocol for any output stream
        return source.pullBuffer();
      } else if (currentProtocol.isFinished()) {
        // the protocol is done, so the next buffer of its stream
        // must be the end of that stream
        MediaBuffer b = source.pullBuffer();
        FlowControl fc = b.get(FlowControl.class);
        // Cancel passes through untouched even for a finished protocol.
        if (fc == FlowControl.CANCEL) {
          return b;
        }
        MediaTrack incoming = b.get(MediaTrack.class);
        // Matching uses the protocol's input track, and the forwarded end-of-stream is tagged with
        // its output track.
        if (currentProtocol.matchesStream(incoming)) {
          if (fc == FlowControl.EOS) {
            // forward stream end after filter is done
            return FlowControl.createEos(currentProtocol.getCurrentStream());
          } else {
            throw new IllegalArgumentException("Stream should have ended.");
          }
        }
        // keep this incomplete frame for next iteration
        lastIncompleteFrame = FlowResult.incomplete(b);
      } else {
        // The result may be incomplete when the protocol pulled a buffer of another stream; the
        // next pass then finds that stream's protocol.
        FlowResult result = currentProtocol.nextFlowResult(source);
        lastIncompleteFrame = result;
      }
    }
    return lastIncompleteFrame.buffer;
  }

  @Override
  public void reset() {
    super.reset();
    // Resetting each protocol clears its end-of-stream flags and resets its filter.
    protocols.values().forEach(f -> f.reset());
  }

  @Override
  public void dispose() {
    super.dispose();
    protocols.values().forEach(f -> f.dispose());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("FilterElement -> ");
    sb.append("[");
    // Filter names are joined with colons in the concurrent map's iteration order.
    sb.append(protocols.values().stream().map(p -> p.getFilter().toString()).collect(Collectors.joining(":")));
    sb.append("]");
    return sb.toString();
  }
}
