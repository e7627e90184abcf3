/*
 * Holds the output settings of a muxing element as named attributes and keeps a timing record for
 * each packet that subclasses report. Each setting is an Attribute2 created in the instance
 * initializer with this element as its context, and the getters return those same attribute
 * objects, so callers read and change settings in place. addPacket appends records, which
 * getStreams returns as a list copy and getName3 as text. produce pulls each buffer from the
 * upstream element that findUpstream picks.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.base.TextUtils;
import de.lanteno.content.OutputSink;
import de.lanteno.content.OutputSink.OpenOption;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.Timecode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base class for elements that write the streams of a pipeline to an
 * output, configured by the attributes of {@link StreamSettings}.
 */
public abstract class MuxerElement extends PipelineElement
		implements StreamSettings {
	
	private Attribute2<OutputSink> output;
	private Attribute2<MediaOption> muxer;
	private Attribute2<List<StreamConfig>> streamConfigs;
	private Attribute2<Boolean> streamMultithreading;
	private Attribute2<Boolean> interleave;
	private Attribute2<OpenOption> writeOption;
	private Attribute2<Timecode> timecode;
	private Attribute2<Date> creationTime;
	private Attribute2<String> reelName;
	private Attribute2<Boolean> collectStatistics;
	private List<PacketTiming> packets = new ArrayList<>();
	private Attribute2<Boolean> useFastStart;
	private Attribute2<String> xmpData;
	
	// Initialize
	{
		// Runs after the PipelineElement constructor returns, so every attribute exists once
		// construction ends; the defaults are an empty config list, interleaving on,
		// multithreading, statistics and fast start off, and null for the rest.
		output = Attributes2.create(
				"output", null, false, OutputSink.class, this);
		muxer = Attributes2.create(
				"muxer", null, false, MediaOption.class, this);
		streamConfigs = Attributes2.create(
				"streamConfigs", new ArrayList<>(), false, List.class, this);
		streamMultithreading = Attributes2.create(
				"streamMultithreading", false, false, Boolean.class, this);
		interleave = Attributes2.create(
				"interleave", true, false, Boolean.class, this);
		writeOption = Attributes2.create(
				"writeOption", null, false, OpenOption.class, this);
		timecode = Attributes2.create(
				"timecode", null, false, Timecode.class, this);
		// Defaults to the moment this element is constructed.
		creationTime = Attributes2.create(
				"creationTime", new Date(), false, Date.class, this);
		reelName = Attributes2.create(
				"reelName", null, false, String.class, this);
		collectStatistics = Attributes2.create(
				"collectStatistics", false, false, Boolean.class, this);
		useFastStart = Attributes2.create(
				"useFastStart", false, false, Boolean.class, this);
		xmpData = Attributes2.create(
				"xmpData", null, false, String.class, this);
	}

	public static class PacketTiming {
		private Track stream;
		private RationalTime pts;
		private RationalTime dts;
		private RationalTime duration;
		
		/**
		 * Creates a new {@link PacketTiming} instance
		 * @param stream is the stream of the packet
		 * @param sink provides the pts, dts and duration of the packet
		 */
		PacketTiming(Track stream, Source sink) {
			super();
			this.stream = stream;
			// The three times are read from the source once, when addPacket builds the record.
			this.pts = sink.getPts();
			this.dts = sink.getDts();
			this.duration = sink.getDuration();
		}

		@Override
		public String toString() {
			return "Pkt [s=" + stream.getIndex() + " (" + stream.getMediaType() + ")"
					+ " pts=" + pts 
					+ ", dts=" + dts
					+ ", dur.=" + duration
					+ "]";
		}
	}
	
	protected StreamConfig findConfigForStream(
			List<StreamConfig> configs, final Track stream) {
		// Returns the first config, in list order, whose URI value equals the track's URI, or null
		// when none matches or the list is empty.
		return Iterables.find(configs, new Predicate<StreamConfig>() {
			@Override
			public boolean apply(StreamSettings.StreamConfig config) {
				return config.getUri().getValue().equals(stream.getUri());
			}
		}, null);
	}

	protected Track findStreamForConfig(List<Track> available,
			StreamSettings.StreamConfig config) {
		// Unlike findConfigForStream, Guava's find is used without a default, so a config that
		// matches no track throws NoSuchElementException.
		return Iterables.find(available, TrackPredicates.matchesUri(
				config.getUri().getValue()));
	}

	/**
	 * Creates a new {@link MuxerElement} instance.
	 */
	public MuxerElement() {
		super();
	}
	
	/** {@inheritDoc} */
	@Override
	public Attribute2<OutputSink> getOutput() {
		return output;
	}

	/** {@inheritDoc} */
	@Override
	public Attribute2<MediaOption> getMuxer() {
		return muxer;
	}

	@Override
	public Attribute2<List<StreamConfig>> getStreamConfigs() {
		return streamConfigs;
	}
	
	public Attribute2<Boolean> getStreamMultithreading() {
		return streamMultithreading;
	}

	/** {@inheritDoc} */
	@Override
	public Attribute2<Boolean> getInterleave() {
		return interleave;
	}

	/** {@inheritDoc} */
	@Override
	public Attribute2<Boolean> getUseFastStart() {
		return useFastStart;
	}

	@Override
	public Attribute2<Boolean> getCollectStatistics() {
		return collectStatistics;
	}
	
	/** @return a copy of the collected packet timings */
	@Override
	public List<PacketTiming> getStreams() {
		// A new list on each call, so callers can neither change the records nor see ones added
		// later.
		return new ArrayList<>(packets);
	}
	
	/** @return the collected packet timings, one per line */
	@Override
	public String getName3() {
		// With no records this gives an empty string.
		return Joiner.on(TextUtils.getLineSeparator()).join(packets);
	}
	
	/** {@inheritDoc} */
	@Override
	public Attribute2<OpenOption> getWriteOption() {
		return writeOption;
	}

	/** {@inheritDoc} */
	@Override
	public Attribute2<Timecode> getTimecode() {
		return timecode;
	}
	
	/** {@inheritDoc} */
	@Override
	public Attribute2<Date> getCreationTime() {
		return creationTime;
	}
	
	/** {@inheritDoc} */
	@Override
	public Attribute2<String> getReelName() {
		return reelName;
	}
	
	/** {@inheritDoc} */
	@Override
	public Attribute2<String> getXmpData() {
		return xmpData;
	}

	protected void addPacket(Track stream, Source sink) {
		packets.add(new PacketTiming(stream, sink));
	}

	@Override
	protected MediaBuffer produce() {
		// Upstream is the previous element or, when streams are attached to the pipeline, the
		// nearest earlier element for which the pipeline selects streams; its pullFrame validates
		// the buffer.
		return findUpstream().pullFrame();
	}
}
