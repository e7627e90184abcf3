package de.lanteno.media.components.cache;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;

import de.lanteno.base.IoUtils;
import de.lanteno.content.RegularFile;
import de.lanteno.ffmpeg.FfmpegFactory;
import de.lanteno.ffmpeg.pipeline.EncoderNode;
import de.lanteno.ffmpeg.pipeline.FrameReader;
import de.lanteno.ffmpeg.pipeline.VideoFilter;
import de.lanteno.ffmpeg.pipeline.VideoProbe;
import de.lanteno.ffmpeg.pipeline.VideoTranscoder;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.TimeBase;
import de.lanteno.media.av.info.InfoPredicates;
import de.lanteno.media.av.pipeline.AVPipeline;
import de.lanteno.media.av.pipeline.UriOutputNode;
import de.lanteno.media.av.pipeline.sink.BufferSink;

import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one pipeline in which each frame appears twice: as an analysis copy tagged with the
 * "analysisCopy" URI and as the forwarded frame. Scene changes are matched between the two copies
 * by timestamp ticks.
 */
class SceneChangeDetector
{

	private static final Logger LOG = LoggerFactory.getLogger(SceneChangeDetector.class);

	/**
	 * Detects scene changes in the provided video file.
	 *
	 * @param listener
	 *            (optional) listens for {@link SceneChange} and informs about
	 *            cancellation of the task.
	 * @param item
	 *            the video item to check.
	 * @param settings
	 *            settings defining the behaviour of the detector
	 * @return the scene changes (possible empty) that were detected.
	 */
	@SneakyThrows
	static List<SceneChange> detectScenes(final ProgressListener<SceneChange> listener, final RegularFile item,
			final SceneDetectionSettings settings) {

		NumberFormat speedFormatter = NumberFormat.getNumberInstance();
		speedFormatter.setMaximumFractionDigits(2);

		de.lanteno.media.av.scene.DistanceFunction fd = settings.getDistanceFunction().get();
		LOG.debug("Starting scene detection on {} with dist function {}",
				item.getId(), fd);

		// this map holds the scene change frames by their timestamp we find
		// during the scene detection process.
		Map<Long, de.lanteno.media.av.scene.SceneChangeData> sceneChangeBuffers = new HashMap<Long, de.lanteno.media.av.scene.SceneChangeData>();
		// we don't know the order in which the scene change filter gets back to
		// us
		// but we need to know which buffer hits the filter first, hence we have
		// this structure
		Set<Long> hitBuffers = new HashSet<Long>();

		AVPipeline pipeline = null;
		LinkedList<de.lanteno.media.av.Buffer> buffers = new LinkedList<de.lanteno.media.av.Buffer>();
		List<SceneChange> changes = new ArrayList<SceneChange>();
		Stopwatch innerStopWatch = Stopwatch.createStarted();
		try
		{
			// we need to work with two streams, the buffer that hits the scene
			// detector filter and the buffer that gets forwarded without any
			// changes. Usually, when splitting a pipeline, you'd have to use
			// a tee filter to produce two pipeline branches that receive a
			// copy of the same data.
			// this however is not the way the scene change detector work and
			// merging the branches isn't going to work, either. Yet we need to
			// know which frames to return as scene change frames
			// the workaround: we tag the buffer that hit the scene detection
			// filter with a special MetaData that has a URI. We can later check
			// if the buffer we receive from the scene change detector filter
			// contains that very data an know if it was this very buffer. The
			// value of the metadata URI is a constant "analysisCopy"

			de.lanteno.media.av.pipeline.PipelineBuilder builder = new de.lanteno.media.av.pipeline.PipelineBuilder();

			de.lanteno.media.av.pipeline.PipelineNode source = VideoProbe
					.createSource(item);
			source.getFilter().set(InfoPredicates.sourceFilter());
			de.lanteno.media.av.info.MediaInfo mediaInfo = source.getMediaInfo();
			de.lanteno.media.av.info.VideoStreamInfo videoStreamInfo = mediaInfo.getVideoStreamInfo();
			builder.add(source);

			VideoTranscoder transcoder = new VideoTranscoder();
			builder.add(transcoder);

			if (videoStreamInfo.isInterlaced())
			{
				// we need to make interlace safe
				builder.add(de.lanteno.ffmpeg.pipeline.Deinterlacer
						.create());
			}

			UriOutputNode sourceCopyNode = new UriOutputNode();
			URI sourceCopyUri = new URI("analysisCopy");
			sourceCopyNode.getUri().set(sourceCopyUri);
			builder.add(sourceCopyNode);
			// create a predicate that tells us if the buffer came from our
			// sourceCopyNode
			Predicate<de.lanteno.media.av.Buffer> vsc = InfoPredicates.fromUri(sourceCopyUri);
			// Every node added after the tag gets vsc or vscNot as its filter, so each node
			// handles only one of the two copies of a frame.
			Predicate<de.lanteno.media.av.Buffer> vscNot = Predicates.not(vsc);

			FrameReader detectionReader = new FrameReader();
			Dimension2 detectionResolution = settings.getDetectionResolution()
					.resolve(videoStreamInfo.getDimension());
			detectionReader.getPixelFormat().set(de.lanteno.media.av.PixelFormat.YUV420P);
			detectionReader.getWidth().set(detectionResolution.getWidth());
			detectionReader.getHeight().set(detectionResolution.getHeight());
			// for the analysis, we pipe the input through a frame reader and
			// then the diff filter.
			builder.add(detectionReader).getFilter().set(vsc);

			double left = settings.getCropLeft();
			double top = settings.getCropTop();

			// Crop values are fractions of the frame to remove. For example, left 0.25 and top 0.5
			// give "crop=in_w*0.75:in_h*0.5". No x:y is given, so the crop filter's default
			// offsets apply. Only the analysis copy is cropped.
			if (left != 0.0 || top != 0.0)
			{
				VideoFilter crop = new VideoFilter();
				StringBuilder b = new StringBuilder();
				// crop=out_w:out_h:x:y
				// create output width
				b.append("crop=").append("in_w");
				if (left != 0.0)
				{
					b.append("*").append(1.0 - left);
				}
				b.append(":");
				// create output height
				b.append("in_h");
				if (top != 0.0)
				{
					b.append("*").append(1.0 - top);
				}
				String cropper = b.toString();
				crop.getFilterExpression().set(cropper);

				LOG.debug("Cropping using filter {}", cropper);
				builder.add(crop).getFilter().set(vsc);
			}

			de.lanteno.media.av.scene.SceneChangeFilter filter = new de.lanteno.media.av.scene.SceneChangeFilter();
			filter.getThreshold().set(settings.getThreshold());
			for (de.lanteno.media.av.scene.FrameFeature feature : settings.getFeatures())
			{
				filter.getFeatures().get().add(feature);
			}
			filter.getMinDistance().set(settings.getMinDistance());
			filter.getMaxDistance().set(settings.getMaxDistance());
			filter.getMinSceneLength().set(settings.getMinSceneLength());
			filter.getMaxSceneLength().set(settings.getMaxSceneLength());
			filter.getDistanceFunction().set(fd);
			filter.getSmoothing().set(settings.getSmoothing());

			// Both sides key on timestamp ticks. A second callback for the same ticks replaces the
			// earlier data.
			filter.getCallback()
					.set((buffer,
							metaData) -> sceneChangeBuffers
									.put(buffer.getTimestamp().getTicks(), metaData));
			builder.add(filter).getFilter().set(vsc);

			{
				// for the "real" video stream, we configure a FrameReader
				// and then an encoder.
				FrameReader pr = new FrameReader();
				Dimension2 previewResolution = settings
						.getPreviewResolution().resolve(videoStreamInfo.getDimension());
				pr.getPixelFormat().set(de.lanteno.media.av.PixelFormat.YUV420P);
				pr.getWidth().set(previewResolution.getWidth());
				pr.getHeight().set(previewResolution.getHeight());
				builder.add(pr).getFilter().set(vscNot);

				de.lanteno.media.av.pipeline.EncoderSettings
						encoderSettings = new de.lanteno.media.av.pipeline.EncoderSettings(
								de.lanteno.media.av.MediaType.VIDEO,
								videoStreamInfo.getCodecParameters());
				encoderSettings.getCodec().set(FfmpegFactory.VIDEO_CODEC);

				Map<String, String> codecOptions = encoderSettings.getOptions()
						.get();
				// With qmin and qmax both 1, the quantizer is fixed at 1 for every forwarded
				// frame.
				codecOptions.put("qmin", "1");
				codecOptions.put("qmax", "1");

				EncoderNode encoder = new EncoderNode();
				encoder.getSettings().set(encoderSettings);
				builder.add(encoder).getFilter().set(vscNot);
			}

			BufferSink bufferSink = new BufferSink();
			builder.add(bufferSink);

			pipeline = builder.build();

			// Counts forwarded frames only; analysis copies are not counted.
			int frames = 0;

			NumberFormat counterFormatter = NumberFormat.getIntegerInstance();
			counterFormatter.setGroupingUsed(false);
			counterFormatter.setMinimumIntegerDigits(8);

			for (de.lanteno.media.av.Buffer localBuffer : bufferSink)
			{
				de.lanteno.media.av.info.SourceInfo fileIndex = localBuffer
						.getMeta(de.lanteno.media.av.info.SourceInfo.class);

				// Analysis copies are released at once. Only their ticks are kept, to mark that
				// the filter has already seen that frame.
				if (fileIndex.getUri().equals(sourceCopyUri))
				{
					hitBuffers.add(localBuffer.getTimestamp().getTicks());
					localBuffer.release();
				}
				else
				{
					buffers.add(localBuffer);
					frames++;
				}

				// Drains forwarded frames from the head, in arrival order, while the analysis copy
				// with the same ticks has already been seen. The first frame not yet seen stops
				// the drain, so later frames wait for a later pass.
				ListIterator<de.lanteno.media.av.Buffer> iterator = buffers
						.listIterator();
				while (iterator.hasNext())
				{
					de.lanteno.media.av.Buffer forwarding = iterator.next();

					de.lanteno.media.av.time.MediaValue periodicValue = forwarding
							.getTimestamp();
					long ttt = periodicValue.getTicks();

					if (hitBuffers.contains(ttt))
					{
						hitBuffers.remove(ttt);
						iterator.remove();

						// check if this frame was chosen by the filter
						try
						{
							// A frame counts as a scene change only when the callback stored
							// non-null data under its ticks.
							if (sceneChangeBuffers.containsKey(ttt))
							{
								de.lanteno.media.av.scene.SceneChangeData sceneChangeData = sceneChangeBuffers
										.get(ttt);
								if (sceneChangeData != null)
								{
									// The reported time is expressed in the video stream's own
									// time base.
									TimeBase tb = videoStreamInfo.getTimeBase();
									de.lanteno.media.av.time.MediaValue
											currentTime = de.lanteno.media.av.time.MediaValue
													.of(periodicValue.rescale(tb).value, tb);
									LOG.debug(
											"Detected scene change at {}",
											currentTime);

									SceneChange sfc = new SceneChange(currentTime);
									changes.add(sfc);

									if (listener != null)
									{
										listener.onEvent(new TaskEvent(item, sfc,
												TaskState.COMPLETE, null));
									}
								}
							}

						}
						finally
						{
							// The forwarded frame is released whether or not it was a scene
							// change, and also when the listener throws.
							forwarding.release();
						}
					}
					else
					{
						// we know all previous buffers were forwarded
						break;
					}

				}

				// Cancellation is checked once per received buffer. The scenes found so far are
				// returned, and the finally block still closes the pipeline.
				if (listener != null && listener.isCancelled())
				{
					LOG.debug(
							"Scene change extraction cancelled after {} frames with {} hits",
							frames, changes.size());
					return changes;
				}
			}

			long elapsed = innerStopWatch
					.elapsed(TimeUnit.MILLISECONDS);

			// Measured against wall time since the stopwatch started, so the time spent building
			// the pipeline is included.
			double fps = (frames * 1000.0) / elapsed;

			// Average scene length is the media duration divided by the number of changes found.
			double secondsPerScene = mediaInfo.getDuration().get()
					/ changes.size();

			LOG.debug(
					"Detected {} scenes (avg. length {}s) analyzing {} frames in {} ({} FPS}",
					changes.size(), speedFormatter.format(secondsPerScene),
					frames, innerStopWatch, speedFormatter.format(fps));

		}
		finally
		{
			// Runs on every exit path, including cancellation and exceptions.
			for (de.lanteno.media.av.Buffer cached : buffers)
			{
				cached.release();
			}
			IoUtils.closeQuietly(pipeline);
		}

		return changes;
	}
}
