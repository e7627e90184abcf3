/*
 * Holds an ordered list of pipeline elements whose first entry is a source (ElementType2), a map
 * from tracks to StreamIDs, and per-thread settings. The static initialize must run before any
 * instance is constructed. Adding or removing an element copies the list and then swaps in a new
 * immutable list, so visitElements and getElements always work on a stable snapshot.
 * StreamConfigurator registers StreamIDs here through createStreamID and putStreamID.
 * selectStreams and findMatchingStream then use StreamPredicates to relate tracks across configs
 * by ID ancestry. dispose visits the elements last to first; after that, calls guarded by
 * checkNotDisposed throw IllegalStateException.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import de.lanteno.base.TextUtils;
import de.lanteno.media.av.stream.Track;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAVPipeline implements AVPipeline {

  private static Logger LOG = LoggerFactory.getLogger(DefaultAVPipeline.class);

  /**
   * Each thread sees only the tracks it attached itself; a thread that never called attachStreams
   * gets an empty list from getAttachedStreams.
   */
  private ThreadLocal<ImmutableList<Track>> attachedStreams = new ThreadLocal<>();
  /**
   * Immutable
   */
  private ImmutableList<PipelineElement> elements = ImmutableList.of();
  /**
   * Keyed by thread id; a thread with no entry counts as not enabled.
   */
  private Map<Long, Boolean> threadEnabled = new ConcurrentHashMap<>();
  private AtomicLong streamIdCounter = new AtomicLong();
  /**
   * Plain HashMap shared with StreamConfigurator; getStreamID throws for any track never put here.
   */
  private Map<Track, StreamID> streamMap = new HashMap<>();
  /**
   * hasSelector reports true once a non-null exception has been stored here.
   */
  private AtomicReference<PipelineFailedException> selector = new AtomicReference<>();
  private volatile boolean disposed;
  /**
   * Static, so it is set once per loaded class and checked by every constructor.
   */
  private static boolean initialized;

  /**
   * Fails unless initialize has already completed.
   */
  DefaultAVPipeline() {
    if (!initialized) {
      throw new IllegalStateException("AVPipeline has not been initialized");
    }
  }

  /**
   * Reflectively calls the static initialize of the FFmpeg class when it is on the class path. A
   * missing class is ignored and any other failure is only logged. Either way the flag is set, so
   * it is not retried. Because the method is synchronized, concurrent callers run the body once.
   */
  synchronized static void initialize() {
    if (initialized) {
      return;
    }
    try {
      AVPipeline.class.getClassLoader().loadClass("de.lanteno.ffmpeg.pipeline.FFmpeg")
          .getMethod("initialize")
          .invoke(null);
    } catch (ClassNotFoundException e) {
      //ignore
    } catch (Exception e) {
      LOG.error("Failed to initialize", e);
    }
    initialized = true;
  }


  /**
   * Enforces that only the first element is a source: adding a sink to an empty pipeline throws,
   * and so does adding a second source to a non-empty one.
   */
  public final void addElement(PipelineElement e) {
    checkNotDisposed();

    if (elements.isEmpty() && !(e instanceof ElementType2)) {
      throw new IllegalArgumentException("first pipeline element must be a source element");
    }

    if (!elements.isEmpty() && e instanceof ElementType2) {
      throw new IllegalArgumentException("source element must be first element in a pipeline");
    }

    List<PipelineElement> newElements = new ArrayList<>(elements);
    newElements.add(e);
    // The element is attached before the new list is published, so if attach throws, the element
    // list is left unchanged.
    e.attach(this);
    elements = ImmutableList.copyOf(newElements);
  }

  /**
   * Not guarded by checkNotDisposed. The element is detached whether or not it was present; the
   * return value tells whether it was in the list.
   */
  public final boolean removeElement(PipelineElement e) {
    List<PipelineElement> newElements = new ArrayList<>(elements);

    boolean ret = newElements.remove(e);
    e.attach((DefaultAVPipeline) null);

    elements = ImmutableList.copyOf(newElements);

    return ret;
  }

  @Override
  public void visitElements(Visitor visitor, Order2 order) {
    checkNotDisposed();
    Preconditions.checkNotNull(visitor);
    Preconditions.checkNotNull(order);

    // FIRST_TO_LAST walks from the source to the sink; LAST_TO_FIRST uses a reversed view of the
    // same immutable list.
    switch (order) {
      case FIRST_TO_LAST:
        elements.forEach(visitor::visit);
        break;
      case LAST_TO_FIRST:
        elements.reverse().forEach(visitor::visit);
        break;
    }
  }

  @Override
  public ImmutableList<PipelineElement> getElements() {
    return elements;
  }

  @Override
  public <T extends ElementType2> T getFirstElement() {
    // Unchecked cast; on an empty pipeline get throws IndexOutOfBoundsException.
    return (T) getElements().get(0);
  }

  @Override
  public <T extends SinkElement> T getLastElement() {
    return (T) elements.get(elements.size() - 1);
  }

  @Override
  public void attachStreams(Track... streams) {
    // Affects only the calling thread.
    attachedStreams.set(ImmutableList.copyOf(streams));
  }

  @Override
  public <S extends Track> S findMatchingStream(S match, AVPipeline2 config) {
    Predicate<StreamID> matchPredicate = StreamPredicates.relatedPredicate(getStreamID(match));
    for (Track stream : config.getInputStreams()) {
      if (matchPredicate.apply(getStreamID(stream))) {
        return (S) stream;
      }
    }
    return null;
  }

  @Override
  public final void enableThread(Thread t) {
    checkNotDisposed();
    setThreadEnabled(t, true);
  }

  final void setThreadEnabled(Thread t, boolean enable) {
    checkNotDisposed();
    this.threadEnabled.put(t.getId(), enable);
  }

  final boolean isThreadEnabled(Thread t) {
    Boolean b = this.threadEnabled.get(t.getId());
    return b == null ? false : b;
  }

  final ImmutableList<Track> getAttachedStreams() {
    ImmutableList<Track> ret = this.attachedStreams.get();
    if (ret == null) {
      return ImmutableList.of();
    }
    return ret;
  }

  /**
   * Starts from the config streams whose operation is not IGNORE. With nothing attached, all of
   * them are returned. Otherwise the result follows the order of the attached streams, and a
   * filtered stream is added once for each attached stream it relates to.
   */
  final List<Track> selectStreams(AVPipeline2 config) {
    ImmutableList<Track> attached = getAttachedStreams();

    // config must also be a PipelineElement, because its stream view decides the operation for
    // each track.
    Predicate<Track> pred =
        stream -> ((PipelineElement) config).getStreamView().getOperation(stream)
            != AVPipeline2.StreamAction.IGNORE;
    ImmutableList<Track> filtered = config.getStreamsMatching(pred);

    if (attached.isEmpty()) {
      return filtered;
    } else {
      List<Track> ret = new ArrayList<>();
      for (Track stream : attached) {
        Predicate<StreamID> matchPredicate = StreamPredicates.relatedPredicate(getStreamID(stream));
        for (Track match : filtered) {
          if (matchPredicate.apply(getStreamID(match))) {
            ret.add(match);
          }
        }
      }
      return ret;
    }
  }

  StreamID getStreamID(Track stream) {
    StreamID ret = this.streamMap.get(stream);
    if (ret == null) {
      throw new IllegalArgumentException("No streamID for " + stream);
    }
    return ret;
  }

  final StreamID putStreamID(Track stream, StreamID streamID) {
    checkNotDisposed();
    return this.streamMap.put(stream, streamID);
  }

  final StreamID removeStreamID(Track stream) {
    checkNotDisposed();
    return this.streamMap.remove(stream);
  }

  /**
   * Hashes "identityHash:counter", for example "12345:7", with SHA-1. The counter makes each ID
   * unique within this pipeline. Any checked failure is rethrown as an Error.
   */
  StreamID createStreamID(ImmutableList<StreamID> parents, AVPipeline2 config,
      AVPipeline2.StreamAction operation) {
    checkNotDisposed();

    int hashCode = System.identityHashCode(this);
    StringBuilder sb = new StringBuilder();
    sb.append(hashCode).append(":").append(this.streamIdCounter.incrementAndGet());

    try {
      MessageDigest md = MessageDigest.getInstance("sha1");
      byte[] bytes = sb.toString().getBytes("ascii");
      bytes = md.digest(bytes);
      // Signum 1 reads the digest as a non-negative number, so no minus sign appears.
      BigInteger number = new BigInteger(1, bytes);
      // Two hex digits per byte: the 20-byte SHA-1 digest gives "%040x", which keeps leading
      // zeros.
      int format = bytes.length << 1;
      return new StreamID(String.format("%0" + format + "x", number), parents, config, operation);
    } catch (Exception e) {
      throw new Error("Failed creating streamID", e);
    }
  }

  @Override
  public void dispose() {
    // A second call throws. Both visitor passes run before the flag is set, because visitElements
    // itself rejects a disposed pipeline.
    checkNotDisposed();
    visitElements(PipelineVisitors.createStartVisitor(), AVPipeline.Order2.LAST_TO_FIRST);
    visitElements(PipelineVisitors.createDisposeVisitor(), AVPipeline.Order2.LAST_TO_FIRST);
    disposed = true;
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  void setSelector(PipelineFailedException selector) {
    this.selector.set(selector);
  }

  PipelineFailedException getSelector() {
    return this.selector.get();
  }

  @Override
  public boolean hasSelector() {
    return getSelector() != null;
  }

  private void checkNotDisposed() {
    Preconditions.checkState(!this.disposed, "Pipeline has been disposed!");
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("AbstractAVPipeline{");
    sb.append("attachedSelector=").append(this.attachedStreams);
    // Prints the counter value, that is, how many StreamIDs have been created so far.
    sb.append(", streamIDs=").append(this.streamIdCounter);
    sb.append(", streamMap=").append(this.streamMap);
    sb.append(", disposed=").append(this.disposed);
    sb.append(", elements=\n").append(Joiner.on(TextUtils.getLineSeparator()).join(this.elements));
    sb.append('}');
    return sb.toString();
  }
}
