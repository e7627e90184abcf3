/*
 * Builds new audio tracks out of chosen channels of upstream audio streams, as described by an
 * AudioMapping. linkSelectors must run first. It creates one AudioTrack per ChannelSet, each with
 * a freshly built output stream whose properties must match across all its sources, and records on
 * the StreamGraph whether each output merges several inputs, copies one, or splits one. produce
 * then pulls upstream buffers one at a time and repacks interleaved multi-channel data. It hands
 * each buffer to every track that reads from its stream and returns the first assembled output a
 * track has ready.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.mapping.AudioMapping;
import de.lanteno.media.av.mapping.ChannelRef;
import de.lanteno.media.av.mapping.ChannelSet;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Re-maps an existing mapping.
 *
 */
public class AudioMapper extends AVElement {

	private final Attribute2<AudioMapping> audioMapping;
	/**
	 * Holds one SampleRepacker per interleaved multi-channel input stream, created lazily on that
	 * stream's first data buffer.
	 */
	private final Map<AudioStream, SampleRepacker> streamBuffers = new HashMap<>();
	private List<AudioTrack> tracks;
	/**
	 * Holds the highest upstream track id seen, starting at -1. Output streams are numbered above
	 * it.
	 */
	private int lastStreamIndex = -1;

	public AudioMapper() {
		super();
		this.audioMapping = AttributeFactory.create("audioMapping", null, false, AudioMapping.class, this);
	}

	@Override
	protected void linkSelectors() {
		// A missing mapping fails here with a NullPointerException carrying the message.
		final AudioMapping mapping = getDescriptor().getValue();
		Preconditions.checkNotNull(mapping, "no audio mapping configured");

		// Scans the track id of every upstream stream so that the new output indices cannot
		// collide with any of them.
		for (Stream2 stream : findUpstream().getStreams()) {
			this.lastStreamIndex = Math.max(this.lastStreamIndex, stream.getTrackId());
		}

		StreamGraph streamGraph = getStreamView();
		List<ChannelSet> layouts = mapping.getChannels();

		ImmutableList<Stream2> streams = filteredStreams();

		this.tracks = new ArrayList<>();
		for (ChannelSet layout : layouts) {
			List<AudioStream> source = findSourceStreams(layout, streams);
			// findSourceStreams already throws for a channel whose stream is missing. This check
			// therefore catches a ChannelSet that lists no channels at all.
			Preconditions.checkState(!source.isEmpty(), "no source streams for %s found", mapping);
			AudioTrack track = createTrack(layout, source);
			this.tracks.add(track);
		}

		// Groups single-source tracks by their input stream. An input that feeds several tracks
		// then gets one splitStream call instead of several applyStream calls.
		Map<AudioStream, List<Stream2>> outputs = new HashMap<>();
		for (AudioTrack track : tracks) {
			if (track.inputStreams.size() > 1) {
				streamGraph.mergeStreams(Lists.transform(track.inputStreams, new StreamUpcaster(this)),
						track.outputStream);
			} else if (track.inputStreams.size() == 1) {
				// A track whose channels come from more than one stream becomes a merge of those
				// streams.
				if (outputs.get(track.inputStreams.get(0)) == null) {
					outputs.put(track.inputStreams.get(0), new ArrayList<>());
				}
				outputs.get(track.inputStreams.get(0)).add(track.outputStream);
			} else {
				// The check at the top of this method has already rejected tracks without sources.
				throw new IllegalStateException("no source for " + track);
			}
		}

		for (AudioStream stream : outputs.keySet()) {
			List<Stream2> pendingOutputs = outputs.get(stream);
			// If stream 3 feeds exactly one track, it is applied directly. If it feeds two tracks,
			// it is split into both output streams.
			if (pendingOutputs.size() == 1) {
				streamGraph.applyStream(stream, pendingOutputs.get(0));
			} else {
				streamGraph.splitStream(stream, pendingOutputs);
			}
		}
	}

	/**
	 * Each common* call throws IllegalStateException when the source streams disagree on that
	 * property. A track can therefore only combine streams that match in codec, timing, rate,
	 * sample format and bitrate.
	 */
	private AudioTrack createTrack(ChannelSet mapping, List<AudioStream> source) {
		AudioStreamBuilder builder = new AudioStreamBuilder();
		builder.setBitRate(commonBitrate(source));
		ChannelLayout layout = ChannelLayout.fromMask(MediaFormat.toId(mapping.getLayout()));
		// If fromMask returns null for the configured layout, a layout chosen only by channel
		// count is used instead.
		builder.setChannelLayout(layout != null ? layout : ChannelLayouts.ofChannelCount(mapping.getLayout().trackCount()));
		builder.setCodec(commonCodec(source));
		builder.setDuration(commonDuration(source));
		builder.setFourCC((FourCC) null);
		// The pre-increment numbers outputs after the highest upstream id: with id 4 as the
		// highest, the first track gets 5 and the next gets 6.
		builder.setIndex(++lastStreamIndex);
		builder.setNumFramesPerPacket(commonFramesPerPacket(source));
		// output with more than one channel uses the planar variant of the sample format
		SampleFormat common = commonSampleFormat(source);
		builder.setSampleFormat(mapping.getLayout().trackCount() > 1 ? SampleFormat.toPlanar(common) : common);
		builder.setSampleRate(commonSampleRate(source));
		builder.setStartTime(commonStartTime(source));
		builder.setTimeBase(commonTimebase(source));
		builder.setUri(mappingUri(mapping));
		AudioStream dest = builder.buildAudioStream();

		return new AudioTrack(mapping, dest, source);
	}

	/**
	 * Produces a URI with scheme "de.lanteno.pipeline" whose spec lists every channel as
	 * track.channel. For example, channels (1,0) and (2,1) give spec=1.0,2.1.
	 */
	private static URI mappingUri(ChannelSet mapping) {
		final List<ChannelRef> channels = mapping.getChannels();
		try {
			return new URI("de.lanteno.pipeline", "audiomapper,track=," + "spec=" + Joiner.on(',')
					.join(Iterables.transform(channels, new ChannelSpecFunction())), null);
		} catch (URISyntaxException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The set removes duplicates, so a track that takes two channels of the same stream lists that
	 * stream once. The returned order follows HashSet iteration, not channel order.
	 */
	private List<AudioStream> findSourceStreams(ChannelSet mapping, ImmutableList<Stream2> streams) {
		Set<AudioStream> sources = new HashSet<>();

		for (ChannelRef channel : mapping.getChannels()) {
			AudioStream source = findStream(channel, streams);
			sources.add(source);
		}
		return Lists.newArrayList(sources);
	}

	/**
	 * Returns the first stream whose track id equals the channel's input track. The cast requires
	 * that stream to be audio.
	 */
	private AudioStream findStream(ChannelRef channel, ImmutableList<Stream2> streams) {
		for (Stream2 stream : streams) {
			if (channel.getInTrack() == stream.getTrackId()) {
				return (AudioStream) stream;
			}
		}

		throw new IllegalStateException("no stream found for " + channel);
	}

	/**
	 * Requires a non-empty list. The first stream's value is the reference, and every other stream
	 * must match it or an IllegalStateException is thrown. The later common* methods follow the
	 * same pattern.
	 */
	private TimeBase commonTimebase(List<AudioStream> source) {
		final TimeBase timebase = source.get(0).getTimeBase();

		for (int i = 1; i < source.size(); i++) {
			Preconditions.checkState(timebase.equals(source.get(i).getTimeBase()), "timebase %s does not match stream %s",
					timebase, source.get(i));
		}

		return timebase;
	}

	private TimeValue commonStartTime(List<AudioStream> source) {
		// Compared with Objects.equals, so null start times are accepted as long as every source
		// has null.
		TimeValue startTime = source.get(0).getStartTime();

		for (int i = 1; i < source.size(); i++) {
			Preconditions.checkState(Objects.equals(startTime, source.get(i).getStartTime()),
					"starttime %s does not match stream %s", startTime, source.get(i));
		}

		return startTime;
	}

	private int commonSampleRate(List<AudioStream> source) {
		int sampleRate = source.get(0).getSampleRate();

		for (int i = 1; i < source.size(); i++) {
			Preconditions.checkState(sampleRate == source.get(i).getSampleRate(),
					"sample rate %s does not match stream %s", sampleRate, source.get(i));
		}

		return sampleRate;
	}

	private SampleFormat commonSampleFormat(List<AudioStream> source) {
		SampleFormat sampleFormat = source.get(0).getSampleFormat();

		for (int i = 1; i < source.size(); i++) {
			// Compared by identity, which works because SampleFormat values are switch-able enum
			// constants.
			Preconditions.checkState(sampleFormat == source.get(i).getSampleFormat(), "sampleFormat %s does not match stream %s",
					sampleFormat, source.get(i));
		}

		return sampleFormat;
	}

	private int commonFramesPerPacket(List<AudioStream> source) {
		int numFramesPerPacket = source.get(0).getNumFramesPerPacket();

		for (int i = 1; i < source.size(); i++) {
			Preconditions.checkState(numFramesPerPacket == source.get(i).getNumFramesPerPacket(),
					"numFramesPerPacket %s does not match stream %s", numFramesPerPacket, source.get(i));
		}

		return numFramesPerPacket;
	}

	private TimeValue commonDuration(List<AudioStream> source) {
		// Compared with Objects.equals, so sources whose durations are all null agree.
		TimeValue duration = source.get(0).getDuration();

		for (int i = 1; i < source.size(); i++) {
			Preconditions.checkState(Objects.equals(duration, source.get(i).getDuration()),
					"duration %s does not match stream %s", duration, source.get(i));
		}

		return duration;
	}

	private Codec2 commonCodec(List<AudioStream> source) {
		StreamCodec codec = source.get(0).getStreamCodec();

		for (int i = 1; i < source.size(); i++) {
			// Codecs count as common only when they are the same instance.
			Preconditions.checkState(codec == source.get(i).getStreamCodec(), "codec %s does not match stream %s", codec,
					source.get(i));
		}

		return codec;
	}

	private long commonBitrate(List<AudioStream> source) {
		long bitrate = source.get(0).getBitRate();

		for (int i = 1; i < source.size(); i++) {
			Preconditions.checkState(bitrate == source.get(i).getBitRate(), "bitrate %s does not match stream %s", bitrate,
					source.get(i));
		}

		return bitrate;
	}

	@Override
	protected MediaBuffer produce() {
		MediaBuffer out;
		// Loops until some track has an output ready, and each pass consumes exactly one upstream
		// buffer.
		while ((out = nextReadyBuffer()) == null) {
			MediaBuffer buffer = findUpstream().getBuffer();
			final FlowControl flowControl = buffer.getMetadata(FlowControl.class);
			// Cancel signals are passed on at once, without reaching the tracks.
			if (flowControl == FlowControl.CANCEL) {
				return buffer;
			}
			final Stream2 stream = buffer.getMetadata(Stream2.class);
			// Buffers from streams rejected by the element's filters pass through untouched.
			if (!getFilters().getValue().apply(stream)) {
				return buffer;
			}
			final AudioStream audioStream = (AudioStream) stream;
			// Only multi-channel, non-planar data buffers are repacked into planes, because
			// AudioTrack picks channels by plane index. EOS buffers skip this step and still reach
			// the tracks.
			if (audioStream.getChannelLayout().getChannelCount() > 1 && !audioStream.getSampleFormat().isPlanar()
					&& flowControl == FlowControl.DATA) {
				MediaBuffer in = buffer;
				buffer = repacker(audioStream).process(buffer);
				// Repacking yields a new buffer, so the element's reference to the interleaved
				// original is dropped.
				in.release();
			}
			dispatch(buffer);
			// AudioTrack.accept retains what it keeps, so releasing here only drops this element's
			// own reference.
			buffer.release();
		}
		return out;
	}

	private SampleRepacker repacker(AudioStream audioStream) {
		SampleRepacker result = this.streamBuffers.get(audioStream);
		if (result == null) {
			result = new SampleRepacker();
			result.configure(audioStream);
			this.streamBuffers.put(audioStream, result);
		}
		return result;
	}

	/**
	 * Shares a lock with dispatch so that tracks are not read while being filled. Tracks are
	 * checked in mapping order, so the first ready track wins. A null result makes produce pull
	 * another buffer.
	 */
	private synchronized MediaBuffer nextReadyBuffer() {
		for (AudioTrack track : tracks) {
			if (!track.isFinished() && track.isReady()) {
				return track.nextBuffer();
			}
		}
		return null;
	}

	private synchronized void dispatch(MediaBuffer buffer) {
		for (AudioTrack track : tracksFor(buffer)) {
			track.accept(buffer);
		}
	}

	/**
	 * One buffer can go to several tracks when their mappings read from the same input track.
	 */
	private List<AudioTrack> tracksFor(MediaBuffer buffer) {
		return Lists.newArrayList(Iterables.filter(this.tracks, new TrackStreamPredicate(this, buffer)));
	}

	public Attribute2<AudioMapping> getDescriptor() {
		return this.audioMapping;
	}

	/**
	 * Lists each track's output stream in mapping order. It needs linkSelectors to have run first.
	 */
	public List<AudioStream> previousElement() {
		final List<AudioStream> previous = new ArrayList<>(this.tracks.size());
		for (AudioTrack track : this.tracks) {
			previous.add(track.outputStream);
		}
		return previous;
	}

	/**
	 * Accepts exactly the streams whose track id is referenced by any channel of the mapping. For
	 * example, channels from tracks 1 and 3 admit streams 1 and 3.
	 */
	public static Predicate<Stream2> register(AudioMapping mapping) {
		final List<ChannelSet> layouts = mapping.getChannels();
		Set<Integer> indices = new HashSet<Integer>();
		for (ChannelSet layout : layouts) {
			for (ChannelRef channel : layout.getChannels()) {
				indices.add(channel.getInTrack());
			}
		}
		return new StreamIndexPredicate(indices);
	}

	/**
	 * Yields one URI per ChannelSet in mapping order, built the same way as the URI of the
	 * matching output stream.
	 */
	public static List<URI> mappingUris(final AudioMapping mapping) {
		final List<ChannelSet> layouts = mapping.getChannels();
		List<URI> result = new ArrayList<>(layouts.size());
		for (ChannelSet layout : layouts) {
			result.add(mappingUri(layout));
		}
		return result;
	}

}
