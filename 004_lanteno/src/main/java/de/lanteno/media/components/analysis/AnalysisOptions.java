/*
 * Holds an immutable set of switches and sizes that decide which analysis steps run for each file:
 * technical metadata, thumbnails and keyframes, plus how many files are analysed at once. The
 * constructor checks that each enabled step has the values it needs and fails early otherwise, so
 * later code can read the getters without re-checking. Instances are usually made through the
 * builder returned by builder(), which fills in defaults.
 */
package de.lanteno.media.components.analysis;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.Dimension2;

public class AnalysisOptions {

    /**
     * Equals the number of processors the JVM reports, read once at class load; the builder uses
     * it both as the default parallelism and as the upper limit.
     */
    static final int defaultParallelism = Runtime.getRuntime().availableProcessors();

    private final boolean extractTechnicalMetadata;
    private final boolean computeThumbnails;
    private final Dimension2 thumbnailDimension;
    private final boolean extractKeyframes;
    private final Dimension2 keyframeTarget;
    private final Dimension2 keyframeGrid;
    private final int numKeyframes;
    private final int parallelism;

    public AnalysisOptions(boolean extractTechnicalMetadata,
                           boolean computeThumbnails,
                           Dimension2 thumbnailDimension,
                           boolean extractKeyframes,
                           Dimension2 keyframeTarget,
                           Dimension2 keyframeGrid,
                           int numKeyframes,
                           int parallelism) {
        // Guava's checkState throws IllegalStateException with this message, so a thumbnail
        // request without a target size never reaches the analysis tasks.
        Preconditions.checkState(!computeThumbnails || thumbnailDimension != null, "computeThumbnails was set but thumbnail dimension is missing");
        // Keyframes need either an explicit positive count or both a target and a grid; for
        // example numKeyframes 0 with a target but a null grid fails here, because the task would
        // otherwise divide by the grid's sides.
        Preconditions.checkState(!extractKeyframes || numKeyframes > 0 || (keyframeTarget != null && keyframeGrid!=null), "extractKeyframes was set but neither numKeyframes nor target and grid dimensions are set");
        // Rejects zero and negative values, which ForkJoinPool would not accept as a pool size.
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

    public Dimension2 getThumbnailDimension() {
        return thumbnailDimension;
    }

    public boolean isExtractKeyframes() {
        return extractKeyframes;
    }

    public Dimension2 getKeyframeTarget() {
        return keyframeTarget;
    }

    public Dimension2 getKeyframeGrid() {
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
