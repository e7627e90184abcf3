/*
 * Rebuilds upstream audio streams into new output streams according to a configured AudioMapping,
 * in which each ChannelSet names (stream id, channel) pairs for one output. prepare() must run
 * first: it resolves the source streams, checks that they agree on timebase, rates, codec and
 * similar values, builds one MappedTrack per ChannelSet, and tells the stream configurator which
 * sources are merged, applied or split. produce() pulls upstream frames and splits interleaved
 * multi-channel data into per-channel buffers with a ChannelSplitter kept per stream. It then
 * dispatches each frame to every track using that stream, where channel buffers gather into groups
 * keyed by pts. It returns the first complete group, or one EOS per track once all of that track's
 * sources have ended.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.Codec;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.av.mapping.StreamChannel;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.CodecConfig;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.SideData;
import de.lanteno.media.av.stream.Stream;
import de.lanteno.media.av.builder.AudioStreamBuilder;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * De-/reinterleave or reorder audio channels so they fit a new stream configuration.
 */
public class AudioMapper extends PipelineElement
{

  // Something that can produce an output frame once it has all its input.
  private interface FrameOutput
  {
    boolean isComplete();

    MediaBuffer buildOutput();
  }

  // Collects the channel buffers of one output frame with a common pts.
  private static class PendingOutput implements FrameOutput
  {
    /**
     * Holds the output track's stream (selectOutput passes MappedTrack.output), which becomes the
     * Stream metadata of the built frame.
     */
    protected final Picture input;
    /**
     * One slot per channel of the output layout; slot i is filled from config channel i and stays
     * null until that channel's frame arrives.
     */
    private final ByteBuffer[] buffers;
    private final RationalTime startTime;
    private final RationalTime duration;

    /**
     * Input frames whose buffers are referenced by the slots; they are kept so they can be
     * released together with the output frame, or when the group is dropped.
     */
    public final List<MediaBuffer> pendingFrames = new LinkedList<MediaBuffer>();

    @Override
    public boolean isComplete()
    {
      // A group whose configured stream never delivers at this pts stays incomplete until
      // takeFrame drops it after all sources have ended.
      for (ByteBuffer buffer : this.buffers)
      {
        if (buffer == null)
        {
          return false;
        }
      }
      return true;
    }

    private final CodecConfig codecConfig;
    private final SideData sideData;

    PendingOutput(Picture input, RationalTime startTime, int numBuffers, RationalTime duration, CodecConfig codecConfig, SideData sideData)
    {
      this.input = input;
      this.startTime = startTime;
      this.duration = duration;
      this.codecConfig = codecConfig;
      this.sideData = sideData;
      this.buffers = new ByteBuffer[numBuffers];
    }


    @Override
    public MediaBuffer buildOutput()
    {
      // Buffers are passed in slot order, so output channel i is the channel at position i of the
      // ChannelSet.
      MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(buffers);
      
      builder.setPts(this.startTime);
      builder.setDuration(this.duration);
      builder.setMediaType(MediaType.AUDIO);
      builder.setMetadata(Stream.class, this.input);
      if (this.codecConfig != null)
      {
        builder.setMetadata(CodecConfig.class, this.codecConfig);
      }
      if (this.sideData != null)
      {
        builder.setMetadata(SideData.class, this.sideData);
      }
      // Ties the inputs' lifetime to the output: releasing the built frame releases every input
      // frame held by this group.
      builder.setReleaseAction(this::releaseInputs);
      return builder.create();
    }

    void releaseInputs()
    {
      for (MediaBuffer inputBuffer : pendingFrames)
      {
        inputBuffer.release();
      }
    }
  }

  /**
   * Tracks which source streams have not yet sent EOS; when the list is empty, the track emits a
   * single EOS frame for its output stream.
   */
  public static class PassThrough implements FrameOutput
  {
    private final List<Picture> streams;
    private final Picture input;

    /**
     * Removes entries from the list it is given; MappedTrack passes a copy so its own streams list
     * stays intact.
     */
    public PassThrough(Picture input, List<Picture> inputs)
    {
      this.input = input;
      this.streams = inputs;
    }

    @Override
    public boolean isComplete()
    {
      return this.streams.isEmpty();
    }

    @Override
    public MediaBuffer buildOutput()
    {
      return FlowControl.createEos(this.input);
    }

    public void removeStream(Picture stream)
    {
      // List.remove drops one occurrence, so a repeated EOS from the same stream has no further
      // effect.
      this.streams.remove(stream);
    }
  }

  /**
   * State of one output stream: its ChannelSet, the built output stream, its source streams,
   * pending pts groups in arrival order, and whether its EOS has been emitted.
   */
  private static class MappedTrack
  {
    final List<Picture> streams;
    final ChannelSet config;
    final Picture output;
    /**
     * Set once takeFrame returns the EOS frame; pollReadyFrame then skips this track, so the EOS
     * is sent only once.
     */
    final AtomicBoolean finished = new AtomicBoolean(false);

    public MappedTrack(ChannelSet config, Picture outputTrack, List<Picture> sourceTracks)
    {
      this.config = config;
      this.output = outputTrack;
      this.streams = sourceTracks;
      this.passThrough = new PassThrough(outputTrack, Lists.newArrayList(sourceTracks));
    }

    /**
     * Groups in the order their pts first arrived; takeFrame always serves the head, so output
     * order follows input order.
     */
    List<PendingOutput> groups = new LinkedList<PendingOutput>();
    private final PassThrough passThrough;

    public void addFrame(MediaBuffer orig)
    {
      // produce releases its own frame after dispatch, so each track keeps a propagated frame of
      // its own and releases it through the group.
      MediaBuffer frame = orig.propagate();
      FrameOutput out = this.selectOutput(frame);
      // An EOS frame only marks its stream as ended and is not stored in any group.
      if (out instanceof PassThrough)
      {
        Picture input = (Picture) frame.getMetadata(Stream.class);
        ((PassThrough) out).removeStream(input);
        return;
      }

      PendingOutput group = (PendingOutput) out;
      group.pendingFrames.add(frame);
      
      List<StreamChannel> channels = this.config.getChannels();
      // Example: channels [1.0, 2.1] with a two-track layout; a frame from stream 2 fills only
      // slot 1, with its buffer 1. Split frames carry one buffer per channel, so the channel
      // number indexes the buffer.
      for (int i = 0; i < config.getLayout().trackCount(); i++)
      {
        StreamChannel streamchannel = channels.get(i);
        if (streamchannel.getStreamId() == frame.getMetadata(Stream.class).getTrackId())
        {
          ByteBuffer buffer = frame.getBuffer(streamchannel.getChannel());
          // A null buffer means the frame has no buffer at the configured channel index, and it is
          // reported with the stream and channel.
          if (buffer == null)
          {
            throw new NullPointerException(String.format( "configured channel %s for stream %s is null", streamchannel.getChannel(),
                streamchannel.getStreamId()));
          }
          group.buffers[i] = buffer;
        }
      }
    }

    /**
     * EOS goes to the pass-through; other frames join the group whose start time equals their pts.
     * If none matches, a new group is appended, taking its duration, codec config and side data
     * from the first frame seen with that pts.
     */
    private FrameOutput selectOutput(final MediaBuffer frame)
    {
      if (frame.getMetadata(FlowControl.class) == FlowControl.EOS)
      {
        return this.passThrough;
      }
      RationalTime pts = frame.getPts();

      for (PendingOutput pendingOutput : groups)
      {
        if (pendingOutput.startTime.equals(pts))
        {
          return pendingOutput;
        }
      }
      PendingOutput result = new PendingOutput(this.output, pts, this.config.getLayout().trackCount(), frame.getDuration(), frame.getMetadataOrNull(CodecConfig.class),
          frame.getMetadataOrNull(SideData.class));
      this.groups.add(result);
      return result;
    }

    /**
     * Matches by track id against every channel in the set, so a stream that feeds any slot is
     * dispatched here.
     */
    public boolean containsStream(Stream stream)
    {
      for (StreamChannel streamchannel : this.config.getChannels())
      {
        if (streamchannel.getStreamId() == stream.getTrackId())
        {
          return true;
        }
      }
      return false;
    }

    /**
     * Only the head group is checked, so a later complete group waits behind an incomplete head
     * until all sources end and the pass-through completes.
     */
    public boolean hasReadyOutput()
    {
      return this.passThrough.isComplete() || (!this.groups.isEmpty() && this.groups.get(0).isComplete());
    }

    public MediaBuffer takeFrame()
    {
      // An incomplete head is only reached here once every source has ended, so it can never be
      // filled; it is dropped and its input frames released.
      while (!this.groups.isEmpty() && !this.groups.get(0).isComplete())
      {
        this.groups.remove(0).releaseInputs();
      }
      // EOS is emitted only after every pending group has been output or dropped.
      if(this.groups.isEmpty() && this.passThrough.isComplete())
      {
        this.finished.set(true);
        return this.passThrough.buildOutput();
      }
      // Called only after hasReadyOutput returned true under the same lock, so after the loop the
      // head exists and is complete.
      return this.groups.remove(0).buildOutput();
    }
    
    @Override
    public String toString()
    {
      return String.format("[Track: %s]", this.config);
    }
    public boolean isFinished() {
      return this.finished.get();
    }
  }

  /**
   * One ChannelSplitter per interleaved source stream, created on first use by splitterFor and
   * reused for its later frames.
   */
  private final Map<Picture, ChannelSplitter> streamStates = new HashMap<Picture, ChannelSplitter>();
  /**
   * One MappedTrack per ChannelSet in mapping order; null until prepare runs.
   */
  private List<MappedTrack> tracks;

  private final Attribute2<AudioMapping> audioMapping;

  /**
   * Highest upstream track id; createTrack pre-increments it, so upstream ids 0, 1, 2 give outputs
   * 3, 4 and so on, above every upstream id.
   */
  private int maxStreamId = -1;

  public AudioMapper()
  {
    // Named "audioMapping" with a null default; prepare fails when it is still null.
    this.audioMapping = Attributes2.create("audioMapping", null, false, AudioMapping.class, this);
  }

  @Override
  protected void prepare()
  {
    AudioMapping mapping = this.getOutputConfig().getValue();

    Preconditions.checkNotNull(mapping, "no audio mapping configured");
    // All upstream streams count toward the highest id, not only those passing the stream filter.
    ImmutableList<? extends Stream> eyStreams = this.findUpstream().getStreams();
    for (Stream track : eyStreams)
    {
      this.maxStreamId = Math.max(this.maxStreamId, track.getTrackId());
    }
    
    StreamConfigurator configurator = this.getStreamView();
    List<ChannelSet> channelSets = mapping.getChannels();
    
    ImmutableList<Stream> streams = this.getFilteredStreams();
    
    this.tracks = new ArrayList<MappedTrack>();
    // build the output
    for (ChannelSet channels : channelSets)
    {
      // resolveStreams already throws for a channel naming an unknown stream, so this check
      // catches only a ChannelSet with no channels.
      List<Picture> inputStreams = resolveStreams(channels, streams);
      Preconditions.checkState(!inputStreams.isEmpty(), "no source streams for %s found", mapping);
      MappedTrack track = createTrack(channels, inputStreams);
      this.tracks.add(track);
    }
    
    // Groups single-source tracks by their source stream: a source feeding one output is applied
    // directly, while a source feeding several outputs is split.
    Map<Picture,List<Stream>> splitTrack = new HashMap<Picture,List<Stream>>(); 
    for(MappedTrack track : this.tracks)
    {
      if(track.streams.size() > 1)
      {
        // The identity function only widens List<Picture> to List<Stream> for mergeStreams.
        configurator.mergeStreams(Lists.transform(track.streams, new Function<Picture, Stream>(){

          @Override
          public Stream apply(Picture stream)
          {
            return stream;
          }
          
        }), track.output);
      }
      else if(track.streams.size() == 1)
      {
        if(splitTrack.get(track.streams.get(0)) == null)
        {
          splitTrack.put(track.streams.get(0), new ArrayList<Stream>());
        }
        splitTrack.get(track.streams.get(0)).add(track.output);
      }
      else
      {
        throw new IllegalStateException("no source for " + track);
      }
    }
    
    // Iterates a HashMap, so the configurator calls run in hash order, not mapping order.
    for(Picture signTrack : splitTrack.keySet())
    {
      List<Stream> splitters = splitTrack.get(signTrack);
      if(splitters.size() == 1)
      {
        configurator.applyStream(signTrack, splitters.get(0));
      }
      else
      {
        configurator.splitStream(signTrack, splitters);
      }
    }
   
  }

  /**
   * Each common* helper throws IllegalStateException if the sources differ, so only matching
   * sources can share an output stream; FourCC is cleared.
   */
  private MappedTrack createTrack(ChannelSet channels, List<Picture> inputStreams)
  {
    AudioStreamBuilder builder = new AudioStreamBuilder();
    builder.setBitRate(this.commonBitrate(inputStreams));
    builder.setChannelLayout(channels.getLayout());
    builder.setCodec(this.commonCodec(inputStreams));
    builder.setDuration(this.commonDuration(inputStreams));
    builder.setFourCC((FourCC) null);
    builder.setIndex(++this.maxStreamId);
    builder.setFramesPerPacket(this.commonFramesPerPacket(inputStreams));
    SampleFormat sampleFormat = this.commonSampleFormat(inputStreams);
    // A multi-channel output carries one buffer per channel, so it is made planar; a
    // single-channel output keeps the source format.
    if (channels.getLayout().trackCount() > 1)
    {
      sampleFormat = SampleFormat.toPlanar(sampleFormat);
    }
    builder.setSampleFormat(sampleFormat);
    builder.setSampleRate(this.commonSampleRate(inputStreams));
    builder.setStartTime(this.commonStartTime(inputStreams));
    builder.setTimeBase(this.commonTimebase(inputStreams));
    builder.setUri(buildUri(channels));

    Picture outputTrack = builder.buildAudioStream();
    MappedTrack track = new MappedTrack(channels, outputTrack, inputStreams);
    return track;
  }

  private static URI buildUri(ChannelSet channels)
  {
    List<StreamChannel> channelList = channels.getChannels();
    try
    {
      // Example: channels (1,0) and (2,1) give the scheme-specific part
      // "audiomapper,track=,spec=1.0,2.1"; the checked URISyntaxException is rethrown unchecked.
      return new URI("de.lanteno.pipeline", "audiomapper,track=,spec=" + Joiner.on(',').join(Iterables.transform(channelList, new Function<StreamChannel, String>()
      {
        @Override
        public String apply(StreamChannel mapping)
        {
          return mapping.getStreamId() + "." + mapping.getChannel();
        }

      })), null);
    }
    catch (URISyntaxException e)
    {
      throw new RuntimeException(e);
    }
  }


  private List<Picture> resolveStreams(ChannelSet channels, ImmutableList<Stream> eyStreams)
  {
    // The set removes duplicates, so a stream used by several channels appears once, and the list
    // order follows hash order.
    Set<Picture> streams = new HashSet<Picture>();
    for (StreamChannel streamChannel : channels.getChannels())
    {
      Picture stream = this.findStream(streamChannel, eyStreams);
      streams.add(stream);
    }
    return Lists.newArrayList(streams);
  }

  /**
   * Returns the first upstream stream with a matching track id, cast to Picture.
   */
  private Picture findStream(StreamChannel streamChannel, ImmutableList<Stream> eyStreams)
  {
    for (Stream track : eyStreams)
    {
      if (streamChannel.getStreamId() == track.getTrackId())
      {
        return (Picture) track;
      }
    }
    throw new IllegalStateException("no stream found for " + streamChannel);
  }

  /**
   * Takes the first source's value and requires every other source to equal it; the following
   * common* methods work the same way, with Objects.equals for start time and duration (two nulls
   * match) and == for the others.
   */
  private TimeBase commonTimebase(List<Picture> tracks)
  {
    TimeBase timeBase = tracks.get(0).getTimebase();
    for (int i = 1; i < tracks.size(); i++)
    {
      Preconditions.checkState(timeBase.equals(tracks.get(i).getTimebase()), "timebase %s does not match stream %s", timeBase, tracks.get(i));
    }
    return timeBase;
  }

  private RationalTime commonStartTime(List<Picture> tracks)
  {
    RationalTime startTime = tracks.get(0).getStartTime();
    for (int i = 1; i < tracks.size(); i++)
    {
      Preconditions.checkState(Objects.equals(startTime, tracks.get(i).getStartTime()), "starttime %s does not match stream %s", startTime, tracks.get(i));
    }
    return startTime;
  }

  private int commonSampleRate(List<Picture> tracks)
  {
    int sampleRate = tracks.get(0).getSampleRate();
    for (int i = 1; i < tracks.size(); i++)
    {
      Preconditions.checkState(sampleRate == tracks.get(i).getSampleRate(), "sample rate %s does not match stream %s", sampleRate, tracks.get(i));
    }
    return sampleRate;
  }

  private SampleFormat commonSampleFormat(List<Picture> tracks)
  {
    SampleFormat sampleFormat = tracks.get(0).getSampleFormat();
    for (int i = 1; i < tracks.size(); i++)
    {
      Preconditions.checkState(sampleFormat == tracks.get(i).getSampleFormat(), "sampleFormat %s does not match stream %s", sampleFormat, tracks.get(i));
    }
    return sampleFormat;
  }

  private int commonFramesPerPacket(List<Picture> tracks)
  {
    int framesPerPacket = tracks.get(0).getFramesPerPacket();
    for (int i = 1; i < tracks.size(); i++)
    {
      Preconditions.checkState(framesPerPacket == tracks.get(i).getFramesPerPacket(), "numFramesPerPacket %s does not match stream %s", framesPerPacket, tracks.get(i));
    }
    return framesPerPacket;
  }

  private RationalTime commonDuration(List<Picture> tracks)
  {
    RationalTime duration = tracks.get(0).getDuration();
    for (int i = 1; i < tracks.size(); i++)
    {
      Preconditions.checkState(Objects.equals(duration, tracks.get(i).getDuration()), "duration %s does not match stream %s", duration, tracks.get(i));
    }
    return duration;
  }

  private Codec commonCodec(List<Picture> tracks)
  {
    AudioCodec codec = tracks.get(0).getAudioCodec();
    for (int i = 1; i < tracks.size(); i++)
    {
      Preconditions.checkState(codec == tracks.get(i).getAudioCodec(), "codec %s does not match stream %s", codec, tracks.get(i));
    }
    return codec;
  }

  private long commonBitrate(List<Picture> tracks)
  {
    long bitrate = tracks.get(0).getBitrate();
    for (int i = 1; i < tracks.size(); i++)
    {
      Preconditions.checkState(bitrate == tracks.get(i).getBitrate(), "bitrate %s does not match stream %s", bitrate, tracks.get(i));
    }
    return bitrate;
  }

  
  /**
   * Each pass pulls one upstream frame until some track has output ready. CANCEL frames and frames
   * from streams the filter rejects are returned unchanged.
   */
  @Override
  protected MediaBuffer produce()
  {
    MediaBuffer result;
    while((result = pollReadyFrame()) == null)
    {
      MediaBuffer inBuf = this.findUpstream().pullFrame();

      FlowControl fcBit = inBuf.getMetadata(FlowControl.class);
      if (fcBit == FlowControl.CANCEL)
      {
        return inBuf;
      }

      Stream input = inBuf.getMetadata(Stream.class);

      if (!this.getStreamFilter().getValue().apply(input))
      {
        return inBuf;
      }
      // split the input 
      Picture istream = (Picture) input;
      // Only interleaved multi-channel data frames are split; control frames such as EOS of those
      // streams go to dispatch as they are.
      if (istream.getChannelLayout().trackCount() > 1 && !istream.getSampleFormat().isPlanar())
      {
        // Only in data frames.
        if (fcBit == FlowControl.DATA)
        {
          // Split into separate frames
          MediaBuffer orig = inBuf;
          // The splitter's result replaces inBuf for dispatch, and the original frame is released.
          inBuf = this.splitterFor(istream).process2(orig);
          orig.release();
        }
      }
      
      // put the buffers into the channel groups corresponding to pts
      this.dispatch(inBuf);

      // Tracks hold their own propagated frames, so this reference is released here.
      inBuf.release();
    }
    return result;
  }

  private ChannelSplitter splitterFor(Picture istream)
  {
    ChannelSplitter splitter = this.streamStates.get(istream);
    if (splitter == null)
    {
      splitter = new ChannelSplitter();
      splitter.createSplitter(istream);
      this.streamStates.put(istream, splitter);
    }
    return splitter;
  }

  /**
   * Takes the next ready output frame of the first unfinished track.
   * @return the frame, or null if no output is ready
   */
  private synchronized MediaBuffer pollReadyFrame()
  {
    // Tracks are scanned in mapping order, so an earlier track with output ready is served before
    // later ones.
    for(MappedTrack track : this.tracks)
    {
      if(!track.isFinished() && track.hasReadyOutput())
      {
        return track.takeFrame();
      }
    }
    return null;
  }

  /**
   * Fill the generated frames with data and get them ready for a later
   * take.
   * @param inBuf the input frame
   */
  private synchronized void dispatch(MediaBuffer inBuf)
  {
    // A frame whose stream feeds several tracks is added to each of them.
    for (MappedTrack track : this.tracksFor(inBuf))
    {
      track.addFrame(inBuf);
    }
  }

  private List<MappedTrack> tracksFor(final MediaBuffer frame)
  {
    return Lists.newArrayList(Iterables.filter(this.tracks, new Predicate<MappedTrack>()
    {
      @Override
      public boolean apply(MappedTrack outputTrack)
      {
        return outputTrack.containsStream(frame.getMetadata(Stream.class));
      }

    }));
  }

  public Attribute2<AudioMapping> getOutputConfig()
  {
    return this.audioMapping;
  }

  /**
   * Returns the output streams in mapping order; it needs prepare to have run, since tracks is
   * null before that.
   */
  public List<Picture> getPrevious()
  {
    List<Picture> outList = new ArrayList<Picture>(this.tracks.size());
    for(MappedTrack track : this.tracks)
    {
      outList.add(track.output);
    }
    return outList;
    
  }
  
  /**
   * Create a stream filter predicate that passes all inputs that are used in outputs.
   */
  public static Predicate<Stream> register(AudioMapping audioMap)
  {
    final List<ChannelSet> channelSets = audioMap.getChannels();
    final Set<Integer> regStreams = new HashSet<Integer>();
    for (ChannelSet channels : channelSets)
    {
      for (StreamChannel strchan : channels.getChannels())
      {
        regStreams.add(strchan.getStreamId());
      }
    }
    
    return new Predicate<Stream>()
    {
      @Override
      public boolean apply(Stream stream)
      {
        return regStreams.contains(stream.getTrackId());
      }
    };
  }

  /**
   * Builds, in mapping order, the same URIs that createTrack gives each output stream, without
   * needing prepare.
   */
  public static List<URI> buildUris(AudioMapping map)
  {
    List<ChannelSet> channelConfig = map.getChannels();
    List<URI> result = new ArrayList<URI>(channelConfig.size());
    for (ChannelSet config : channelConfig)
    {
      result.add(buildUri(config));
    }
    return result;
  }

}
