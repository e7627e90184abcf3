/*
 * Runs one analysis pass, either over a pipeline-backed media file or over a single stream source
 * element. analyze() assembles a chain of pipeline stages, drains it through a final
 * BufferIterator, and returns the MediaAnalysis that those stages filled. The inner stage classes
 * call back into the outer analyzePacket, analyzeVideoFrame and analyzeAudioFrame methods. They
 * share four pieces of mutable outer state: the result, the terminated flag, the latest histogram
 * and the latest video-frame record. Stage order matters: AnalysisStage records latestVideoResult
 * before the histogram and ScreenDumpStage attach data to that record. A ResultFilter that rejects
 * a packet or video frame sets terminated, and the limiter and analysis stages then answer with
 * end-of-stream.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposer;
import de.lanteno.base.TextUtils;
import de.lanteno.content.Closeables2;
import de.lanteno.content.Entry;
import de.lanteno.content.Folder;
import de.lanteno.content.OutputSink;
import de.lanteno.content.ResourceException;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.filter.AudioFormatFilter;
import de.lanteno.media.av.filter.AudioTimeRangeFilter;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FilterSettings;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.HistogramFilter;
import de.lanteno.media.av.filter.VideoHeuristicsFilter;
import de.lanteno.media.av.pipeline.AVPipeline;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.FilterFactory;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.PipelineVisitors;
import de.lanteno.media.av.pipeline.SkipElement;
import de.lanteno.media.av.pipeline.SourceElement;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.TimeRangeFilter;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.pipeline.worker.BufferIterator;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.FrameInfo;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Single use class to run the analysis.
 */
public class Analyzer {

	/**
	 * Format the decoder converts video frames to before the histogram and screen dump stages read
	 * them.
	 */
	private static final PixelFormat PIXEL_FORMAT = PixelFormat.RGB24;

	private final Folder dataFolder;
	private final Set<AnalysisOption> options;
	private final Pipeline pictureSource;
	private final SourceElement mediaSource;
	private final RationalTime windowStart;
	private final RationalTime windowDuration;
	private final boolean seekDisabled;
	private final RationalTime windowOffset;
	private final boolean passThroughEnabled;
	private final int maxVideoFrames;
	/**
	 * Start of the analysed range, which is the media start plus windowStart; it is handed to the
	 * result as its timebase.
	 */
	private RationalTime currentPosition;
	private boolean analyzed;
	/**
	 * Set when the callback rejects a packet or video frame; VideoFrameLimiter and AnalysisStage
	 * read it on each pull and end their streams.
	 */
	private boolean terminated;
	private Logger log = LoggerFactory.getLogger(Analyzer.class);
	private MediaAnalysis result;
	/**
	 * Written by the histogram listener on every video frame, and read by ScreenDumpStage for the
	 * same frame further down the chain.
	 */
	private HistogramFilter.Histogram latestColorSample;
	/**
	 * Latest record added by analyzeVideoFrame; ScreenDumpStage does nothing until it is non-null.
	 */
	private MediaAnalysis.VideoFrame latestVideoResult;
	private final AnalysisFactory componentFactory;
	private final ResultFilter callback;


	Analyzer(AnalyzerBuilder builder) {
		componentFactory = builder.getComponentFactory();
		dataFolder = builder.getDataFolder();
		options = builder.getOptions();
		pictureSource = builder.getSource();
		mediaSource = builder.getStreamSource();
		windowStart = builder.getStartTime();
		seekDisabled = builder.isSeekDisabled();
		windowOffset = builder.getOffset();
		passThroughEnabled = builder.isPassThroughEnabled();
		windowDuration = builder.getDuration();
		maxVideoFrames = builder.getMaxVideoFrames();
		// With no callback configured, every result is accepted, so termination comes only from
		// maxVideoFrames or the end of input.
		callback = builder.getCallback() != null ? builder.getCallback() : new AcceptAllCallback();
	}


	/**
	 * @return result of the analysis
	 */
	public synchronized MediaAnalysis analyze() {
		// Stream mode applies when a stream source element was given. The builder forbids start
		// time, duration and audio signal analysis in that mode, so the window fields are null
		// here.
		boolean audio = mediaSource != null;
		log.debug("analyzing " + (audio ? mediaSource : pictureSource));
		Stopwatch sw = Stopwatch.createStarted();
		// The log line and stopwatch run before this check, but a second call still fails here,
		// before any state is touched.
		Preconditions.checkState(!analyzed, "Analyzer can only be used once");
		analyzed = true;

		if( !dataFolder.exists() ) {
			try {
				dataFolder.mkdirs();
			}
			catch( IOException e) {
				throw new ResourceException("error creating data folder", e);
			}
		}

		MediaFile mediaFile = !audio ? pictureSource.getMediaFile() : null;
		Channel2 channelInfo = audio ? mediaSource.getChannel() : null;
		result = new MediaAnalysis(mediaFile, options, componentFactory, dataFolder);

		PipelineBuilder builder = new PipelineBuilder();
		RationalTime offset = !audio ? mediaFile.getStartTime() : null;
		RationalTime freq = !audio ? mediaFile.getDuration() : null;
		// Example: media start 10s, windowStart 5s, duration 20s gives start 15s and end 35s.
		// Without a duration, a 60s file gives end 60+10 = 70s.
		RationalTime start = !audio ? (this.windowStart == null ? offset : offset.plus(this.windowStart)) : null;
		RationalTime end = !audio ? (this.windowDuration == null ? freq.plus(offset) : start.plus(this.windowDuration)) : null;
		if( windowStart != null || windowDuration != null ) {
			log.debug("Analysis window {} - {} ({} seconds)", new Object[]{start, end, Double.valueOf(end.minus(start).toSeconds())});
		}

		if( audio ) {
			builder.addSource(mediaSource);
		}
		else {
			// Narrows the source's track filter to video and audio tracks, and ANDs it with any
			// existing predicate so the caller's restriction is kept.
			Predicate predicate = (Predicate) pictureSource.getTrackFilter().get();
			Predicate pred = Predicates.or(TrackPredicates.isVideoTrack(), TrackPredicates.isAudioTrack());
			pictureSource.getTrackFilter().set(predicate != null ? Predicates.and(predicate, pred) : pred);
			builder.addSource(pictureSource);
		}

		if( passThroughEnabled ) {
			VideoHeuristicsFilter videoHeuristicsFilter = new VideoHeuristicsFilter();
			videoHeuristicsFilter.getPassThrough().set(Boolean.valueOf(true));
			builder.addStage(videoHeuristicsFilter).getTrackFilter().set(TrackPredicates.isVideoTrack());
		}

		boolean mdTypeRequested = options.contains(AnalysisOption.AUDIO_FRAME_METADATA) || options.contains(AnalysisOption.VIDEO_FRAME_METADATA);
		if( !audio ) {
			// The limiter sits directly after the source (and the heuristics filter), so it sees
			// demuxed packets before any decoding stage.
			builder.addStage(new VideoFrameLimiter());
		}

		// Decoding and per-frame stages are added only for frame metadata; otherwise only packet
		// analysis in the limiter runs.
		if( mdTypeRequested ) {
			VideoTrack videoTrack = audio ? channelInfo.getMainVideoTrack() : mediaFile.getVideoTrack();
			if (videoTrack != null) {
				if( !audio ) {
					// The stage is built from the video track's codec id and bound by URI to that
					// one track, so other video tracks skip it.
					builder.addStage(componentFactory.createEncoder((Codec2) videoTrack.getCodecId())).getTrackFilter().set(TrackPredicates.matchesUri(videoTrack.getUri()));
				}
				FilterFactory filter = componentFactory.getResultSource();
				if( filter != null ) {
					builder.addStage(filter).getTrackFilter().set(TrackPredicates.matchesUri(videoTrack.getUri()));
				}
			}
			if( !audio ) {
				// Each audio track gets its own stage, created from that track's codec through the
				// factory lambda.
				builder.addStage(track -> componentFactory.createEncoder(track.getCodec())).getTrackFilter().set(TrackPredicates.isAudioTrack());
				builder.addStage(new SkipElement());
			}
			// Only the bounds that were requested are set, so a window with just a start has no
			// end limit and vice versa.
			if( windowStart != null || windowDuration != null ) {
				TimeRangeFilter timeRangeFilter = new TimeRangeFilter();
				if( windowStart != null ) {
					timeRangeFilter.getStart().set(start);
				}
				if( windowDuration != null ) {
					timeRangeFilter.getEnd().set(end);
				}
				builder.addStage(timeRangeFilter);
			}
			if( options.contains(AnalysisOption.VIDEO_FRAME_MD5) ) {
				builder.addStage(componentFactory.getFormatInfo()).getTrackFilter().set(TrackPredicates.isVideoTrack());
			}
			builder.addStage(new AnalysisStage());

			// The decode, histogram and screen dump stages come after AnalysisStage. This lets
			// them use latestVideoResult for the frame that stage just recorded.
			if( options.contains(AnalysisOption.VIDEO_FRAME_HISTOGRAM) ||
					options.contains(AnalysisOption.VIDEO_SCREEN_DUMP) ||
					options.contains(AnalysisOption.VIDEO_SCREEN_DUMP_IN_MEMORY) ) {
				FilterSettings decoder = componentFactory.getDecoderConfig();
				decoder.getTargetFormat().set(PIXEL_FORMAT);
				builder.addStage(decoder).getTrackFilter().set(TrackPredicates.isVideoTrack());
				builder.addStage(componentFactory.getFormatInfo()).getTrackFilter().set(TrackPredicates.isVideoTrack());
				HistogramFilter histogram = new HistogramFilter();
				// Asks for an 8-bit depth over the R, G and B channels, which matches the RGB24
				// target format set above.
				histogram.getDepth().set(Integer.valueOf(8));
				((HistogramFilter.Histogram.ChannelSet)histogram.getChannels().get()).addChannel(HistogramFilter.Histogram.Channel2.R);
				((HistogramFilter.Histogram.ChannelSet)histogram.getChannels().get()).addChannel(HistogramFilter.Histogram.Channel2.G);
				((HistogramFilter.Histogram.ChannelSet)histogram.getChannels().get()).addChannel(HistogramFilter.Histogram.Channel2.B);
				histogram.getCallback().set(new HistogramFilter.HistogramListener() {
					@Override
					public void process(HistogramFilter.Histogram histogram) {
						Analyzer.this.latestColorSample = histogram;
					}
				});
				builder.addStage(histogram).getTrackFilter().set(TrackPredicates.isVideoTrack());
				builder.addStage(new ScreenDumpStage());
			}
			if( !audio && options.contains(AnalysisOption.AUDIO_SIGNAL_ANALYSIS) ) {
				// Adds a time-range filter (only when a window is set) and a signal collector for
				// each Picture of the file, each bound to that Picture's URI.
				Iterator iterator = mediaFile.getPictures().iterator();
				while( iterator.hasNext() ) {
					Picture audioTrack = (Picture) iterator.next();
					Predicate pred = TrackPredicates.matchesUri(audioTrack.getUri());
					if( windowStart != null || windowDuration != null ) {
						AudioTimeRangeFilter audioTimebox = new AudioTimeRangeFilter();
						audioTimebox.getStartTime().set(start);
						audioTimebox.getEndTime().set(end);
						builder.addStage(audioTimebox).getTrackFilter().set(pred);
					}
					builder.addStage(new AudioSignalCollector()).getTrackFilter().set(pred);
				}
			}
		}

		// Last stage; iterating it pulls every buffer through all the earlier stages, and the
		// analysis happens as a side effect of those pulls.
		BufferIterator frames = new BufferIterator();
		builder.addStage(frames);
		AVPipeline pipeline = builder.build();


		try {
			log.debug("Starting analysis pipeline");
			// In stream mode this stays null, which is safe only because windowStart is then
			// always null.
			currentPosition = !audio ? mediaFile.getStartTime() : null;
			if( windowStart != null ) {
				currentPosition = currentPosition.plus(windowStart);
				if( !seekDisabled ) {
					RationalTime seekFocus = currentPosition;
					// Seeks earlier by a positive windowOffset. Example: start 15s and offset 2s
					// gives a seek to 13s. The seek happens only if the target lies after the
					// media start.
					if( this.windowOffset != null && this.windowOffset.isAfter(RationalTime.ZERO) ) {
						seekFocus = seekFocus.minus(this.windowOffset);
					}
					if( seekFocus.isAfter(mediaFile.getStartTime()) ) {
						log.debug("Seeking to {}", seekFocus);
						// Releases the buffers held by the stages before repositioning the source,
						// so no data from before the seek flows on.
						pipeline.visit(PipelineVisitors.createReleaseVisitor(), AVPipeline.Order2.FIRST_TO_LAST);
						pictureSource.seek(seekFocus);
					}
				}
			}
			result.setTimebase(currentPosition);

			int ix = 0;
			Iterator element = frames.iterator();
			while( element.hasNext() ) {
				MediaBuffer next = (MediaBuffer)element.next();
				log.trace("Got buffer " + ix++ + ":" + next);
				// Buffers are only drained and released here; their content was already recorded
				// by the stages.
				next.release();
			}
			log.debug("Analysis done");
		}
		finally {
			// Disposing in finally frees the pipeline even when a stage throws during the drain.
			pipeline.dispose();
		}

		// Measured from the start of analyze(), so it includes folder creation and pipeline setup.
		result.setDurationMs(sw.elapsed(TimeUnit.MILLISECONDS));
		return result;
	}


	/**
	 * Records a packet only when some packet-level option is set. A rejecting callback sets
	 * terminated, which the limiter acts on at its next packet.
	 */
	private void analyzePacket(MediaBuffer frame) {
		log.trace("Demuxed packet {}", frame);
		if( options.contains(AnalysisOption.PACKET_METADATA) || options.contains(AnalysisOption.DUMP_PACKET_DATA) ||
				options.contains(AnalysisOption.PACKET_MD5) || options.contains(AnalysisOption.STREAM_STATISTICS) ) {

			Track track = frame.get(Track.class);
			Source source = frame.get(Source.class);
			int size = totalBufferSize(frame);
			MediaAnalysis.Packet packet = result.addPacket(track, source, source.getPosition(), size);
			if( options.contains(AnalysisOption.DUMP_PACKET_DATA) ) {
				Entry dataFile = packet.getDataFile();
				try {
					// The dump always computes the hash, so PACKET_MD5 needs no separate pass
					// here.
					packet.setMd5(writeFrameBuffers(frame, dataFile, true));
				}
				catch( IOException e ) {
					throw new ResourceException(e);
				}
			}
			else if( options.contains(AnalysisOption.PACKET_MD5) ) {
				packet.setMd5(computeBufferMd5(frame));
			}
			if( options.contains(AnalysisOption.STREAM_STATISTICS) ) {
				result.getOrCreateStreamStats(track).add(packet);
			}
			if( !callback.matches(packet) ) {
				log.debug("Terminating due to packetAnalyzed callback's result");
				terminated = true;
			}
		}
	}

	/**
	 * Sums limit() and not remaining(), so the size counts bytes from index zero. Example: two
	 * buffers with limits 100 and 28 give 128.
	 */
	private int totalBufferSize(MediaBuffer frame) {
		int totalLimit = 0;
		ByteBuffer[] buffers = frame.getBuffers();
		for( int index = 0; index < buffers.length; ++index ) {
			ByteBuffer buffer = buffers[index];
			totalLimit += buffer.limit();
		}
		return totalLimit;
	}

	/**
	 * Does nothing unless VIDEO_FRAME_METADATA is set. When it is set, the new record becomes
	 * latestVideoResult even if no hash or dump follows.
	 */
	private void analyzeVideoFrame(MediaBuffer frame) {
		log.trace("Video frame decoded {}", frame);
		if( options.contains(AnalysisOption.VIDEO_FRAME_METADATA) ) {
			Track track = frame.get(Track.class);
			FrameInfo resultFrame = frame.get(FrameInfo.class);
			int totalSize = totalBufferSize(frame);
			latestVideoResult = result.addVideoFrame(track, resultFrame, totalSize);
			if( options.contains(AnalysisOption.DUMP_VIDEO_FRAME_DATA) ) {
				Entry out = latestVideoResult.getDataFile();
				try {
					log.trace("Dumping video frame {}", frame);
					boolean computeMd5 = options.contains(AnalysisOption.VIDEO_FRAME_MD5);
					// When VIDEO_FRAME_MD5 is not set, writeFrameBuffers returns null, so the
					// record keeps no hash.
					latestVideoResult.setMd5(writeFrameBuffers(frame, out, computeMd5));
				}
				catch( IOException e ) {
					throw new ResourceException(e);
				}
			}
			else if( options.contains(AnalysisOption.VIDEO_FRAME_MD5) ) {
				log.trace("Computing MD5 for video frame {}", frame);
				latestVideoResult.setMd5(this.computeBufferMd5(frame));
			}
			if( !callback.matches(latestVideoResult) ) {
				log.debug("Terminating due to videoFrameAnalysed callback's result");
				terminated = true;
			}
		}
	}

	private void analyzeAudioFrame(MediaBuffer frame) {
		log.trace("Audio frame decoded {}", frame);
		if( options.contains(AnalysisOption.AUDIO_FRAME_METADATA) ) {
			Track track = frame.get(Track.class);
			// Audio frames store the frame's property map instead of a FrameInfo.
			MediaAnalysis.AudioFrame audioFrame = result.addAudioFrame(track, frame.getProperties(), totalBufferSize(frame));
			callback.matches(audioFrame);
		}
	}

	/**
	 * Writes every buffer of the frame to the entry, overwriting its old content, and optionally
	 * hashes the same bytes. It returns null when updateMd5 is false.
	 */
	private byte[] writeFrameBuffers(MediaBuffer frame, Entry out, boolean updateMd5) throws IOException {
		Stopwatch sw = Stopwatch.createStarted();
		WritableByteChannel to = null;

		byte[] md5;
		try {
			to = out.openChannel(OutputSink.OpenOption.OVERWRITE);
			MessageDigest digest = null;
			if( updateMd5 ) {
				digest = MessageDigest.getInstance("MD5");
			}
			log.trace("Outputting media buffer to {}", out);
			ByteBuffer[] buffers = frame.getBuffers();
			for( int index = 0; index < buffers.length; ++index ) {
				ByteBuffer buffer = buffers[index];
				// Reads limit() bytes from the current position, so the buffer is expected to be
				// at position zero on entry.
				byte[] arr = new byte[buffer.limit()];
				buffer.get(arr);
				log.trace("Writing buffer of size " + arr.length);
				to.write(ByteBuffer.wrap(arr));
				if( digest != null ) {
					digest.update(arr);
				}
				// Rewinds after reading so stages downstream can read the same buffer again.
				buffer.position(0);
			}
			md5 = null;
			if( digest != null ) {
				md5 = digest.digest();
			}
			if( md5 != null ) {
				log.trace("Computed hash {}", TextUtils.toHex(md5));
			}
			return md5;
		}
		catch( NoSuchAlgorithmException e ) {
			throw new IllegalStateException(e);
		}
		finally {
			// The channel is closed even after a failed write, and errors on close are swallowed.
			Closeables2.closeQuietly(to);
			log.trace(MarkerFactory.getMarker("performance"), "Copy to file " + out + " took " + sw);
		}
	}

	/**
	 * Hashes all buffers in order as one MD5. Each buffer is rewound before and after reading, so
	 * its position ends at zero.
	 */
	private byte[] computeBufferMd5(MediaBuffer frame) {
		Stopwatch sw = Stopwatch.createStarted();

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			ByteBuffer[] buffers = frame.getBuffers();

			for( ByteBuffer buffer : buffers ) {
				byte[] bytes = new byte[buffer.limit()];
				buffer.position(0);
				buffer.get(bytes);
				digest.update(bytes);
				buffer.position(0);
			}

			byte[] arr = digest.digest();
			log.trace("Computed hash {}", TextUtils.toHex(arr));
			return arr;
		}
		catch( NoSuchAlgorithmException e ) {
			throw new IllegalStateException(e);
		}
		finally {
			log.trace(MarkerFactory.getMarker("performance"), "Computing buffer md5 took {}", sw);
		}
	}


	/**
	 * Counts demuxed packets and feeds them to analyzePacket. Buffers without side data pass
	 * through uncounted. Once the limit is hit or terminated is set, a buffer is released and
	 * replaced by end-of-stream.
	 */
	private class VideoFrameLimiter extends PipelineElement {

		private int frameCount;

		private VideoFrameLimiter() { }

		@Override
		protected void prepare() {
			StreamConfigurator cfg = getStreamView();
			getFilteredStreams().forEach(cfg::keepStream);
		}

		@Override
		protected MediaBuffer produce() {
			MediaBuffer frame = findUpstream().pullFrame();
			if( FlowControl.hasSideData(frame) ) {
				// A limit of 0 or less means no limit. Example: with a limit of 3, three packets
				// are analysed and the fourth becomes end-of-stream.
				if( maxVideoFrames > 0 && frameCount >= maxVideoFrames || terminated) {
					frame.release();
					return FlowControl.createEos(frame.get(Track.class));
				}
				analyzePacket(frame);
				++this.frameCount;
			}
			return frame;
		}
	}


	/**
	 * Handles decoded audio and video frames for the tracks chosen by options; end-of-stream and
	 * other tracks pass through untouched.
	 */
	private class AnalysisStage extends PipelineElement {

		private int frameCount;

		AnalysisStage() {
			ArrayList list = new ArrayList();
			if( options.contains(AnalysisOption.AUDIO_FRAME_METADATA) ||
					options.contains(AnalysisOption.AUDIO_FRAME_MD5) ) {
				list.add(TrackPredicates.isAudioTrack());
			}
			if( options.contains(AnalysisOption.VIDEO_FRAME_METADATA) ||
					options.contains(AnalysisOption.VIDEO_FRAME_MD5) ) {
				list.add(TrackPredicates.isVideoTrack());
			}
			// This stage is only added when frame metadata is requested, so the list holds at
			// least one predicate.
			getTrackFilter().set(Predicates.or(list));
		}

		@Override
		protected void prepare() {
			StreamConfigurator cfg = getStreamView();
			getFilteredStreams().forEach(cfg::keepStream);
		}

		@Override
		protected MediaBuffer produce() {
			MediaBuffer frame = findUpstream().pullFrame();
			if( !FlowControl.isEos(frame) && ((Predicate) getTrackFilter().get()).apply(frame.get(Track.class)) ) {
				Track track = frame.get(Track.class);
				// Checked before analysis, so a frame that arrives after a rejection is dropped
				// rather than recorded.
				if( terminated) {
					log.debug("Terminating due to termination request");
					frame.release();
					return FlowControl.createEos(track);
				}
				if( track instanceof VideoTrack) {
					analyzeVideoFrame(frame);
					++this.frameCount;
				}
				else if( track instanceof Picture ) {
					analyzeAudioFrame(frame);
				}
			}
			return frame;
		}
	}


	/**
	 * Attaches the latest histogram and optional screen dumps to the most recent video-frame
	 * record.
	 */
	private class ScreenDumpStage extends PipelineElement {

		ScreenDumpStage() {
			getTrackFilter().set(TrackPredicates.isVideoTrack());
		}

		@Override
		protected void prepare() {
			StreamConfigurator cfg = getStreamView();
			getFilteredStreams().forEach(cfg::keepStream);
		}

		@Override
		protected MediaBuffer produce() {
			MediaBuffer frame = findUpstream().pullFrame();
			if( !FlowControl.isEos(frame) && ((Predicate) getTrackFilter().get()).apply(frame.get(Track.class)) ) {
				log.trace("Post analysis on video frame {}", frame);
				if( latestVideoResult != null ) {
					latestVideoResult.setHistogram(latestColorSample);
					if( options.contains(AnalysisOption.VIDEO_SCREEN_DUMP_IN_MEMORY) ) {
						// Keeps an extra reference, because the result holds the frame beyond this
						// stage while the pipeline releases its own.
						frame.retain();
						latestVideoResult.setScreenDump(frame);
					}
					if( options.contains(AnalysisOption.VIDEO_SCREEN_DUMP) ) {
						log.trace("Dumping screen for video frame {}", frame);
						Stopwatch sw = Stopwatch.createStarted();
						sw.reset().start();
						// A new encoder filter is built and disposed for every dumped frame.
						FrameFilter screenFilter = this.getQueue(frame.get(Track.class));
						try {
							MediaBuffer encodedFrame = screenFilter.process2(frame);
							if( encodedFrame == null ) {
								// A null answer means the encoder buffered the frame; passing null
								// flushes it so that the image comes out.
								encodedFrame = screenFilter.process2(null);
							}
							Preconditions.checkNotNull(encodedFrame, "Failed to create frame dump image");
							writeFrameImage(encodedFrame);
						}
						finally {
							Disposer.disposeQuietly(screenFilter);
						}
						log.trace(MarkerFactory.getMarker("performance"), "Creating encoded frame image took {}", sw);
					}
				}
			}
			return frame;
		}

		/**
		 * Writes only the first buffer of the encoded image and releases the frame after a
		 * successful write. Any failure is rethrown unchecked.
		 */
		private void writeFrameImage(MediaBuffer encodedFrame) {
			WritableByteChannel out = null;
			try {
				out = latestVideoResult.getFrameFile().openChannel(OutputSink.OpenOption.OVERWRITE);
				Stopwatch sw = Stopwatch.createStarted();
				out.write(encodedFrame.getBuffer(0));
				encodedFrame.release();
				log.trace(MarkerFactory.getMarker("performance"), "Writing frame image to {} in {}", latestVideoResult.getFrameFile(), sw);
			}
			catch( Exception e ) {
				throw new RuntimeException("error writing frame dump image", e);
			}
			finally {
				Closeables2.closeQuietly(out);
			}
		}

		/**
		 * Configures a filter from the factory's codec registry with a frame-image encoder for the
		 * given video track.
		 */
		private FrameFilter getQueue(Track videoTrack) {
			EncoderConfigFilter config = componentFactory.getCodecRegistry();
			EncoderConfig cfg = new EncoderConfig(MediaType.VIDEO, videoTrack.getUri());
			cfg.getCodec().set(componentFactory.createEncoder(Codec2.FRAME_IMAGE));
			config.getEncoderConfig().set(cfg);
			config.configure(videoTrack);
			return config;
		}
	}


	/**
	 * Resamples one audio track to 8-bit unsigned samples and hands each result to
	 * result.recordAudio. An instance may be configured only once.
	 */
	private class AudioSignalCollector extends BaseFilter {

		private final SampleFormat sampleFormat = SampleFormat.UNSIGNED_8_BIT;
		private final int sampleRate = 8000;
		private AudioFormatFilter resampler;
		private Picture inputStream;
		private Picture outputStream;


		@Override
		public FrameFilter.Decision configure(Track inStream) {
			Preconditions.checkNotNull(inStream, "inStream is null");
			Preconditions.checkState(inputStream == null, "Already configured for " + inputStream);
			inputStream = (Picture) inStream;
			resampler = componentFactory.getEncoderConfig();
			resampler.getSampleFormat().set(sampleFormat);
			resampler.getChannelCount().set(Integer.valueOf(8000));
			outputStream = (Picture) resampler.configure(inputStream).getStream();
			// Delayed delivery, since the resampler may hold input back before it can return
			// samples.
			return FrameFilter.Decision.of(outputStream, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
		}


		@Override
		public MediaBuffer process2(MediaBuffer input) {
			log.trace("Collecting audio signal data {}", input);
			MediaBuffer sample = resampler.process2(input);
			// A null return means the resampler needs more input before it can produce a sample.
			if( sample == null ) return null;
			if( sample.getBuffers().length > 1 ) {
				throw new IllegalStateException("only data length 1 implemented");
			}
			log.trace("Collecting resampled audio signal data {}", sample);
			result.recordAudio(sample, outputStream);
			return sample;
		}


		@Override
		public void dispose() {
			resampler.dispose();
		}
	}


	/**
	 * Builder to instantiate an analyzer to work on a media stream
	 * or at video frame level on {@link Pipeline}, this limits what type
	 * of analysis is possible.
	 *
	 * @return builder for analyzer
	 */
	public static AnalyzerBuilder newBuilder() {
		return new AnalyzerBuilder();
	}

}
