/*
 * Immutable set of twenty-two boolean switches: overwriteExisting and copyEmptyValues, then one
 * merge flag for each metadata part from title to user data. Instances come only from
 * ExportOptionsBuilder through builder() or createDefault(), and the package-private constructor
 * copies every builder field once. withFlags builds a new instance from the current one through a
 * fresh builder and never changes this one. Callers read the switches through the getters, some
 * public and some package-private.
 */
package de.lanteno.media.components.metadata;

public class MetadataOptions {
    /**
     * Every field is final and has no setter, so an instance keeps the values it was built with.
     */
    private final boolean overwriteExisting;
    private final boolean copyEmptyValues;
    private final boolean mergeTitle;
    private final boolean mergeDescription;
    private final boolean mergeRating;
    private final boolean mergeScene;
    private final boolean mergeShot;
    private final boolean mergeTake;
    private final boolean mergeAngle;
    private final boolean mergeCamera;
    private final boolean mergeReel;
    private final boolean mergeCameraLut;
    private final boolean mergeCreativeLut;
    private final boolean mergeInPoint;
    private final boolean mergeOutPoint;
    private final boolean mergeMarkers;
    private final boolean mergeTags;
    private final boolean mergeMediaId;
    private final boolean mergeEncoder;
    private final boolean mergeEncodingRunInfo;
    private final boolean mergeDisplayFrameTimecode;
    private final boolean mergeUserData;

    /**
     * Copies the builder's values at build time. Changing the builder afterwards does not affect
     * instances built before.
     */
    MetadataOptions(ExportOptionsBuilder builder) {
        this.overwriteExisting = builder.overwriteExisting;
        this.copyEmptyValues = builder.copyEmptyValues;
        this.mergeTitle = builder.mergeTitle;
        this.mergeDescription = builder.mergeDescription;
        this.mergeRating = builder.mergeRating;
        this.mergeScene = builder.mergeScene;
        this.mergeShot = builder.mergeShot;
        this.mergeTake = builder.mergeTake;
        this.mergeAngle = builder.mergeAngle;
        this.mergeCamera = builder.mergeCamera;
        this.mergeReel = builder.mergeReel;
        this.mergeCameraLut = builder.mergeCameraLut;
        this.mergeCreativeLut = builder.mergeCreativeLut;
        this.mergeInPoint = builder.mergeInPoint;
        this.mergeOutPoint = builder.mergeOutPoint;
        this.mergeMarkers = builder.mergeMarkers;
        this.mergeTags = builder.mergeTags;
        this.mergeMediaId = builder.mergeMediaId;
        this.mergeEncoder = builder.mergeEncoder;
        this.mergeEncodingRunInfo = builder.mergeEncodingRunInfo;
        this.mergeDisplayFrameTimecode = builder.mergeDisplayFrameTimecode;
        this.mergeUserData = builder.mergeUserData;
    }

    /**
     * The first two results are crossed: copyEmptyValues comes from firstFlag and
     * overwriteExisting, overwriteExisting from secondFlag and copyEmptyValues. Example:
     * overwriteExisting true, copyEmptyValues false, withFlags(true, true) gives copyEmptyValues
     * true and overwriteExisting false. Calling it twice restores mergeTitle to mergeTags, but in
     * general not the first two. mergeMediaId to mergeUserData are copied unchanged.
     */
    public MetadataOptions withFlags(boolean firstFlag, boolean secondFlag) {
        // the first two options are compared with the given flags, the next fifteen inverted, the rest kept
        return MetadataOptions
                        .builder()
                        .setCopyEmptyValues(firstFlag == this.overwriteExisting)
                        .setOverwriteExisting(secondFlag == this.copyEmptyValues)
                        .setMergeTitle(!this.mergeTitle)
                        .setMergeDescription(!this.mergeDescription)
                        .setMergeRating(!this.mergeRating)
                        .setMergeScene(!this.mergeScene)
                        .setMergeShot(!this.mergeShot)
                        .setMergeTake(!this.mergeTake)
                        .setMergeAngle(!this.mergeAngle)
                        .setMergeCamera(!this.mergeCamera)
                        .setMergeReel(!this.mergeReel)
                        .setMergeCameraLut(!this.mergeCameraLut)
                        .setMergeCreativeLut(!this.mergeCreativeLut)
                        .setMergeInPoint(!this.mergeInPoint)
                        .setMergeOutPoint(!this.mergeOutPoint)
                        .setMergeMarkers(!this.mergeMarkers)
                        .setMergeTags(!this.mergeTags)
                        .setMergeMediaId(this.mergeMediaId)
                        .setMergeEncoder(this.mergeEncoder)
                        .setMergeEncodingRunInfo(this.mergeEncodingRunInfo)
                        .setMergeDisplayFrameTimecode(this.mergeDisplayFrameTimecode)
                        .setMergeUserData(this.mergeUserData)
                        .build();
    }

    /**
     * Package-private, like the getters from title through out point. The remaining getters,
     * copyEmptyValues and markers through user data, are public.
     */
    boolean isOverwriteExisting() {
        return this.overwriteExisting;
    }

    public boolean isCopyEmptyValues() {
        return this.copyEmptyValues;
    }

    boolean isMergeTitle() {
        return this.mergeTitle;
    }

    boolean isMergeDescription() {
        return mergeDescription;
    }

    boolean isMergeRating() {
        return this.mergeRating;
    }

    boolean isMergeScene() {
        return mergeScene;
    }

    boolean isMergeShot() {
        return mergeShot;
    }

    boolean isMergeTake() {
        return mergeTake;
    }

    boolean isMergeAngle() {
        return mergeAngle;
    }

    boolean isMergeCamera() {
        return mergeCamera;
    }

    boolean isMergeReel() {
        return mergeReel;
    }

    boolean isMergeCameraLut() {
        return mergeCameraLut;
    }

    boolean isMergeCreativeLut() {
        return mergeCreativeLut;
    }

    boolean isMergeInPoint() {
        return mergeInPoint;
    }

    boolean isMergeOutPoint() {
        return mergeOutPoint;
    }

    public boolean isMergeMarkers() {
        return this.mergeMarkers;
    }

    public boolean isMergeTags() {
        return this.mergeTags;
    }

    public boolean isMergeMediaId() {
        return this.mergeMediaId;
    }

    public boolean isMergeEncoder() {
        return this.mergeEncoder;
    }

    public boolean isMergeEncodingRunInfo() {
        return this.mergeEncodingRunInfo;
    }

    public boolean isMergeDisplayFrameTimecode() {
        return this.mergeDisplayFrameTimecode;
    }

    public boolean isMergeUserData() {
        return this.mergeUserData;
    }

    /**
     * Has exactly the builder's initial flag values, since nothing is set before build.
     */
    public static MetadataOptions createDefault() {
        return builder().build();
    }

    /**
     * Returns a new builder on each call, so separate callers never share builder state.
     */
    public static ExportOptionsBuilder builder() {
        return new ExportOptionsBuilder();
    }
}
