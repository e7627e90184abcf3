/*
 * Records, for one config, how input tracks become output tracks as a list of PerStreamConfig
 * entries, each tagged with an operation, and registers output tracks' StreamIDs in the owning
 * DefaultAVPipeline. Every change builds a new immutable entry list and then recomputes
 * outStreams, which joins all entries' outputs in entry order. Apply reuses the input's ID. Add,
 * copy, split and merge create new IDs, and copy, split and merge give them parent IDs, so
 * StreamPredicates can relate tracks across configs. Apply, split, release and remove need an
 * existing entry for the track, such as one made by ignoreStream; add, copy and merge append a new
 * entry at the end.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.builder.StreamBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StreamConfigurator {

  private AVPipeline2 config;
  private DefaultAVPipeline pipeline;

  /**
   * One operation's inputs and outputs, with ID lists parallel to the track lists. equals is not
   * overridden, so replaceConfig and removeConfig match the exact entry object.
   */
  private static class PerStreamConfig {

    private ImmutableList<StreamID> inStreamIDs;
    private ImmutableList<StreamID> outStreamIDs;
    private ImmutableList<Track> inStreams;
    private ImmutableList<Track> outStreamsOfConfig;
    private AVPipeline2.StreamAction operation;

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("operation", this.operation)
          .add("inStreamIDs", this.inStreamIDs)
          .add("outStreamIDs", this.outStreamIDs)
          .add("inStreams", this.inStreams)
          .add("outStreams", this.outStreamsOfConfig)
          .toString();
    }
  }

  private ImmutableList<PerStreamConfig> streamConfigs = ImmutableList.of();
  /**
   * Combined view of all outStreamsOfConfig, in config order.
   */
  private ImmutableList<Track> outStreams = ImmutableList.of();

  /**
   * getPipeline must return a DefaultAVPipeline, or the cast throws ClassCastException.
   */
  StreamConfigurator(AVPipeline2 config) {
    this.config = config;
    this.pipeline = (DefaultAVPipeline) config.getPipeline();

    Preconditions.checkNotNull(config);
    Preconditions.checkNotNull(pipeline);
  }

  /**
   * The track stays both input and output under its own ID. An existing entry for the track is
   * replaced in place, and a new one is appended only if none exists, so repeated calls do not add
   * duplicates.
   */
  public void ignoreStream(Track in) {
    Preconditions.checkNotNull(in);
    StreamID inStreamID = pipeline.getStreamID(in);
    Preconditions.checkNotNull(inStreamID, "No streamID found for " + in);

    PerStreamConfig newConfig = new PerStreamConfig();
    newConfig.inStreamIDs = ImmutableList.of(inStreamID);
    newConfig.outStreamIDs = ImmutableList.of(inStreamID);
    newConfig.inStreams = ImmutableList.of(in);
    newConfig.outStreamsOfConfig = ImmutableList.of(in);
    newConfig.operation = AVPipeline2.StreamAction.IGNORE;

    PerStreamConfig oldConfig = findConfig(in);
    if (oldConfig != null) {
      replaceConfig(oldConfig, newConfig);
    } else {
      addConfig(newConfig);
    }
  }

  /**
   * Same as applyStream with the input as its own output; re-putting its ID leaves the mapping as
   * it was.
   */
  public void keepStream(Track stream) {
    applyStream(stream, stream);
  }

  /**
   * out is registered under in's own ID, so the two count as equal to each other for
   * relatedPredicate. in must already have an entry, which is replaced at its position, so out
   * keeps in's place in outStreams.
   */
  public void applyStream(Track in, Track out) {
    Preconditions.checkNotNull(in);
    Preconditions.checkNotNull(out);
    StreamID streamInID = pipeline.getStreamID(in);
    Preconditions.checkNotNull(streamInID, "No streamID found for " + in);
    pipeline.putStreamID(out, streamInID);

    PerStreamConfig newConfig = new PerStreamConfig();
    newConfig.inStreamIDs = ImmutableList.of(streamInID);
    newConfig.outStreamIDs = ImmutableList.of(streamInID);
    newConfig.inStreams = ImmutableList.of(in);
    newConfig.outStreamsOfConfig = ImmutableList.of(out);
    newConfig.operation = AVPipeline2.StreamAction.APPLY;

    PerStreamConfig oldConfig = requireConfig(in);
    replaceConfig(oldConfig, newConfig);
  }

  /**
   * A fresh ID with no parents and no inputs; the entry goes to the end of the list.
   */
  public void addStream(Track toAdd) {
    Preconditions.checkNotNull(toAdd);
    StreamID newStreamID = pipeline
        .createStreamID(ImmutableList.of(), config, AVPipeline2.StreamAction.ADD);
    pipeline.putStreamID(toAdd, newStreamID);

    PerStreamConfig newConfig = new PerStreamConfig();
    newConfig.inStreamIDs = ImmutableList.of();
    newConfig.outStreamIDs = ImmutableList.of(newStreamID);
    newConfig.inStreams = ImmutableList.of();
    newConfig.outStreamsOfConfig = ImmutableList.of(toAdd);
    newConfig.operation = AVPipeline2.StreamAction.ADD;
    addConfig(newConfig);
  }

  /**
   * Both the ID mapping and the entry mentioning the track are removed. A track with no ID fails
   * the null check before any entry is touched.
   */
  public void removeStream(Track toRemove) {
    Preconditions.checkNotNull(toRemove);
    StreamID toRemID = pipeline.removeStreamID(toRemove);
    Preconditions.checkNotNull(toRemID, "No streamID for " + toRemove);

    removeConfig(requireConfig(toRemove));
  }

  /**
   * out must be a StreamBuilder.StreamImpl. It gets a new ID whose parent is in's ID, and in's own
   * config is left as it is.
   */
  public void copyStream(Track in, Track out) {
    // out is cast and linked to in before in's ID is looked up, so an out that is not a StreamImpl
    // throws ClassCastException before anything is registered.
    Preconditions.checkNotNull(in);
    Preconditions.checkNotNull(out);

    ((StreamBuilder.StreamImpl) out).delegate = in;

    StreamID streamInID = pipeline.getStreamID(in);
    Preconditions.checkNotNull(streamInID, "No streamID found for " + in);

    StreamID copiedStreamID = pipeline
        .createStreamID(ImmutableList.of(streamInID), config, AVPipeline2.StreamAction.COPY);
    pipeline.putStreamID(out, copiedStreamID);

    PerStreamConfig newConfig = new PerStreamConfig();
    newConfig.inStreamIDs = ImmutableList.of(streamInID);
    newConfig.outStreamIDs = ImmutableList.of(copiedStreamID);
    newConfig.inStreams = ImmutableList.of(in);
    newConfig.outStreamsOfConfig = ImmutableList.of(out);
    newConfig.operation = AVPipeline2.StreamAction.COPY;
    addConfig(newConfig);
  }

  /**
   * Each output gets its own new ID with in's ID as its parent; for example, three outputs use
   * three counter values. The outputs replace in's entry at its position.
   */
  public void splitStream(Track in, List<? extends Track> outStreams) {
    Preconditions.checkNotNull(in);
    Preconditions.checkNotNull(outStreams);
    Preconditions.checkArgument(!outStreams.isEmpty());
    StreamID inID = pipeline.getStreamID(in);
    Preconditions.checkNotNull(inID, "No streamID found for " + in);

    List<StreamID> outIDs = new ArrayList<>();
    for (Track outStream : outStreams) {
      StreamID outID = pipeline
          .createStreamID(ImmutableList.of(inID), config, AVPipeline2.StreamAction.SPLIT);
      outIDs.add(outID);
      pipeline.putStreamID(outStream, outID);
    }

    PerStreamConfig newConfig = new PerStreamConfig();
    newConfig.inStreamIDs = ImmutableList.of(inID);
    newConfig.outStreamIDs = ImmutableList.copyOf(outIDs);
    newConfig.inStreams = ImmutableList.of(in);
    newConfig.outStreamsOfConfig = ImmutableList.copyOf(outStreams);
    newConfig.operation = AVPipeline2.StreamAction.SPLIT;

    PerStreamConfig oldConfig = requireConfig(in);
    replaceConfig(oldConfig, newConfig);
  }

  /**
   * Each input's entry is released while its ID is collected, so every input must have an entry.
   * The merged output's ID has all input IDs as parents, and its entry is appended. For example,
   * with entries A, B, C, merging A and C leaves B, M.
   */
  public void mergeStreams(List<Track> inStreams, Track outStream) {
    Preconditions.checkNotNull(outStream);
    Preconditions.checkNotNull(inStreams);
    Preconditions.checkArgument(!inStreams.isEmpty());

    List<StreamID> inIDs = new ArrayList<>();

    for (Track inStream : inStreams) {
      StreamID id = pipeline.getStreamID(inStream);
      Preconditions.checkNotNull(id, "No streamID found for " + inStream);
      inIDs.add(id);
      releaseStream(inStream);
    }

    StreamID outID = pipeline
        .createStreamID(ImmutableList.copyOf(inIDs), config, AVPipeline2.StreamAction.MERGE);
    pipeline.putStreamID(outStream, outID);

    PerStreamConfig newConfig = new PerStreamConfig();
    newConfig.inStreamIDs = ImmutableList.copyOf(inIDs);
    newConfig.outStreamIDs = ImmutableList.of(outID);
    newConfig.inStreams = ImmutableList.copyOf(inStreams);
    newConfig.outStreamsOfConfig = ImmutableList.of(outStream);
    newConfig.operation = AVPipeline2.StreamAction.MERGE;
    addConfig(newConfig);
  }

  /**
   * Removes the config of the given stream without touching its streamID.
   */
  public void releaseStream(Track stream) {
    Preconditions.checkNotNull(stream);

    removeConfig(requireConfig(stream));
  }


  /**
   * An entry that lists the stream as an input wins over one that lists it only as an output;
   * within each pass the first matching entry decides. Returns null when no entry mentions the
   * stream.
   */
  public AVPipeline2.StreamAction getOperation(Track stream) {
    for (PerStreamConfig config : this.streamConfigs) {
      if (config.inStreams.contains(stream)) {
        return config.operation;
      }
    }

    for (PerStreamConfig config : this.streamConfigs) {
      if (config.outStreamsOfConfig.contains(stream)) {
        return config.operation;
      }
    }

    return null;
  }


  /**
   * Return the single out stream for the specified in stream.
   */
  public Track getOutputStream(Track in) {
    // Uses the first entry with in as an input. Every entry made with an input has at least one
    // output, so get(0) succeeds once the size check passes.
    for (PerStreamConfig config : this.streamConfigs) {
      if (config.inStreams.contains(in)) {
        Preconditions
            .checkArgument(config.outStreamsOfConfig.size() <= 1, "More than one output stream exist!");
        return config.outStreamsOfConfig.get(0);
      }
    }

    throw new IllegalArgumentException("No matching output stream found!");
  }

  public ImmutableList<Track> getOutputStreams(Track in) {
    for (PerStreamConfig config : this.streamConfigs) {
      if (config.inStreams.contains(in)) {
        return config.outStreamsOfConfig;
      }
    }

    throw new IllegalArgumentException("No matching output stream found!");
  }

  public ImmutableList<Track> getOutStreams() {
    return this.outStreams;
  }

  /**
   * Swaps the entry at the same position, so the order of outStreams is kept; an entry not in the
   * list throws IllegalArgumentException.
   */
  private void replaceConfig(PerStreamConfig oldConfig, PerStreamConfig newConfig) {
    List<PerStreamConfig> newRepository = new ArrayList<>(this.streamConfigs);
    boolean failed = !Collections.replaceAll(newRepository, oldConfig, newConfig);
    Preconditions.checkArgument(!failed, "Could not find config to replace");
    this.streamConfigs = ImmutableList.copyOf(newRepository);

    updateOutStreams();
  }

  private void addConfig(PerStreamConfig newConfig) {
    List<PerStreamConfig> newRepository = new ArrayList<>(this.streamConfigs);
    newRepository.add(newConfig);
    this.streamConfigs = ImmutableList.copyOf(newRepository);

    updateOutStreams();
  }

  /**
   * Run after every change to the entry list so that getOutStreams never returns outputs of an
   * entry that has been removed.
   */
  private void updateOutStreams() {
    List<Track> newOuts = new ArrayList<>();
    for (PerStreamConfig config : this.streamConfigs) {
      newOuts.addAll(config.outStreamsOfConfig);
    }
    this.outStreams = ImmutableList.copyOf(newOuts);
  }

  /**
   * Silently does nothing if the entry is absent; callers pass entries found by requireConfig.
   */
  private void removeConfig(PerStreamConfig oldConfig) {
    List<PerStreamConfig> newRepository = new ArrayList<>(this.streamConfigs);
    newRepository.remove(oldConfig);
    this.streamConfigs = ImmutableList.copyOf(newRepository);

    updateOutStreams();
  }

  /**
   * Returns the first entry that has the stream as an input or as an output.
   */
  private PerStreamConfig findConfig(Track stream) {
    for (PerStreamConfig config : this.streamConfigs) {
      if (config.inStreams.contains(stream) || config.outStreamsOfConfig.contains(stream)) {
        return config;
      }
    }
    return null;
  }

  private PerStreamConfig requireConfig(Track stream) {
    PerStreamConfig config = findConfig(stream);
    if (config == null) {
      throw new IllegalArgumentException("No matching stream config found!");
    }
    return config;
  }


  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("perStreamConfigs", this.streamConfigs)
        .add("outStreams", this.outStreams)
        .toString();
  }
}
