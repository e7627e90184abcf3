/*
 * Holds the settings for one pre-analysis run and checks them once, in the constructor, so every
 * built instance satisfies its cross-field rules: thumbnails need a size, keyframe extraction
 * needs either a positive count or both target and grid sizes, and parallelism must be positive.
 * Instances are meant to come from the nested Builder, which supplies defaults, caps parallelism
 * at the processor count and replaces a null preset set with an empty one. PreAnalyzer and
 * ItemAnalyzer only read the values back through the getters.
 */
package de.lanteno.media.components.metadata.preanalyze;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.components.proxystorage.ProxyStoragePolicy;
import de.lanteno.media.components.transcode.Preset;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Set;

public class AnalyzeOptions {

    /**
     * Read once when the class loads; it is the Builder's default parallelism and the upper cap in
     * setParallelism.
     */
    private final static int processors = Runtime.getRuntime().availableProcessors();

    /**
     * PreAnalyzer passes this value as includeSubfolders, so true makes folders be walked
     * recursively and false collects only their direct files.
     */
    private boolean collectMetadata;
    private final boolean detectTypes;
    private final boolean computeThumbnails;
    private final Dimension2 thumbnailSize;
    private final boolean extractKeyframes;
    private final Dimension2 targetSize;
    private final Dimension2 gridSize;
    /**
     * When positive, ItemAnalyzer uses it as the keyframe count directly and ignores targetSize
     * and gridSize.
     */
    private final int numKeyframes;
    private final boolean proxyItems;
    private final ProxyStoragePolicy filter;
    private final Set<Preset> items;
    private final int parallelism;


    public AnalyzeOptions(boolean collectMetadata, boolean detectTypes, boolean computeThumbnails, Dimension2 thumbnailSize, boolean extractKeyframes, Dimension2 targetSize,
            Dimension2 gridSize, int numKeyframes, boolean proxyItems, ProxyStoragePolicy filter, @Nonnull Set<Preset> items, int parallelism) {

        // checkState throws IllegalStateException, so an invalid combination fails here;
        // ItemAnalyzer dereferences thumbnailSize, and the target and grid sizes, without null
        // checks.
        Preconditions.checkState(!computeThumbnails || (thumbnailSize != null), "computeThumbnails was set but thumbnail dimension is missing");
        // Either alternative is enough: numKeyframes 12 with no sizes passes, as does numKeyframes
        // 0 with both sizes set, while numKeyframes 0 with only a grid size fails.
        Preconditions.checkState(!extractKeyframes || (numKeyframes > 0 || (targetSize != null && gridSize != null)),
                "extractKeyframes was set but neither numKeyframes nor target and grid dimensions are set");
        Preconditions.checkState(parallelism > 0, "Parallelism has to be greater than 0");

        this.collectMetadata = collectMetadata;
        this.detectTypes = detectTypes;
        this.computeThumbnails = computeThumbnails;
        this.thumbnailSize = thumbnailSize;
        this.extractKeyframes = extractKeyframes;
        this.targetSize = targetSize;
        this.gridSize = gridSize;
        this.numKeyframes = numKeyframes;
        this.proxyItems = proxyItems;
        this.filter = filter;
        this.items = items;
        this.parallelism = parallelism;
    }


    public boolean isCollectMetadata() {
        return collectMetadata;
    }


    public boolean isDetectTypes() {
        return detectTypes;
    }


    public boolean isComputeThumbnails() {
        return computeThumbnails;
    }


    public Dimension2 getThumbnailSize() {
        return thumbnailSize;
    }


    public boolean isExtractKeyframes() {
        return extractKeyframes;
    }


    public Dimension2 getTargetSize() {
        return targetSize;
    }


    public Dimension2 getGridSize() {
        return gridSize;
    }


    public int getNumKeyframes() {
        return numKeyframes;
    }


    public boolean isProxyItems() {
        return proxyItems;
    }


    /**
     * Null makes ItemAnalyzer fall back to the registry's default policy.
     */
    @Nullable
    public ProxyStoragePolicy getFilter() {
        return filter;
    }


    @Nonnull
    public Set<Preset> getItems() {
        // Set.copyOf returns an unmodifiable copy, so callers cannot change the stored set through
        // it; it throws NullPointerException if the set holds a null element.
        return Set.copyOf(this.items);
    }


    public int getParallelism() {
        return parallelism;
    }


    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Metadata collection is on unless turned off, while every other flag starts false.
         */
        private boolean collectMetadata = true;
        private boolean detectTypes;
        private boolean computeThumbnails;
        private Dimension2 thumbnailSize;
        private boolean extractKeyframes;
        private Dimension2 targetSize;
        private Dimension2 gridSize;
        private int numKeyframes = 0;
        private boolean proxyItems;
        private ProxyStoragePolicy filter;
        private Set<Preset> items;
        private int parallelism = AnalyzeOptions.processors;


        public Builder setCollectMetadata(boolean collectMetadata) {
            this.collectMetadata = collectMetadata;
            return this;
        }


        public Builder setDetectTypes(boolean detectTypes) {
            this.detectTypes = detectTypes;
            return this;
        }


        public Builder setComputeThumbnails(boolean computeThumbnails) {
            this.computeThumbnails = computeThumbnails;
            return this;
        }


        public Builder setThumbnailSize(Dimension2 thumbnailSize) {
            this.thumbnailSize = thumbnailSize;
            return this;
        }


        public Builder setExtractKeyframes(boolean extractKeyframes) {
            this.extractKeyframes = extractKeyframes;
            return this;
        }


        public Builder setTargetSize(Dimension2 targetSize) {
            this.targetSize = targetSize;
            return this;
        }


        public Builder setGridSize(Dimension2 gridSize) {
            this.gridSize = gridSize;
            return this;
        }


        public Builder setNumKeyframes(int numKeyframes) {
            this.numKeyframes = numKeyframes;
            return this;
        }


        public Builder setProxyItems(boolean proxyItems) {
            this.proxyItems = proxyItems;
            return this;
        }


        public Builder setFilter(ProxyStoragePolicy filter) {
            this.filter = filter;
            return this;
        }


        public Builder setItems(Set<Preset> items) {
            this.items = items;
            return this;
        }


        public Builder setParallelism(int parallelism) {
            // Caps at the processor count: with 8 processors, 32 becomes 8 and 4 stays 4. Zero or
            // negative values pass through unchanged and are rejected by the constructor's check
            // when build runs.
            this.parallelism = Math.min(AnalyzeOptions.processors, parallelism);
            return this;
        }


        public AnalyzeOptions build() {
            // A null preset set becomes an empty set, so getItems never has to copy null.
            return new AnalyzeOptions(collectMetadata, detectTypes, computeThumbnails, thumbnailSize, extractKeyframes, targetSize, gridSize, numKeyframes, proxyItems, filter,
                    items != null ? items : Set.of(), parallelism);
        }

    }

}
