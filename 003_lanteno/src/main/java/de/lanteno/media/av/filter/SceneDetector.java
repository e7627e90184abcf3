/*
 * Detects scene changes by turning each frame into per-channel histograms through a SceneAnalyzer
 * and measuring weighted distances between them. process2 flags a change when the distance to the
 * previous frame exceeds adjacentFrameThreshold, when a window's distance from its first frame
 * exceeds that window's threshold, or on the first frame if alwaysDetectFirstFrame is set. A
 * change within minDistance seconds of the last accepted one is ignored. Accepted changes go to
 * the callback and restart every window at the current frame. configure must run before process2,
 * since it creates the analyzer, windows and number format and stores the track.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.MethodMarker;
import de.lanteno.media.av.filter.FrameFilter.Decision;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.base.Pair;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.filter.SceneAnalyzer.Histogram;
import de.lanteno.media.av.filter.SceneAnalyzer.Histogram.Channel2;
import de.lanteno.media.av.filter.SceneAnalyzer.Signature;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.Timecode;

public class SceneDetector extends BaseFilter {
	
    /**
     * Chooses which histogram channels configure adds to the analyzer; weights of channels outside
     * the mode have no effect on distances.
     */
    public static enum ChannelMode {
        LUMA_ONLY (Channel2.Y),
        YRGB (Channel2.Y, Channel2.R, Channel2.G, Channel2.B),
        RGB (Channel2.R, Channel2.G, Channel2.B);

        private final Channel2[] channels;

        private ChannelMode(Channel2... channels) {
            this.channels = channels;
        }
    }
    
    /**
     * A time window of varying length.
     */
    public static class WindowConfig {
        private final float lowerBound;
        private final float upperBound;
        private final float threshold;

        /**
         * Compares the current frame with the first frame of the window while the window spans
         * more than lowerBound and at most upperBound seconds.
         * 
         * @param lowerBound analyze difference to previous frames lowerBound seconds ahead
         * @param upperBound forget previous frames when they are more than upperBound seconds away from currently processed frame
         * @param threshold total difference between start and current frame to trigger detection
         */
        public WindowConfig(float lowerBound, float upperBound, float threshold) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
            this.threshold = threshold;
        }

        public float getLowerBound() {
            return lowerBound;
        }
        
        public float getUpperBound() {
            return upperBound;
        }
        
        public float getThreshold() {
            return threshold;
        }
    }
    
    /**
     * Holds the histogram the analyzer reports for one frame; as an inner class it uses the
     * detector's distanceFunction and log.
     */
    private class FrameSignature {
        private Histogram channelSet;
        
        private FrameSignature() {
        }
        
        /**
         * Weights are normalized by the sum of all map values, not only those of channels present
         * in this histogram. With the defaults Y=2 and R=G=B=1 the sum is 5, giving Y 0.4 and each
         * colour 0.2, so in LUMA_ONLY mode the result is 0.4 times the luma distance. Channels
         * with a weight of zero or below, or with no weight, are skipped, and if none remain the
         * result is 0.
         */
        public double distanceTo(FrameSignature other, Map<Channel2, Float> channelWeights) {
            double result = 0;
            
            double sumWeights = 0;
            for (float weight : channelWeights.values()) {
                sumWeights += weight;
            }
            
            Map<Channel2, Float> normalized = new HashMap<>();
            for (Map.Entry<Channel2, Float> e : channelWeights.entrySet()) {
                final Channel2 c = e.getKey();
                final float w = e.getValue();
                if (w > 0) {
                    normalized.put(c, (float)(w / sumWeights));
                }
            }
            
            for (Channel2 c : this.channelSet.getChannelSet().getChannels()) {
                Float weight = normalized.get(c);
                if (weight != null) {
                    // Both histograms are normalized per channel before they are compared, using
                    // the current distanceFunction value.
                    double distance = this.channelSet.toSignature(c).normalize().distanceTo(other.channelSet.toSignature(c).normalize(), distanceFunction.getValue());

                    if (log.isTraceEnabled()) {
                        log.trace("Channel diff {}: {}", c, distance);
                    }
                    result += distance * weight;
                }
            }
            
            return result;
        }
    }
    
    public static class SceneChange {
    }

    public static interface SceneListener {
        public void sceneDetected(MediaBuffer videoFrame, SceneChange sceneChange);
    }

    private static Logger log = LoggerFactory.getLogger(SceneDetector.class);
    
    private VideoTrack picture;
    private SceneAnalyzer analyzer;
    /**
     * Signature of the frame processed just before the current one; it stays null until the first
     * frame after configure, which is how the first frame is recognized.
     */
    private FrameSignature previousSignature;
    private ChannelMode channelMode = ChannelMode.YRGB;

    private Attribute2<SceneListener> callback = Attributes2.create("callback", (SceneListener)null, false, SceneListener.class, this);
    private Attribute2<Signature.Distance> distanceFunction = Attributes2.create("distanceFunction", Signature.Distance.L1, false, Signature.Distance.class, this);
    private Attribute2<Float> adjacentFrameThreshold = Attributes2.create("adjacentFrameThreshold", 1f, false, Float.class, this);
    private Attribute2<Float> weightY = Attributes2.create("weightY", 2f, false, Float.class, this);
    private Attribute2<Float> weightR = Attributes2.create("weightR", 1f, false, Float.class, this);
    private Attribute2<Float> weightG = Attributes2.create("weightG", 1f, false, Float.class, this);
    private Attribute2<Float> weightB = Attributes2.create("weightB", 1f, false, Float.class, this);
    private Attribute2<Float> minDistance = Attributes2.create("minDistance", 0f, false, Float.class, this);
    /**
     * An empty list, the default, means no windows are created and only the adjacent-frame and
     * first-frame checks apply.
     */
    private Attribute2<List<WindowConfig>> windowConfigs = Attributes2.create("windowConfigs", new ArrayList<WindowConfig>(), false, List.class, this);
    private Attribute2<Boolean> alwaysDetectFirstFrame = Attributes2.create("alwaysDetectFirstFrame", true, false, Boolean.class, this);
    
    /**
     * Presentation time of the last accepted scene change; changes suppressed through minDistance
     * do not move it, so the gap is always measured from an accepted one.
     */
    private RationalTime lastSceneChange = null;
    
    /**
     * One Window2 per WindowConfig, created in configure and then reset or extended after each
     * frame.
     */
    private List<Window2> windows = new ArrayList<>();
    
    private NumberFormat numberFormat;

    public SceneDetector() {
    }

    public Attribute2<SceneListener> getCallback() {
        return callback;
    }

    public Attribute2<Signature.Distance> getDistanceFunction() {
        return distanceFunction;
    }

    public Attribute2<Float> getAdjacentFrameThreshold() {
        return adjacentFrameThreshold;
    }

    /**
     * Configure "windows" of frames that are compared against their first frame.
     * 
     * A window is evaluated only while its span exceeds the "lower bound" and does not exceed the "upper bound".
     * Frames more than "upper bound" seconds older than the current frame are dropped from the window, and all
     * windows restart at the current frame when a scene change is detected.
     */
    public Attribute2<List<WindowConfig>> getWindowConfigs() {
        return windowConfigs;
    }

    public Attribute2<Float> getWeightY() {
        return weightY;
    }

    public Attribute2<Float> getWeightR() {
        return weightR;
    }

    public Attribute2<Float> getWeightG() {
        return weightG;
    }

    public Attribute2<Float> getWeightB() {
        return weightB;
    }

    public Attribute2<Boolean> getAlwaysDetectFirstFrame() {
        return alwaysDetectFirstFrame;
    }
    
    public Attribute2<Float> getMinDistance() {
        return minDistance;
    }

    @Override
    public Decision configure(Track t) {
        // Default-locale formatter with at most two fraction digits, used only in trace output.
        numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        
        // Initialize minimum gap filter.
        lastSceneChange = null;

        // Initialize windows.
        for (WindowConfig config : this.windowConfigs.getValue()) {
            windows.add(new Window2(config));
        }

        // Configure analyzer.
        this.analyzer = new SceneAnalyzer();
        for (Channel2 c : this.channelMode.channels) {
            this.analyzer.getChannels().getValue().addChannel(c);
        }
        this.analyzer.configure(t);
        this.previousSignature = null;
        // The cast means a non-video track fails here with a ClassCastException.
        this.picture = (VideoTrack)t;

        return Decision.of(Action.APPLY, Delivery.DELAY);
    }

    @Override
    @MethodMarker
    public MediaBuffer process2(MediaBuffer videoFrame) {
        if (videoFrame == null) {
            return null;
        }
        
        final boolean withWindows = !this.windows.isEmpty();

        final FrameSignature currentSignature = new FrameSignature();
        // The listener is replaced for each frame, so the analyzer's result lands in this frame's
        // own signature object, which may then be kept as previousSignature and inside windows.
        this.analyzer.getCallback().setValue(b -> currentSignature.channelSet = b);

        // Run analyzer (which will call the above listener).
        MediaBuffer output = this.analyzer.process2(videoFrame);

        // PTS and timecode are read before the input frame is released; the timecode, in ticks of
        // the track frame rate, is used only for logging.
        final RationalTime pts = RationalTime.of(videoFrame.getPts());

        final Timecode timecode = Timecode.ofTicks(picture.getFrameRate(), pts.convertTo(picture.getFrameRate()).ticks);
        videoFrame.release();

        boolean sceneDetected = false;

        try {
            // Calculate weighted distances.
            Map<Channel2, Float> weights = new HashMap<Channel2, Float>();
            // The weight map is rebuilt for every frame, so changes to the weight attributes take
            // effect on the next frame.
            weights.put(Channel2.Y, this.weightY.getValue());
            weights.put(Channel2.R, this.weightR.getValue());
            weights.put(Channel2.G, this.weightG.getValue());
            weights.put(Channel2.B, this.weightB.getValue());

            final boolean firstFrame = this.previousSignature == null;
            // On the first frame there is nothing to compare against, so the adjacent distance is
            // 0 and only alwaysDetectFirstFrame can flag it.
            final double adjacentDistance = firstFrame ? 0d : currentSignature.distanceTo(previousSignature, weights);
            
            double windowDistance = 0d;
            
            boolean windowTriggered = false;
            Window2 triggeringWindow = null;
            if (withWindows) {
                // Only windows whose span is in range are compared with their anchor frame. The
                // first one to exceed its threshold triggers and ends the loop, so later windows
                // are not checked for this frame.
                for (Window2 w : windows) {
                    if (w.isInRange()) {
                        FrameSignature signature = withWindows ? w.getAnchorSignature() : null;                        
                        windowDistance = signature != null ? currentSignature.distanceTo(signature, weights) : 0;
                        float threshold = w.getConfig().getThreshold();

                        if (log.isTraceEnabled()) {
                            log.trace("PTS {}, {}, current size {}, effective threshold {}, diff {}", timecode.format(true), w, numberFormat.format(w.span()), threshold, numberFormat.format(windowDistance));
                        }
    
                        if (windowDistance > threshold) {
                            log.debug("Threshold of window {} exceeded {}", w, windowDistance);                        
                            windowTriggered = true;
                            triggeringWindow = w;
                            break;                    
                        }
                    }
                }
            }
            
            if (log.isTraceEnabled()) {
                log.trace("PTS {}, adj. diff {}", timecode.format(true), numberFormat.format(adjacentDistance));
            }

            final boolean adjacentThresholdExceeded = adjacentDistance > getAdjacentFrameThreshold().getValue();

            final boolean firstSceneTriggered = firstFrame && this.alwaysDetectFirstFrame.getValue();
            
            if (adjacentThresholdExceeded || windowTriggered || firstSceneTriggered) {
                // With minDistance 2 and the last change at 10.0 s, a candidate at 11.5 s (gap
                // 1.5) is ignored and one at 12.5 s is accepted; the default of 0 still rejects a
                // second change at the same PTS.
                if (lastSceneChange == null || pts.toSeconds() - lastSceneChange.toSeconds() > minDistance.getValue()) {            
                    log.debug("Detected scene change at {}, adj. thresh exc. = {}, win. thresh. exc. {}, triggering window {}", pts, adjacentThresholdExceeded, windowTriggered, triggeringWindow);
                    
                    this.lastSceneChange = pts;
                    
                    SceneChange sceneChange = new SceneChange();
                    if (this.callback.getValue() != null) {
                        // The listener receives the analyzer's output buffer, since the input
                        // frame has already been released.
                        this.callback.getValue().sceneDetected(output, sceneChange);
                    }
                    sceneDetected = true;
                } else {
                    log.debug("Ignoring scene change at {} due to min distance setting {}", pts, this.minDistance.getValue());
                }
            }
            
            
        } finally {
            // Runs even if the listener throws, so the next frame is still compared with this one.
            previousSignature = currentSignature;
        }

        if (withWindows) {
            for (Window2 w : windows) {
                // After an accepted change every window restarts at this frame; otherwise the
                // frame is appended and old frames are trimmed.
                if (sceneDetected) {
                    w.reset(pts, currentSignature);
                } else {
                    w.add(pts, currentSignature);
                }
            }
        }

        return MediaBufferBuilder.from(output)
                .create();
    }
    
    @Override
    public void dispose() {
        // dispose expects configure to have run, since the analyzer is created there.
        analyzer.dispose();
        super.dispose();
    }

    /**
     * Keeps the frames of one time window as PTS and signature pairs, oldest first; its first
     * frame is the anchor that the current frame is compared with.
     */
    private class Window2 {
        private final LinkedList<Pair<RationalTime,FrameSignature>> frames;
        private final WindowConfig config;
        /**
         * Set when add drops frames beyond the upper bound, and cleared by reset.
         */
        private boolean triggered;

        private Window2(WindowConfig config) {
            this.frames = new LinkedList<>();
            this.triggered = false;
            this.config = config;
        }

        public WindowConfig getConfig() {
            return config;
        }

        public boolean isTriggered() {
            return triggered;
        }

        public boolean isInRange() {
            // Evaluated while lowerBound < span <= upperBound; with bounds 0.5 and 2.0, a window
            // spanning 0.4 s is skipped and one spanning 1.2 s is compared.
            return span() > config.getLowerBound() && span() <= config.getUpperBound();
        }

        private double span() {
            // Seconds between the newest and oldest stored frame, or 0 with fewer than two frames,
            // so a fresh window is out of range whenever lowerBound is 0 or more.
            return frames.size() < 2 ? 0d : frames.getLast().first.toSeconds() - frames.getFirst().first.toSeconds();
        }

        public void reset(RationalTime pts, FrameSignature currentSignature) {
            if (log.isDebugEnabled()) {
                final Timecode timecode = Timecode.ofTicks(picture.getFrameRate(), pts.convertTo(picture.getFrameRate()).ticks);
                log.debug("Resetting window start to {}", timecode.format(true));
            }
            this.frames.clear();
            // The current frame becomes the only entry and the new anchor.
            this.frames.add(Pair.of(pts, currentSignature));
            this.triggered = false;
        }
        
        public FrameSignature getAnchorSignature() {
            return this.frames.isEmpty() ? null : this.frames.get(0).second;
        }

        public void add(RationalTime pts, FrameSignature currentSignature) {
            frames.add(Pair.of(pts, currentSignature));
            
            // Trimming walks from the front and stops at the first frame within upperBound,
            // relying on frames being added in ascending PTS order. With upperBound 1.0, stored
            // frames at 0.0, 0.5 and 1.0 s and a new frame at 1.2 s, only 0.0 is dropped (1.2 s
            // away) and the span becomes 0.7 s.
            ListIterator<Pair<RationalTime,FrameSignature>> it = frames.listIterator();
            while (it.hasNext()) {
                Pair<RationalTime, FrameSignature> e = it.next();
                if (pts.toSeconds() - e.first.toSeconds() > this.config.getUpperBound()) {
                    it.remove();
                    triggered = true;
                } else {
                    break;
                }
            }
            
            if (log.isTraceEnabled()) {
                RationalTime first = frames.get(0).first;
                log.trace("Window start now {}", Timecode.ofTicks(picture.getFrameRate(), first.convertTo(picture.getFrameRate()).ticks).format(true));
            }
        }

        @Override
        public String toString() {
            // Labels the window by its bounds in log messages, for example "Window 0.5 - 2.0".
            return new StringBuilder("Window ").append(this.config.getLowerBound()).append(" - ").append(this.config.getUpperBound()).toString();
        }
    }

}
