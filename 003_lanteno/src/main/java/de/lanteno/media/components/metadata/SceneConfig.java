/*
 * A set of scene-detection parameters, exposed through getters only and created through Builder,
 * which starts from defaults and lets callers override single values before build. SceneDetector
 * reads it once per run: it takes the sizes for the two pixel-format branches, the crop fractions,
 * the histogram weights, the threshold, the distance metric and the window filters. DEFAULT holds
 * the plain builder defaults.
 */
package de.lanteno.media.components.metadata;

import com.google.common.collect.Lists;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.filter.SceneDetector.WindowConfig;
import de.lanteno.media.av.filter.SceneAnalyzer.Signature.Distance;

import java.util.List;

public class SceneConfig {

    /**
     * Public choice of histogram distance; each constant wraps one Distance that SceneDetector
     * hands to the histogram filter as its distance function.
     */
    public static enum Metric {
        MANHATTAN(Distance.L1),
        EMD(Distance.EMD),
        CHISQUARE(Distance.chiSquare);
        
        private final Distance distance;
        private Metric(Distance distance) {
            this.distance = distance;
        }
        
        public Distance getDistance() {
            return distance;
        }
    }
    
    /**
     * Built once at class load from an untouched Builder, so it carries the field defaults listed
     * there; its filters list is a mutable ArrayList reachable through getFilters.
     */
    public static final SceneConfig DEFAULT = new Builder().build();
    
    private Dimension2 analysisSize;
    private Dimension2 outputSize;
    private Metric metric;
    private float lumaWeight;
    private float chromaBlueWeight;
    private float chromaRedWeight;
    private float edgeWeight;
    private float motionWeight;
    /**
     * Fraction of the frame width removed before analysis: SceneDetector keeps in_w*(1-cropWidth),
     * so 0.2 keeps 80 percent, and 0.0 skips the crop on that axis.
     */
    private double cropWidth;
    private double cropHeight;
    /**
     * Passed to the histogram filter as its adjacent-frame threshold.
     */
    private float threshold;
    /**
     * Stored as given and not copied, so the list handed to the builder is the same list the
     * config returns.
     */
    private List<WindowConfig> filters;

    private SceneConfig(Dimension2 analysisSize, Dimension2 outputSize, Metric metric, float lumaWeight,
            float chromaBlueWeight, float chromaRedWeight, float edgeWeight, float motionWeight, double cropWidth,
            double cropHeight, float threshold, List<WindowConfig> filters) {
        this.analysisSize = analysisSize;
        this.outputSize = outputSize;
        this.metric = metric;
        this.lumaWeight = lumaWeight;
        this.chromaBlueWeight = chromaBlueWeight;
        this.chromaRedWeight = chromaRedWeight;
        this.edgeWeight = edgeWeight;
        this.motionWeight = motionWeight;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.threshold = threshold;
        this.filters = filters;
    }
    
    public Dimension2 getAnalysisSize() {
        return analysisSize;
    }
    public Dimension2 getOutputSize() {
        return outputSize;
    }
    public Metric getMetric() {
        return metric;
    }
    public float getLumaWeight() {
        return lumaWeight;
    }
    public float getChromaBlueWeight() {
        return chromaBlueWeight;
    }
    public float getChromaRedWeight() {
        return chromaRedWeight;
    }
    public float getEdgeWeight() {
        return edgeWeight;
    }
    public float getMotionWeight() {
        return motionWeight;
    }
    public double getCropWidth() {
        return cropWidth;
    }
    public double getCropHeight() {
        return cropHeight;
    }
    public float getThreshold() {
        return threshold;
    }
    public List<WindowConfig> getFilters() {
        return filters;
    }

    /**
     * Every setter returns this for chaining; build can be called repeatedly, and each call
     * snapshots the scalar fields into a new SceneConfig.
     */
    public static class Builder {
        /**
         * Default target sizes; SceneDetector adjusts each one to the video's display aspect ratio
         * before use.
         */
        private Dimension2 outputSize = new Dimension2(640, 360);
        private Dimension2 analysisSize = new Dimension2(320, 180);
        private Metric metric = Metric.MANHATTAN;
        /**
         * By default luma counts twice as much as each of the other weights.
         */
        private float lumaWeight = 2.0f;
        private float chromaBlueWeight = 1.0f;
        private float chromaRedWeight = 1.0f;
        private float edgeWeight = 1.0f;
        private float motionWeight = 1.0f;
        /**
         * Zero crop on both axes means SceneDetector adds no crop filter.
         */
        private double cropWidth = 0.0;
        private double cropHeight = 0.0;
        private float threshold = 0.5f;
        /**
         * Two default window configs, each added in order to the histogram filter; every config
         * built without setFilters shares this same list.
         */
        private List<WindowConfig> filters = Lists.newArrayList(
                new WindowConfig(     0f,  2f, .90f),
                new WindowConfig(  5.0f, 10f, .70f));
        
        public Builder setOutputSize(Dimension2 outputSize) {
            this.outputSize = outputSize;
            return this;
        }
        
        public Builder setAnalysisSize(Dimension2 analysisSize) {
            this.analysisSize = analysisSize;
            return this;
        }
        
        public Builder setMetric(Metric metric) {
            this.metric = metric;
            return this;
        }
        
        public Builder setLumaWeight(float lumaWeight) {
            this.lumaWeight = lumaWeight;
            return this;
        }
        
        public Builder setChromaBlueWeight(float chromaBlueWeight) {
            this.chromaBlueWeight = chromaBlueWeight;
            return this;
        }
        
        public Builder setChromaRedWeight(float chromaRedWeight) {
            this.chromaRedWeight = chromaRedWeight;
            return this;
        }
        
        public Builder setEdgeWeight(float edgeWeight) {
            this.edgeWeight = edgeWeight;
            return this;
        }
        
        public Builder setMotionWeight(float motionWeight) {
            this.motionWeight = motionWeight;
            return this;
        }
        
        public Builder setCropWidth(double cropWidth) {
            this.cropWidth = cropWidth;
            return this;
        }
        
        public Builder setCropHeight(double cropHeight) {
            this.cropHeight = cropHeight;
            return this;
        }
        
        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }
        
        public Builder setFilters(List<WindowConfig> filters) {
            this.filters = filters;
            return this;
        }
        
        /**
         * Passes the current field values to the private constructor; later setter calls do not
         * affect configs already built, except through the shared filters list.
         */
        public SceneConfig build() {
            return new SceneConfig(outputSize, analysisSize, metric, lumaWeight, chromaBlueWeight, chromaRedWeight,
                    edgeWeight, motionWeight, cropWidth, cropHeight, threshold, filters);
        }
    }
}
