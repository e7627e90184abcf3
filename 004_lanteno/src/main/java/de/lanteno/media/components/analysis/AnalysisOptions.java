package de.lanteno.media.components.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.ImageSizes;

/**
 * Immutable settings for one analysis run. Inconsistent combinations are rejected in the
 * constructor with IllegalStateException.
 */
public class AnalysisOptions {

    /**
     * One thread per available processor. The builder also uses this as an upper bound.
     */
    static final int defaultParallelism = Runtime.getRuntime().availableProcessors();

    private final boolean extractTechnicalMetadata;
    private final boolean computeThumbnails;
    private final ImageSizes thumbnailDimension;
    private final boolean extractKeyframes;
    private final ImageSizes keyframeTarget;
    private final ImageSizes keyframeGrid;
    private final int numKeyframes;
    private final int parallelism;

    public AnalysisOptions(boolean extractTechnicalMetadata,
                           boolean computeThumbnails,
                           ImageSizes thumbnailDimension,
                           boolean extractKeyframes,
                           ImageSizes keyframeTarget,
                           ImageSizes keyframeGrid,
                           int numKeyframes,
                           int parallelism) {
        // A thumbnail needs a target size.
        Preconditions.checkState(!computeThumbnails || thumbnailDimension != null, "computeThumbnails was set but thumbnail dimension is missing");
        // Keyframes need either a positive explicit count or both target and grid, from which
        // ItemAnalysisTask derives the count.
        Preconditions.checkState(!extractKeyframes || numKeyframes > 0 || (keyframeTarget != null && keyframeGrid!=null), "extractKeyframes was set but neither numKeyframes nor target and grid dimensions are set");
        // ForkJoinPool cannot be created with zero or negative parallelism.
        Preconditions.checkState(parallelism>0, "Parallelism has to be greater than 0");

        this.thumbnailDimension = thumbnailDimension;
        this.computeThumbnails = computeThumbnails;
        this.extractTechnicalMetadata = extractTechnicalMetadata;
        this.extractKeyframes = extractKeyframes;
        this.keyframeTarget = keyframeTarget;
        this.keyframeGrid = keyframeGrid;
        this.numKeyframes = numKeyframes;
        this.parallelism = parallelism;
    }

    public boolean isExtractTechnicalMetadata() {
        return extractTechnicalMetadata;
    }

    public boolean isComputeThumbnails() {
        return computeThumbnails;
    }

    public ImageSizes getThumbnailDimension() {
        return thumbnailDimension;
    }

    public boolean isExtractKeyframes() {
        return extractKeyframes;
    }

    public ImageSizes getKeyframeTarget() {
        return keyframeTarget;
    }

    public ImageSizes getKeyframeGrid() {
        return keyframeGrid;
    }

    public int getNumKeyframes() {
        return numKeyframes;
    }

    public int getParallelism() {
        return parallelism;
    }

    public static AnalysisOptionsBuilder builder() {
        return new AnalysisOptionsBuilder();
    }
}
