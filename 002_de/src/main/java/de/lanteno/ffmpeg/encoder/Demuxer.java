/*
 * Opens an input channel and has ffmpeg probe it into a format context, then extracts container
 * and track metadata (processInput). onStart, which needs that metadata, adds the tracks accepted
 * by the filter host's predicate to the stream graph and tells ffmpeg to discard packets of all
 * other streams. produceBuffer then reads packets and wraps each selected, non-skipped one in a
 * MediaBuffer with track, sample and, for audio, timing metadata, offering buffers until one can
 * be polled. A seek requested through applyAction is carried out at the next produceBuffer call,
 * and every seek offers skip flow-control buffers for all streams.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avcodec.AVDiscard;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.ffmpeg.jni.avformat.AVStream;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.util.ByteSizeFormat;
import de.lanteno.util.FileSource;
import de.lanteno.util.StorageException;
import de.lanteno.util.Streams;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.builder.TimingInfoBuilder;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TimingInfo;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.pipeline.AbstractInputElement;
import de.lanteno.media.av.pipeline.FilterControl;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Demuxer extends AbstractInputElement implements FilterControl {

	private Logger log = LoggerFactory.getLogger(this.getClass().getName());

	private MetadataExtractor streamFactory = new MetadataExtractor();

	private MediaContainer streamInfo;
	private ImmutableList<MediaTrack> streams;
	/**
	 * Tracks added by removeStream; their packets are dropped in readUntil and searchKeyFrame. The
	 * copy-on-write set lets add and remove run while isNotSkipped iterates, without sharing the
	 * demuxer lock.
	 */
	private Set<MediaTrack> skippedStreams = new CopyOnWriteArraySet<>();
	/**
	 * Filled in onStart with the native stream of each selected index.
	 */
	private Map<Integer, AVStream> streamsByIndex = new IdentityHashMap<>();
	private AVFormatContext formatContext;
	/**
	 * Shared read packet allocated in onStart; readUntil and searchKeyFrame read every frame into
	 * it.
	 */
	private AVPacket packet;
	private Lock lock = new ReentrantLock();
	/**
	 * Pending seek position in the seek track's timebase; set by applyAction, rewritten by
	 * searchKeyFrame and readUntil, cleared by seekToTarget.
	 */
	private Timestamp2 seekTarget = null;
	/**
	 * When set, this is the position reported in skip flow-control instead of seekTarget, so
	 * downstream still drops up to the requested time while the actual seek lands earlier.
	 */
	private Timestamp2 lastSeekTarget = null;
	private MediaTrack seekStream = null;
	private ReadableByteChannel input;
	private boolean configured;

	@Override
	protected void processInput(FileSource input) {
		AVFormatLib.av_register_all();

		try {
			// keeps the IOException handler reachable for the compiler
			if (false) {
				throw (IOException) null;
			}
			this.input = input.openChannel();
		} catch (IOException e1) {
			throw new StorageException(e1);
		}
		try {
			formatContext = AVFormatContext.alloc_context();
			// The I/O buffer is 1000 KiB, that is 1000 × 1024 = 1,024,000 bytes.
			formatContext.open_input(this.input, (int) ByteSizeFormat.KIBIBYTES.toBytes(1000.0), null, null);
		} catch (FFmpegException e) {
			// Reset so that dispose does not call close_input on a context that failed to open.
			formatContext = null;
			throw e;
		}
		try {
			streamInfo = streamFactory.createContainerMetaData(formatContext, input);
			// Filtering with alwaysTrue keeps every track; the result is an immutable copy.
			streams = ImmutableList.copyOf(Iterables.filter(streamInfo.getTracks(), Predicates.alwaysTrue()));
		} catch (Exception e) {
			// Closes the context and channel before the failure is rethrown.
			dispose();
			throw new RuntimeException(e);
		} 

	}

	@Override
	public void onStart() {
		if (configured) {
			throw new IllegalStateException("Already configured");
		}
		if (!configured) {
			configured = true;
		}

		checkNotDisposed();
		Preconditions.checkNotNull(getDelay().getSource(), "please set input first");

		StreamGraph streamGraph = getElementStreams();

		// Only tracks passing the filter host predicate become out streams; hasSelectedStream
		// later checks packet indices against exactly these.
		streams.stream().filter(s -> getFilterHost().getPredicate().apply(s)).forEach(s -> streamGraph.addStream(s));

		Preconditions.checkState(!streamGraph.getOutStreams().isEmpty(), "Pipeline failed! No stream selected.");
		
		for (PPointer pp : formatContext.streams().asIterable(formatContext.nb_streams())) {
			AVStream s = (AVStream) pp.getPointer().get();

			int index = s.index();
			// AVDISCARD_ALL makes ffmpeg drop packets of unselected streams during reads; selected
			// streams are reset to AVDISCARD_DEFAULT.
			if (!hasSelectedStream(index)) {
				// A stream is selected if it is used in one or more filter chains
				s.discard(AVDiscard.AVDISCARD_ALL.value());
				continue;
			}

			streamsByIndex.put(index, s);
			s.discard(AVDiscard.AVDISCARD_DEFAULT.value());
		}

		packet = AVPacket.alloc().gc();
		packet.init();
	}

	@Override
	public final synchronized void applyAction(Timestamp2 pts, MediaTrack stream) {
		Preconditions.checkNotNull(stream);
		Preconditions.checkNotNull(pts);
		// Rejects a position that would have to be rounded to fit the stream timebase, so the
		// stored target is exact.
		Preconditions.checkArgument(!pts.convert(stream.getMetadata()).isInexact(),
				"Seek target cannot be converted to stream timebase without rounding.");
		log.debug("Seek requested to {} in {}", pts, stream.getLanguage());
		lock.lock();
		try {
			// Stored in stream ticks so that seekToTarget and searchKeyFrame can pass ticks
			// straight to seek_file.
			this.seekTarget = pts.convert(stream.getMetadata());
			this.seekStream = stream;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public synchronized MediaBuffer produceBuffer() {
		checkNotDisposed();

		if (seekTarget != null) {
			Stopwatch stopwatch = Stopwatch.createUnstarted();
			if (log.isDebugEnabled()) {
				stopwatch.start();
			}
			// We need to find a keyFrame before the target DTS
			if (seekStream instanceof VideoTrack && ContainerFormat.M2TS.equals(streamInfo.getContainerFormat())) {
				searchKeyFrame();
				if (log.isDebugEnabled()) {
					log.debug("Search keyFrame took {}", stopwatch);
				}
				seekToTarget();
			} else {
				readUntil(seekToTarget());
			}
		}

		MediaBuffer next;
		// Each readUntil call offers either one selected packet or EOS; the loop repeats until
		// something can be polled.
		while ((next = pollBuffer()) == null) {
			// No packet in the filter chain ...
			// Read until there is one again ...
			readUntil(Timestamp2.NEG_INFINITY);
		}

		if (log.isTraceEnabled()) {
			log.trace("Demuxed {}, stream {}", next, next.get(MediaTrack.class));
		}

		return next;
	}

	/**
	 * Reads frames into the shared packet until a selected, non-skipped one arrives, then moves it
	 * into a fresh packet that is freed when its MediaBuffer is disposed. At EOF it offers EOS and
	 * returns. With a real stopDts, once a video packet has a PTS after stopDts it flushes and
	 * seeks to one tick before that packet's DTS, keeping stopDts as the reported target. For
	 * example, stopDts 9000 and a packet with PTS 9600 and DTS 9000 give a new seek to 8999.
	 */
	private void readUntil(Timestamp2 stopDts) {
		int status;
		AVPacket lastPacket;
		while (true) {
			lastPacket = AVPacket.alloc().gc();
			lastPacket.init();
			while (true) {
				log.debug("Reading packet");
				status = formatContext.read_frame_buffered(packet);
				log.debug("av_read_frame returned {}", status);
				if (status == AVUtilLib.errorEof) {
					log.debug("EOS read lastPacket");
					offerBuffer(
							FlowControl.createEos(getState().forStreams(getOutputStreams()).current()));
					return;
				}

				// Copying and then freeing moves the data into lastPacket, so the shared packet
				// can be reused by the next read.
				packet.copy_packet(lastPacket);
				packet.free_packet();

				if (hasSelectedStream(lastPacket.stream_index()) && isNotSkipped(lastPacket.stream_index())) {
					Pointer<?> byteRateData = lastPacket.data();
					int byteRateSize = lastPacket.size();

					Preconditions.checkNotNull(byteRateData, "null packet data for stream " + lastPacket.stream_index());
					Sample sample = null;
					MediaBufferBuilder pd = new MediaBufferBuilder().setBuffers(byteRateData.asByteBuffer(byteRateSize));
					// sample stays null if no out stream has this index, which makes the check
					// after the loop throw.
					Iterator<MediaTrack> iterator = getElementStreams().getOutStreams().iterator();
					while(iterator.hasNext()) {
						MediaTrack s = iterator.next();
						if (s.getIndex() == lastPacket.stream_index()) {
							pd.setMetadata(MediaTrack.class, s);
							sample = streamFactory.createPacketMetaData(lastPacket, s.getMetadata());
							pd.setMediaType(s.getMediaType());
							pd.setPts(sample.getPts());
							pd.setMetadata(Sample.class, sample);

							if (s.getMediaType() == MediaType.AUDIO) {
								AudioTrack audioTrack = (AudioTrack) s;
								TimingInfoBuilder tb = new TimingInfoBuilder();
								// Uncompressed audio uses x = packet size, giving rate 1.
								// Compressed audio with 16 bits per sample and a known layout of 2
								// bytes per sample gives x = 2 × 2 = 4, so a 4096-byte packet
								// gives rate 1024. Fewer than 8 bits per sample keeps x at the
								// packet size, as for uncompressed audio.
								long x = byteRateSize;
								if (audioTrack.getAudioCodec().isCompressed()
										&& audioTrack.getAudioCodec().getBitsPerSample() >= 8) {
									x = audioTrack.getAudioCodec().getBitsPerSample() / 8;
									if (!audioTrack.getChannelLayout().isUnknown()) {
										x *= audioTrack.getSampleFormat().getBytesPerSample();
									}
								}
								tb.setOffsets(new long[]{x});
								tb.setRate(byteRateSize / x);
								pd.setMetadata(TimingInfo.class, tb.build());
							}
						}
					}
					Preconditions.checkNotNull(sample, "no stream found for index " + lastPacket.stream_index());
					// Disposing the buffer frees the packet's native data.
					pd.setDisposable(lastPacket::free_packet);
					log.trace("Returning packet {}", sample);

					MediaBuffer next = pd.build();
					offerBuffer(next);
					if (!Timestamp2.NEG_INFINITY.equals(stopDts)) {
						// break leaves only the inner loop; the outer loop allocates a new packet
						// and keeps reading.
						if (next.getMediaType() != MediaType.VIDEO) {
							// Keep reading until a video packet has been demuxed
							break;
						}
						Timestamp2 timestamp = sample.getPts();

						if (timestamp.isDefined() && timestamp.isAfter(stopDts)) {
							flush();

							seekTarget = sample.getDts().subtractTicks(1);
							lastSeekTarget = stopDts;
							seekStream = next.get(MediaTrack.class);
							seekToTarget();
						}
					}
					return;
				}
				log.debug("Discarding packet. Stream {} is not selected or disabled", lastPacket.stream_index());
				// Dropped packets are freed at once, and reading continues with the same
				// lastPacket.
				lastPacket.free_packet();
			}
		}
	}

	/**
	 * Clears the pending seek state before seeking so that a later produceBuffer does not repeat
	 * it. Because min is Long.MIN_VALUE and target equals max, ffmpeg picks a position at or
	 * before the target. The return value is the target for a video track, so readUntil checks the
	 * landing, and NEG_INFINITY otherwise, which readUntil treats as no check.
	 */
	private Timestamp2 seekToTarget() {
		MediaTrack safeStream = seekStream;
		Timestamp2 actualSeekTarget = lastSeekTarget != null ? lastSeekTarget : seekTarget;
		Timestamp2 seekTs = seekTarget;
		lastSeekTarget = null;
		seekTarget = null;
		seekStream = null;
		
		formatContext.seek_file(safeStream.getIndex(), Long.MIN_VALUE, seekTs.ticks, seekTs.ticks, 0);
		
		for (MediaTrack stream : getStreams()) {
			// Skip buffers carry the requested time (lastSeekTarget if set), not the earlier
			// position actually sought.
			MediaBuffer flowControl = FlowControl.createSkip(actualSeekTarget, stream);
			log.debug("Adding skip flow-control for stream " + stream.getLanguage());
			offerBuffer(flowControl);
		}
		
		return safeStream.getMediaType() == MediaType.VIDEO ? seekTs : Timestamp2.NEG_INFINITY;
	}

	/**
	 * Searches backward from seekTarget for a key frame of the seek track. The first window starts
	 * 5 frame-rate ticks before the target, and each pass seeks to the window start and reads
	 * until the previous start, the target or EOF. Failed passes double the window: 5, 10, 20, 40,
	 * 80, 160, then 320 exceeds maxSeek and ends the search. On success seekTarget becomes the key
	 * frame DTS. Otherwise it falls 50 ticks before the target. Either way lastSeekTarget keeps
	 * the requested position.
	 */
	private void searchKeyFrame() {
		Preconditions.checkArgument(seekStream instanceof VideoTrack);
		int defaultSeekBackStepSize = 5;
		int maxSeek = 160;
		int defaultSeekAheadSize = 50;
		Timestamp2 seekSize = Timestamp2.ofTicksIn(5, ((VideoTrack) seekStream).getFrameRateBase());
		Timestamp2 stopDts = seekTarget;
		Timestamp2 startDts = stopDts.minus(seekSize).convert(seekStream.getMetadata());
		long nextDts, nextPts;
		Timestamp2 lastKeyTs;
		while (true) {
			nextDts = 0;
			nextPts = 0;
			lastKeyTs = null;
			if (seekSize.ticks > maxSeek) {
				break;
			}

			log.debug("Stepping back {} frames, starting at DTS {}", seekSize.ticks, startDts.ticks);
			formatContext.seek_file(seekStream.getIndex(), Long.MIN_VALUE, startDts.ticks, startDts.ticks, 0);
			while (nextDts < stopDts.ticks && nextPts < seekTarget.ticks
					// Read packets until position is passed
					&& (formatContext.read_frame_buffered(packet)) != AVUtilLib.errorEof) {
				if (!hasSelectedStream(packet.stream_index()) || !isNotSkipped(packet.stream_index())) {
					packet.free_packet();
					continue;
				}
				Sample sample = streamFactory.createPacketMetaData(packet,
						findStream(packet.stream_index()).getMetadata());
				packet.free_packet();

				if (nextDts == 0 && packet.stream_index() == seekStream.getIndex()) {
					log.debug("Searching keyFrame starting from {}", sample);
				}

				if (packet.stream_index() == seekStream.getIndex() && sample.isKeyFrame()) {
					// Only key frames at or before the target count, and later ones overwrite
					// earlier ones, so the last qualifying key frame of the pass wins.
					if (!seekTarget.isBefore(sample.getPts())) {
						log.debug("Found keyFrame at {}", sample);
						lastKeyTs = sample.getDts();
					}
				}
				nextDts = sample.getDts().ticks;
				nextPts = sample.getDts().ticks;
				if (packet.stream_index() == seekStream.getIndex()) {
					log.debug("NextDTS/PTS: {}/{}, stopDTS: {}", nextDts, nextPts, stopDts.ticks);
				}
			}
			if (lastKeyTs != null) {
				break;
			}
			// No keyFrame found in the last n packets, seek back again
			seekSize = seekSize.scale(2.0);
			// The next pass stops where this one started, so it only reads the newly added range.
			stopDts = startDts;
			startDts = seekTarget.minus(seekSize).convert(seekStream.getMetadata());
		}

		// Seek to the found keyFrame, otherwise to a fixed distance before the target
		if (lastKeyTs != null) {
			log.debug("Returning largest found keyFrame with DTS {}", lastKeyTs);
			lastSeekTarget = seekTarget;
			seekTarget = lastKeyTs;
		} else {
			lastSeekTarget = seekTarget;
			seekTarget = seekTarget.subtractTicks(defaultSeekAheadSize).convert(seekStream.getMetadata());
			log.debug("No keyFrame found, using DTS {} for seeking", seekTarget);
		}
	}

	/**
	 * Searches all container tracks, not only selected ones, and throws if none has the index.
	 */
	private MediaTrack findStream(int index) {
		Iterator<MediaTrack> iterator = streams.iterator();
		while(iterator.hasNext()) {
			MediaTrack next = iterator.next();
			if (next.getIndex() == index) {
				return next;
			}
		}
		throw new IllegalStateException("no stream with index " + index + " available");
	}

	@Override
	public MediaContainer getStreamFormat() {
		checkNotDisposed();
		Preconditions.checkState(getDelay().getSource() != null, "please set input first");
		return streamInfo;
	}

	/**
	 * Puts the track back into demuxing by removing it from skippedStreams; removeStream does the
	 * reverse. Both reject tracks that are not from this container.
	 */
	@Override
	public void getQueue(MediaTrack stream) {
		Preconditions.checkArgument(streams.contains(stream));
		skippedStreams.remove(stream);
	}

	@Override
	public void removeStream(MediaTrack stream) {
		Preconditions.checkArgument(streams.contains(stream));
		skippedStreams.add(stream);
	}

	@Override
	public boolean hasStream(MediaTrack stream) {
		Preconditions.checkArgument(streams.contains(stream));
		return !skippedStreams.contains(stream);
	}

	/**
	 * Compares by index only, so any skipped track with index i blocks packets of that index.
	 */
	private boolean isNotSkipped(int i) {
		for (MediaTrack st : skippedStreams) {
			if (st.getIndex() == i) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops ffmpeg's buffered read state before the base flush; readUntil calls this before
	 * seeking again.
	 */
	@Override
	public void flush() {
		formatContext.flush_context();
		super.flush();
	}

	@Override
	public void dispose() {
		// Returns early on a second call, so the context and channel are closed only once.
		if (isDisposed()) {
			return;
		}
		if (formatContext != null) {
			formatContext.close_input();
		}
		Streams.closeQuietly(this.input);
		super.dispose();
	}

	/**
	 * Linear scan of the out streams set up in onStart.
	 */
	private boolean hasSelectedStream(int index) {
		Iterator<MediaTrack> iterator = getElementStreams().getOutStreams().iterator();
		while(iterator.hasNext()) {
			int i = iterator.next().getIndex();
			if (index == i) {
				return true;
			}
		}
		return false;
	}

}
