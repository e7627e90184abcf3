/*
 * Holds the settings for one pre-analysis run: whether folders are walked recursively, which steps
 * run (metadata, thumbnails, keyframes, proxies), and the sizes, proxy targets and worker count
 * those steps need. The constructor rejects combinations that would leave a step without its
 * inputs by throwing from Preconditions.checkState. Once an option has passed those checks,
 * ItemAnalysis reads the sizes it needs without its own null checks. Instances are normally made
 * through the builder returned by builder().
 */
package de.lanteno.media.components.preanalyze;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.components.proxy.ProxyDescriptor;
import de.lanteno.media.components.target.ProxyTarget;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AnalysisOptions {

    /**
     * Read once when the class loads. The builder uses it both as the default parallelism and as
     * the upper limit for any requested value.
     */
    static final int AVAILABLE_PROCESSORS =
            Runtime.getRuntime().availableProcessors();

    private boolean collectAll;

    private final boolean extractMetadata;

    private final boolean computeThumbnails; // prescaled thumbs

    private final Dimension2 thumbnailSize;

    private final boolean extractKeyframes;

    private final Dimension2 targetSize;

    private final Dimension2 gridSize;

    /**
     * When greater than zero, ItemAnalysis uses this count directly and ignores targetSize and
     * gridSize. Otherwise it derives the count from those two sizes.
     */
    private final int numKeyframes; // overrides above

    private final boolean createProxies;

    private final ProxyDescriptor proxyDescriptor;

    private final Set<ProxyTarget> proxyTargets;

    private final int parallelism;


    public AnalysisOptions(
            boolean collectAll,
            boolean extractMetadata,
            boolean computeThumbnails,
            Dimension2 thumbnailSize, boolean extractKeyframes,
            Dimension2 targetSize,
            Dimension2 gridSize,
            int numKeyframes,
            boolean createProxies,
            ProxyDescriptor proxyDescriptor,
            @Nonnull Set<ProxyTarget> proxyTargets, int parallelism) {

        // A thumbnail request needs a size. checkState throws IllegalStateException, not
        // IllegalArgumentException, when this fails.
        Preconditions
            .checkState(!computeThumbnails || thumbnailSize != null,
                    "computeThumbnails was set but thumbnail dimension is missing");

        // Keyframe extraction needs either a positive explicit count, or both a target size and a
        // grid size to derive one. For example, numKeyframes 0 with a null gridSize fails here.
        Preconditions.checkState(
                !extractKeyframes || numKeyframes > 0 || (targetSize != null
                        && gridSize != null),
                "extractKeyframes was set but neither numKeyframes nor target and grid dimensions are set");

        // The value later sizes a ForkJoinPool, which rejects parallelism of zero or below.
        Preconditions.checkState(parallelism > 0,
                "Parallelism has to be greater than 0");

        this.collectAll = collectAll;
        this.extractMetadata = extractMetadata;
        this.thumbnailSize = thumbnailSize;
        this.computeThumbnails = computeThumbnails;
        this.extractKeyframes = extractKeyframes;
        this.targetSize = targetSize;
        this.gridSize = gridSize;
        this.numKeyframes = numKeyframes;
        this.createProxies = createProxies;
        this.proxyDescriptor = proxyDescriptor;
        // The set is stored as passed. proxyTargets() returns a copy on every call.
        this.proxyTargets = proxyTargets;
        this.parallelism = parallelism;
    }


    public boolean isCollectAll() {
        return collectAll;
    }


    public boolean extractMetadata() {
        return extractMetadata;
    }


    public boolean computeThumbnails() {
        return computeThumbnails;
    }


    public Dimension2 thumbnailSize() {
        return thumbnailSize;
    }


    public boolean extractKeyframes() {
        return extractKeyframes;
    }


    public Dimension2 targetSize() {
        return targetSize;
    }


    public Dimension2 gridSize() {
        return gridSize;
    }


    public int numKeyframes() {
        return numKeyframes;
    }


    public boolean createProxies() {
        return createProxies;
    }


    /**
     * Null when no descriptor was given. ItemAnalysis then falls back to the activity factory's
     * default descriptor.
     */
    @Nullable
    public ProxyDescriptor proxyDescriptor() {
        return proxyDescriptor;
    }


    @Nonnull
    public Set<ProxyTarget> proxyTargets() {
        // Set.copyOf returns an unmodifiable set, so callers cannot change the stored targets
        // through the result. It throws NullPointerException if the set holds a null element.
        return Set.copyOf(proxyTargets);
    }


    public int parallelism() {
        return parallelism;
    }


    public static AnalysisOptionsBuilder builder() {
        return new AnalysisOptionsBuilder();
    }
}
