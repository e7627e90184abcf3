/*
 * Writes the selected video and audio streams, plus an optional timecode track, into a QuickTime
 * movie with the native ProRes file writer. linkSelectors creates the writer, one TrackWriter and
 * one queue per stream, the timecode writer and the stream workers. previousElement, also reached
 * through call, starts the session and runs the workers on a thread pool. A pump task routes each
 * produced buffer to its stream's queue, while the calling thread cycles over the tracks writing
 * samples and holding back under high-water pressure until every track is done. Native callbacks
 * report completion, failure and low water through a latch and a lock condition, and dispose
 * releases the writer, workers, tracks and executor.
 */
package de.lanteno.prores.codec;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.base.Disposable;
import de.lanteno.content.IoSource;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.MediaOptionBuilder;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.pipeline.AbstractMuxerElement;
import de.lanteno.media.av.pipeline.StreamConfig;
import de.lanteno.media.av.pipeline.worker.PipelineTask;
import de.lanteno.media.av.pipeline.worker.StreamWorker;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.prores.ProResErrors;
import de.lanteno.prores.ProResFileWriter;
import de.lanteno.prores.ProResFileWriter.ProResFileWriterCompletedCallback;
import de.lanteno.prores.ProResFileWriter.ProResFileWriterFailedCallback;
import de.lanteno.prores.ProResFileWriter.ProResFileWriterRef;
import de.lanteno.prores.ProResFileWriter.ProResFileWriterTrackQueueNowBelowLowWaterLevelCallback;
import de.lanteno.prores.ProResLibrary;
import de.lanteno.prores.ProResTypes;
import de.lanteno.prores.ProResTypes.PRMediaType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProResExportSession extends AbstractMuxerElement implements PipelineTask
{
	/**
	 * Calls into ProResLibrary when this class is first initialized, before any native writer call
	 * is made.
	 */
	static
	{
		ProResLibrary.getLibraryPrefix();
	}

	private final Logger logger = LoggerFactory.getLogger(getClass());
	public final static String CODEC_NAME = "Apple ProRes";

	/**
	 * The only format returned by supportedFormats: a mov QuickTime container with ProRes video
	 * and 16- or 24-bit little-endian PCM audio.
	 */
	public final static MediaOption CODEC_FORMAT = new MediaOptionBuilder(
		CODEC_NAME,
		"mov",
		ContainerFormat.QUICKTIME,
		CODEC_NAME)
		.setOptions(
			Codec2.PRORES,
			Codec2.PCM_S16_LE,
			Codec2.PCM_S24_LE)
		.build();

	/**
	 * A cached pool, so each submitted worker and the pump task get their own thread instead of
	 * waiting for a fixed number of threads.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private List<StreamWorker> workers = new ArrayList<StreamWorker>();

	private ProResFileWriterRef writerRef;
	private List<TrackWriter> tracks = new ArrayList<>();
	private TimecodeTrackWriter timecodeTrack;

	/**
	 * One unbounded queue per written stream, filled by the pump task and drained by
	 * previousElement; buffers for streams with no queue are released by the pump.
	 */
	private Map<Stream2, BlockingQueue<MediaBuffer>> queues2 = new HashMap<>();
	/**
	 * Starts at positive infinity and is lowered to the shortest stream duration; for example,
	 * streams of 10 s and 9.5 s leave 9.5 s, which is then passed to beginSession.
	 */
	private TimeValue currentTimecodeDuration = TimeValue.POSITIVE_INFINITY;

	@Override
	protected void linkSelectors()
	{
		ImmutableList<Stream2> streams = filteredStreams();
		File target = FileUtils.fromContent((IoSource) getOutput().getValue());

		WriteOption writeOption = getWriteOption().getValue();
		// With OVERWRITE, an existing writable target is deleted before the writer is created, and
		// a failed delete becomes IllegalStateException; Files.isWritable is false for a missing
		// file, so nothing is deleted then.
		if (writeOption == WriteOption.OVERWRITE)
		{
			if (Files.isWritable(target.toPath()))
			{
				try
				{
					Files.delete(target.toPath());
				}
				catch (IOException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}

		writerRef = ProResFileWriter.createWriter(target.getAbsolutePath());

		VideoStream videoStream;
		VideoTrackWriter videoWriter = null;
		for (Stream2 stream: streams)
		{
			ProResTypes.PRMediaType pridType = ProResTypes.PRMediaType.fromMediaType(stream.getMediaType());
			// A stream whose media type has no ProRes mapping fails here with
			// IllegalArgumentException.
			Preconditions.checkArgument(pridType != null);

			StreamConfig pipeline = findConfig(getStreamConfigs().getValue(), stream);

			TimeValue duration = stream.getDuration();
			if (duration.isLessThan(currentTimecodeDuration))
			{
				currentTimecodeDuration = stream.getDuration();
			}

			switch (pridType)
			{
				case kPRMediaType_Video:
					int trackIndex = ProResFileWriter.addTrack(writerRef, pridType);

					videoStream = (VideoStream) stream;
					// The pipeline's time base overrides the stream's, and its integer denominator
					// becomes the movie timescale, so 1/25 gives 25; every video stream sets it
					// again, so the last video stream decides.
					TimeBase timeBase = pipeline.getTimeBase().valueOrDefault(videoStream.getTimeBase());

					int timescale = timeBase.getIntDenominator();
					ProResErrors.check(ProResFileWriter.ProResFileWriterSetMovieTimescale(writerRef, timescale));

					// Kept for the timecode track; with several video streams the last one is
					// used, and it stays null when there is no video stream.
					videoWriter = new VideoTrackWriter(writerRef, trackIndex, videoStream, pipeline);
					tracks.add(videoWriter);
					queues2.put(videoStream, new LinkedBlockingQueue<>());

					break;
				case kPRMediaType_Audio:
					AudioStream audioStream = (AudioStream) stream;

					trackIndex = ProResFileWriter.addTrack(writerRef, pridType);
					tracks.add(new AudioWriter(writerRef, trackIndex, audioStream, pipeline));
					queues2.put(audioStream, new LinkedBlockingQueue<>());

					break;
			}
		}

		// The timecode track is added only when a timecode is configured, which is the same
		// condition previousElement checks before writing to it.
		if (getTimecode().getValue() != null)
		{
			int trackIndex = ProResFileWriter.addTrack(writerRef, PRMediaType.kPRMediaType_Timecode);
			timecodeTrack = new TimecodeTrackWriter(writerRef, trackIndex, videoWriter);
		}

		// With multithreading on, createWorkers builds the workers over the streams; otherwise one
		// worker handles all of them. In both cases they pull input through getBuffer.
		if (getStreamMultithreading().getValue())
		{
			workers.addAll(StreamWorker.createWorkers(getPipeline(), this::getBuffer, streams));
		}
		else
		{
			workers.add(new StreamWorker(getPipeline(), this::getBuffer, streams));
		}

		logger.debug("Stream multithreading is {}", getStreamMultithreading().getValue());
		if (getStreamMultithreading().getValue())
		{
			logger.debug("Configured {} workers", workers.size());
		}
		else
		{
			logger.debug("Configured one worker processing {} stream(s)", streams.size());
		}
	}

	/**
	 * Returns the timecode duration setting, which defaults to TimeValue.INVALID; previousElement
	 * uses its value as the duration of the timecode sample.
	 */
	public Attribute2<TimeValue> getDescriptor()
	{
		return timecodeDurationSetting;
	}

	private Attribute2<TimeValue> timecodeDurationSetting = AttributeFactory.create("timecodeDuration", TimeValue.INVALID, false, TimeValue.class, this);

	/**
	 * Must follow linkSelectors, which creates writerRef, tracks and queues2. It returns null both
	 * after a normal finish and after cancellation, and the cancellation path also disposes the
	 * session.
	 */
	@Override
	public Void previousElement()
	{
		ProResFileWriter.beginSession(writerRef, currentTimecodeDuration);

		Timecode timecode = getTimecode().getValue();
		TimeValue timecodeDuration = getDescriptor().getValue();

		// timecodeTrack exists whenever getTimecode is non-null, since linkSelectors created it
		// under the same condition.
		if (timecode != null && timecodeDuration != null)
		{
			timecodeTrack.writeTimecode(timecode, timecodeDuration);
		}

		// Counted down once by either the completed or the failed callback, so both finish paths
		// wake on success and on failure alike.
		CountDownLatch finishedLatch = new CountDownLatch(1);
		Lock _mutex = new ReentrantLock();
		Condition _lowWaterLevelChangeCond = _mutex.newCondition();

		ProResFileWriterCompletedCallback writerCompletedCallback = () -> {
			logger.debug("Writer completed");
			finishedLatch.countDown();
		};
		ProResFileWriter.ProResFileWriterSetWriterCompletedCallback(writerRef, writerCompletedCallback);

		ProResFileWriterFailedCallback writerFailedCallback = (status) -> {
			logger.error("FileWriter failed with status: {}", status);
			finishedLatch.countDown();
		};
		ProResFileWriter.ProResFileWriterSetWriterFailedCallback(writerRef, writerFailedCallback);

		// Wakes the writing loop when it is waiting because every track was above its high-water
		// level.
		ProResFileWriterTrackQueueNowBelowLowWaterLevelCallback belowLowWaterLevelCallback = (trackIndex) -> {
			logger.debug("Below low water level, track: {}", trackIndex);
			_mutex.lock();
			_lowWaterLevelChangeCond.signalAll();
			_mutex.unlock();
		};
		ProResFileWriter.ProResFileWriterSetTrackQueueNowBelowLowWaterLevelCallback(writerRef, belowLowWaterLevelCallback);

		workers.forEach(executor::submit);
		// The pump task routes each buffer by its Stream2 metadata: known streams go to their
		// queue, and all others are released at once.
		executor.submit(() ->
		{
			StreamWorker.pumpAll(workers, buffer ->
			{
				Stream2 stream2 = buffer.getMetadata(Stream2.class);

				BlockingQueue<MediaBuffer> queue = queues2.get(stream2);
				if (queue != null)
				{
					queue.offer(buffer);
				}
				else
				{
					buffer.release();
				}
			});
		});

		TimeValue lastSamplePts = null;
		try
		{
			// Each pass visits every track once and writes at most one sample per track, so tracks
			// advance in turns.
			while (true)
			{
				for (TrackWriter track: tracks)
				{
					if (Thread.interrupted())
					{
						throw new InterruptedException("Cancelled");
					}

					if (track.isDone())
					{
						// Finishing happens only once every track reports done; the wait on the
						// latch has no timeout and ends on either writer callback.
						if (tracks.stream().allMatch(TrackWriter::isDone))
						{
							ProResFileWriter.ProResFileWriterFinish(writerRef);
							finishedLatch.await();
							return null;
						}
					}
					else
					{
						if (track.isAboveHighWater())
						{
							// When every track is above high water, the loop waits up to 120 ms
							// for a low-water signal and then goes on to take a sample anyway;
							// when only some are, this track is skipped so the others can drain.
							if (tracks.stream().allMatch(TrackWriter::isAboveHighWater))
							{
								// all tracks are above hwl, wait for any track to go below lwl
								logger.debug("High water level on all tracks, waiting for low water");

								_mutex.lock();
								try
								{
									boolean waitResult = _lowWaterLevelChangeCond.await(120, TimeUnit.MILLISECONDS);
									{
										logger.debug("Finished waiting for low water level, aborted waiting: {}", !waitResult);
									}
								}
								finally
								{
									_mutex.unlock();
								}
							}
							else
							{
								logger.trace("High water level on track: {}, skipping to next track", track.trackIndex);
								continue;
							}
						}

						MediaBuffer mediaBuffer;
						// Blocks until the pump delivers a buffer for this track's stream; an
						// interrupt during the wait lands in the catch below.
						mediaBuffer = this.queues2.get(track.track).take();
						try
						{
							// The buffer is released whether or not writeSample throws;
							// lastSamplePts keeps the time used to end the session if the run is
							// cancelled.
							track.writeSample(mediaBuffer);
						}
						finally
						{
							mediaBuffer.release();
						}
						lastSamplePts = mediaBuffer.getPts();
					}
				}
			}
		}
		catch (InterruptedException e)
		{
			// Cancellation stops the workers, ends the session at the last written sample time
			// when one exists, finishes the writer, waits at most 200 ms for a callback and then
			// disposes. A second interrupt during that wait is ignored.
			logger.debug("FileWriterSession interrupted");
			workers.forEach(StreamWorker::stop);

			if (lastSamplePts != null)
			{
				ProResFileWriter.endSession(writerRef, lastSamplePts);
			}
			ProResFileWriter.ProResFileWriterFinish(writerRef);

			try
			{
				finishedLatch.await(200, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException ex)
			{
			}

			dispose();
		}
		return null;
	}

	@Override
	public void dispose()
	{
		// The release result is stored back into writerRef before the workers and tracks are
		// disposed.
		writerRef = ProResFileWriter.release(writerRef);

		workers.forEach(StreamWorker::dispose);
		tracks.forEach(Disposable::dispose);

		executor.shutdown();
	}

	public static Set<MediaOption> supportedFormats()
	{
		Set<MediaOption> formats = Sets.newLinkedHashSet();
		formats.add(ProResExportSession.CODEC_FORMAT);
		return formats;
	}

	@Override
	public Object call()
	{
		return previousElement();
	}
}
