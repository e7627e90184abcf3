/*
 * Gathers AnalysisOptions settings through chained setters, then passes all of them to the
 * AnalysisOptions constructor in build(), where the consistency checks run. The defaults are:
 * recursive collection on, every step off, no explicit keyframe count, no proxy targets, and one
 * worker per available processor.
 */
package de.lanteno.media.components.preanalyze;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.components.proxy.ProxyDescriptor;
import de.lanteno.media.components.target.ProxyTarget;

import java.util.Set;

public class AnalysisOptionsBuilder {

    private boolean collectAll = true; // default is everything

    private boolean extractMetadata;

    private boolean computeThumbnails;

    private Dimension2 thumbnailSize;

    private boolean extractKeyframes;

    private Dimension2 targetSize;

    private Dimension2 gridSize;

    private int numKeyframes = 0;

    private boolean createProxies;

    private ProxyDescriptor proxyDescriptor;

    private Set<ProxyTarget> proxyTargets;

    /**
     * Defaults to the processor count that AnalysisOptions reads once.
     */
    private int parallelism = AnalysisOptions.AVAILABLE_PROCESSORS;


    /**
     * Traverse all subfolders recursively.
     */
    public AnalysisOptionsBuilder collectAll(boolean collect) {
        this.collectAll = collect;
        return this;
    }


    /**
     * Extract technical metadata.
     */
    public AnalysisOptionsBuilder extractMetadata(boolean extractMetadata) {
        this.extractMetadata = extractMetadata;
        return this;
    }


    public AnalysisOptionsBuilder computeThumbnails(
            boolean computeThumbnails) {

        this.computeThumbnails = computeThumbnails;
        return this;
    }


    /**
     * Is used to create only one thumbnail pre scaled as specified.
     */
    public AnalysisOptionsBuilder thumbnailSize(Dimension2 targetSize) {
        // Only the value is stored here. A missing size is rejected when build() runs and
        // computeThumbnails is true.
        this.thumbnailSize = targetSize;
        return this;
    }


    public AnalysisOptionsBuilder extractKeyframes(boolean extractKeyframes) {

        this.extractKeyframes = extractKeyframes;
        return this;
    }


    /**
     * Only used if numKeyframes is not set.
     */
    public AnalysisOptionsBuilder targetSize(Dimension2 targetSize) {
        this.targetSize = targetSize;
        return this;
    }


    public AnalysisOptionsBuilder gridSize(Dimension2 gridSize) {
        this.gridSize = gridSize;
        return this;
    }


    public AnalysisOptionsBuilder numKeyframes(int numKeyframes) {
        // Zero (the default) or a negative value leaves the frame count to be derived from
        // targetSize and gridSize.
        this.numKeyframes = numKeyframes;
        return this;
    }


    public AnalysisOptionsBuilder createProxies(boolean createProxies) {

        this.createProxies = createProxies;
        return this;
    }


    public AnalysisOptionsBuilder proxyDescriptor(
            ProxyDescriptor proxyDescriptor) {

        this.proxyDescriptor = proxyDescriptor;
        return this;
    }


    public AnalysisOptionsBuilder proxyTargets(
            Set<ProxyTarget> proxyTargets) {

        this.proxyTargets = proxyTargets;
        return this;
    }


    public AnalysisOptionsBuilder parallelism(int parallelism) {
        // Caps the request at the processor count; for example, 32 on an 8-processor machine
        // becomes 8. Values of zero or below pass through unchanged and are rejected when build()
        // runs.
        this.parallelism =
                Math.min(AnalysisOptions.AVAILABLE_PROCESSORS, parallelism);
        return this;
    }


    public AnalysisOptions build() {

        // Any failed consistency check surfaces here as IllegalStateException. Proxy targets that
        // were never set become an empty set, so AnalysisOptions always receives a non-null set.
        return new AnalysisOptions(collectAll, extractMetadata, computeThumbnails,
                thumbnailSize, extractKeyframes, targetSize, gridSize, numKeyframes, createProxies, proxyDescriptor,
                proxyTargets != null ? proxyTargets : Set.of(), parallelism
        );
    }
}
