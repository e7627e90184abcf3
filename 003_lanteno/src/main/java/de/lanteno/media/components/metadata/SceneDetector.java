/*
 * Runs scene detection over one entry's video track through a single pipeline that splits the
 * decoded frames in two. A copy tagged with the analysisCopy URI is converted, optionally cropped
 * and fed to a histogram filter whose listener records detections by timestamp, while the untagged
 * frames are converted and MJPEG-encoded. The main loop pulls both branches from a BufferIterator
 * and caches encoded frames until the analysis copy with the same millisecond timestamp has been
 * seen. It then turns any recorded detection into a SceneChange, and the finally block releases
 * the cache and the pipeline.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposer;
import de.lanteno.content.Entry;
import de.lanteno.ffmpeg.CodecRegistry;
import de.lanteno.ffmpeg.pipeline.BufferSinkPipeline;
import de.lanteno.ffmpeg.pipeline.FfmpegDemuxer;
import de.lanteno.ffmpeg.pipeline.FfmpegVideoDecoder;
import de.lanteno.ffmpeg.pipeline.PixelFormatConverter;
import de.lanteno.ffmpeg.pipeline.TimeStretchFactory;
import de.lanteno.ffmpeg.pipeline.VideoEncoderPipeline;
import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.HistogramFilter;
import de.lanteno.media.av.filter.HistogramFilter.Detection;
import de.lanteno.media.av.filter.HistogramFilter.SceneListener;
import de.lanteno.media.av.filter.HistogramFilter.WindowConfig;
import de.lanteno.media.av.filter.Distance;
import de.lanteno.media.av.pipeline.AVPipeline;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.StreamCopier2;
import de.lanteno.media.av.pipeline.worker.BufferIterator;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.metadata.MetadataExtractor.FrameCallback;
import de.lanteno.media.components.metadata.MetadataExtractor.FrameCallback.CallbackEvent;
import de.lanteno.media.components.metadata.MetadataExtractor.FrameCallback.CallbackEvent.CallbackStatus;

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
 * Detects scene changes in the video track of an entry by running a histogram analysis on a scaled
 * copy of the decoded frames while the remaining frames are encoded.
 */
class SceneDetector {
    
    private static final Logger LOG = LoggerFactory.getLogger(SceneDetector.class);
    
    /**
     * Returns scene changes in the order their frames leave the cache and reports each one to the
     * optional callback as it is found; cancelling through the callback returns the changes found
     * so far. SneakyThrows lets checked exceptions, such as a malformed URI, escape undeclared.
     */
    @SneakyThrows
    static List<SceneChange> detect(final FrameCallback<SceneChange> frameCallback, Entry entry, SceneConfig config) {

       final NumberFormat format = NumberFormat.getNumberInstance();
       format.setMaximumFractionDigits(2);

       Distance distance = config.getMetric().getDistance();

       LOG.debug("Starting scene detection on {} with dist function {}", entry.getName(), distance);
       
       // Detections keyed by frame timestamp in milliseconds and written by the listener; pts
       // holds analysis-copy timestamps that have been seen but not yet matched with an encoded
       // frame.
       final Map<Long, Detection> changes = new HashMap<>();
       final Set<Long> pts = new HashSet<>();
       AVPipeline p = null;
       final List<SceneChange> result = new ArrayList<>();
       Stopwatch watch = Stopwatch.createStarted();
       int counter = 0;
       // Encoded frames waiting for their analysis copy, kept in arrival order.
       LinkedList<MediaBuffer> cache = new LinkedList<>();
       try {
           PipelineBuilder builder = new PipelineBuilder();

           Pipeline demuxer = FfmpegDemuxer.create(entry);
           // Only video tracks pass the demuxer's filter.
           demuxer.getFilter().setFilter(TrackPredicates.isVideoTrack());
           
           MediaFile mediaFile = demuxer.getMediaFile();
           VideoTrack fv = mediaFile.getVideoTrack();
           builder.addSource(demuxer);

           builder.add(new FfmpegVideoDecoder());
           // Interlaced sources get a time-stretch stage right after decoding, ahead of the split.
           if (fv.isInterlaced()) {
               builder.add(TimeStretchFactory.create());
           }

           // The copier emits a second copy of each frame with its track URI set to analysisCopy;
           // the two predicates below route every later stage to one branch by that URI.
           StreamCopier2 asyncSink = new StreamCopier2();
           URI analysisCopy = new URI("analysisCopy");
           asyncSink.getUri().set(analysisCopy);
           builder.add(asyncSink);
           
           // filter executing the analysis
           final Predicate<Track> onlyAnalysisData = TrackPredicates.matchesUri(analysisCopy);
           // filter executing all other operation except analysis
           final Predicate<Track> noAnalysisData = Predicates.not(onlyAnalysisData);
           
           PixelFormatConverter pf1 = new PixelFormatConverter();
           Dimension2 outputOpts = config.getOutputSize().shrinkToAspectRatio(fv.getDisplayAspectRatio());
           pf1.getPixelFormat().set(PixelFormat.YUV420P);
           pf1.getWidth().set(outputOpts.getWidth());
           pf1.getHeight().set(outputOpts.getHeight());
           builder.add(pf1).getFilter().setFilter(onlyAnalysisData);

           double cropWidth = config.getCropWidth(); 
           double cropHeight = config.getCropHeight();
           // A zero fraction leaves that axis as in_w or in_h; for example, cropWidth 0.25 with
           // cropHeight 0 produces crop=in_w*0.75:in_h.
           if (cropWidth != 0 || cropHeight != 0) {
               BufferSinkPipeline cropFilter = new BufferSinkPipeline();
               StringBuilder filter = new StringBuilder()
                .append("crop")
                .append("=")
                .append("in_w");
               if (cropWidth != 0) {
                   filter.append("*").append(1d - cropWidth);
               }
               filter.append(":")
                .append("in_h");
               if (cropHeight != 0) {
                   filter.append("*").append(1d - cropHeight);
               }
               String filterDescription = filter.toString();
               cropFilter.getFilterDescription().set(filterDescription);
               LOG.debug("Cropping using filter {}", filterDescription);
               builder.add(cropFilter).getFilter().setFilter(onlyAnalysisData);
           }
           
           HistogramFilter sd = new HistogramFilter();
           sd.getAdjacentFrameThreshold().set(config.getThreshold());
           for (WindowConfig windowConfig : config.getFilters()) {
               sd.getWindowConfigs().get().add(windowConfig);
           }
           sd.getWeightY().set(config.getLumaWeight());
           sd.getWeightR().set(config.getChromaBlueWeight());
           sd.getWeightG().set(config.getChromaRedWeight());
           sd.getWeightB().set(config.getEdgeWeight());
           sd.getDistanceFunction().set(distance);
           sd.getMinDistance().set(config.getMotionWeight());
           // Detections are keyed by millisecond timestamp, so a second detection in the same
           // millisecond replaces the first.
           sd.getCallback().set(new SceneListener() {
               @Override
               public void onSceneChange(MediaBuffer frame, Detection detection) {
                   changes.put(frame.getPts().toMillis(), detection);
               }
           });
           builder.add(sd).getFilter().setFilter(onlyAnalysisData);

           PixelFormatConverter pf2 = new PixelFormatConverter();
           Dimension2 analysisOpts = config.getAnalysisSize().shrinkToAspectRatio(fv.getDisplayAspectRatio());
           pf2.getPixelFormat().set(PixelFormat.YUV420P);
           pf2.getWidth().set(analysisOpts.getWidth());
           pf2.getHeight().set(analysisOpts.getHeight());
           builder.add(pf2).getFilter().setFilter(noAnalysisData);

           EncoderConfig ec = new EncoderConfig(MediaType.VIDEO, fv.getUri());
           ec.getCodec().set(CodecRegistry.mjpegVideoCodec);
           Map<String, String> opts = ec.getOptions().get();
           // Setting qmin and qmax both to 1 pins the MJPEG quantizer to its lowest value.
           opts.put("qmin", "1");
           opts.put("qmax", "1");
           VideoEncoderPipeline encoder = new VideoEncoderPipeline();
           encoder.getEncoderConfig().set(ec);
           builder.add(encoder).getFilter().setFilter(noAnalysisData);
           
           // Last stage; iterating it yields buffers from both branches to the loop below.
           BufferIterator it = new BufferIterator();
           builder.add(it);
           
           p = builder.build();
           
           NumberFormat numberFormat = NumberFormat.getIntegerInstance();
           numberFormat.setGroupingUsed(false);
           numberFormat.setMinimumIntegerDigits(8);
           
           // Analysis copies only mark their timestamp as seen and are released at once; all other
           // frames are counted and cached.
           for (MediaBuffer frame : it) {
               if (frame.getMetadata(Track.class).getUri().equals(analysisCopy)) {
                   pts.add(frame.getPts().toMillis());
                   frame.release();
               } else {
                   counter++;
                   cache.add(frame);
               }
               
               // Walks from the oldest cached frame and stops at the first one whose copy is still
               // missing, so frames leave in order: with cache [40, 80] and pts {80}, frame 40
               // stops the walk and frame 80 waits.
               ListIterator<MediaBuffer> lit = cache.listIterator();
               
               // hand out cached frames in order once their analysis copy has been seen
               while (lit.hasNext()) {
                   MediaBuffer proxy = lit.next();
                   RationalTime t = proxy.getPts();
                   long millis = t .toMillis();
                   if (pts.contains(millis)) {
                       // Removing the timestamp from both pts and the cache pairs each copy with a
                       // single encoded frame.
                       pts.remove(millis);
                       lit.remove();
                       try {
                           // Only timestamps the listener recorded produce a SceneChange; the null
                           // check also skips a stored null detection.
                           if (changes.containsKey(millis)) {
                               Detection m = changes.get(millis);
                               if (m != null) {
                                   FrameRate sceneChangeRate = fv.getFrameRate();
                                   // Converts the frame time to the track's frame rate and
                                   // rebuilds it from the whole tick count, so the reported time
                                   // is expressed in frames at that rate.
                                   RationalTime convert = t.convertTo(sceneChangeRate);
                                   long ticks = convert.ticks;
                                   RationalTime sceneChangeTimestamp = RationalTime.ofFrameRate(ticks, sceneChangeRate);
                                   LOG.debug("Detected scene change at {}", sceneChangeTimestamp);
                                   SceneChange sceneChange = new SceneChange(sceneChangeTimestamp);
                                   
                                   result.add(sceneChange);
                                   if (frameCallback != null) {
                                       frameCallback.onEvent(new CallbackEvent(entry, sceneChange, CallbackStatus.COMPLETE, null));
                                   }
                               }
                           }
                       } finally {
                           // Released in finally so the buffer is freed even when the callback
                           // throws.
                           proxy.release();
                       }
                   } else {
                       break;
                   }
               }
               // Checked after every buffer from the iterator; the early return still runs the
               // outer finally.
               if (frameCallback != null && frameCallback.isCancelled()) {
                   LOG.debug("Scene change extraction cancelled after {} frames with {} hits", counter, result.size());
                   return result;
               }
           }
           // Frames per second over encoded frames only, so 600 frames in 3000 ms gives 200 FPS;
           // period is the duration divided by the scene count, so 120 s with 30 scenes gives 4 s.
           double speed = ((double)counter*1000d) / (double)watch.elapsed(TimeUnit.MILLISECONDS);
           double period = mediaFile.getDuration().toSeconds() / (double)result.size();
           LOG.debug("Detected {} scenes (avg. length {}s) analyzing {} frames in {} ({} FPS}", result.size(),
                   format.format(period), counter, watch, format.format(speed));
       } finally {
           // Frees any frames still cached when the loop ends or exits early, then disposes the
           // pipeline.
           BufferReleaser.releaseAll(cache);
           Disposer.disposeQuietly(p);
       }
       
       return result;
    }
}
