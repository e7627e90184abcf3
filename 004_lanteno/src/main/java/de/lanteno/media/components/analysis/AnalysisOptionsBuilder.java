/*
 * Collects analysis settings through chained setters and turns them into an AnalysisOptions in
 * build(), where the constructor's checks run. Flags start false, sizes null and the keyframe
 * count 0. Parallelism defaults to the processor count and can only be lowered.
 */
package de.lanteno.media.components.analysis;

import de.lanteno.media.av.Dimension2;

public class AnalysisOptionsBuilder {

    private boolean technicalMetadata;
    private boolean computeThumbnails;
    private Dimension2 thumbnailDimension;
    private boolean extractKeyframes;
    private Dimension2 keyframeTarget;
    private Dimension2 keyframeGrid;
    /**
     * Zero means the task derives the keyframe count from the target and grid sizes instead.
     */
    private int numKeyframes = 0;
    private int parallelism = AnalysisOptions.defaultParallelism;

    public AnalysisOptionsBuilder setTechnicalMetadata(boolean technicalMetadata) {
        this.technicalMetadata = technicalMetadata;
        return this;
    }

    public AnalysisOptionsBuilder setComputeThumbnails(boolean computeThumbnails) {
        this.computeThumbnails = computeThumbnails;
        return this;
    }

    public AnalysisOptionsBuilder setThumbnailDimension(Dimension2 thumbnailDimension) {
        this.thumbnailDimension = thumbnailDimension;
        return this;
    }

    public AnalysisOptionsBuilder setExtractKeyframes(boolean extractKeyframes) {
        this.extractKeyframes = extractKeyframes;
        return this;
    }

    public AnalysisOptionsBuilder setKeyframeTarget(Dimension2 keyframeTarget) {
        this.keyframeTarget = keyframeTarget;
        return this;
    }

    public AnalysisOptionsBuilder setKeyframeGrid(Dimension2 keyframeGrid) {
        this.keyframeGrid = keyframeGrid;
        return this;
    }

    public AnalysisOptionsBuilder setNumKeyframes(int numKeyframes) {
        this.numKeyframes = numKeyframes;
        return this;
    }

    public AnalysisOptionsBuilder setParallelism(int parallelism) {
        // Caps the value at the processor count: with 8 processors, 16 becomes 8 and 4 stays 4.
        // Zero or negative values pass through unchanged and are rejected later by build().
        this.parallelism = Math.min(AnalysisOptions.defaultParallelism,parallelism);
        return this;
    }

    /**
     * The constructor's checks run only here, so invalid combinations surface when building rather
     * than in the setters.
     */
    public AnalysisOptions build() {
        return new AnalysisOptions(technicalMetadata, computeThumbnails, thumbnailDimension, extractKeyframes, keyframeTarget, keyframeGrid, numKeyframes, parallelism);
    }
}
