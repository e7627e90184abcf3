/*
 * Collects flags for a MetadataOptions and hands them over in build. Each setter stores one flag
 * and returns the builder, so calls can be chained, and a later call for the same flag wins over
 * an earlier one. The builder holds plain mutable state with no checks, and any combination of
 * flags is accepted. setAll gives every flag one value in a single call, after which single
 * setters can adjust individual flags.
 */
package de.lanteno.media.components.metadata;

public class ExportOptionsBuilder {
    /**
     * Defaults: overwriteExisting, copyEmptyValues and mergeMediaId to mergeUserData start false.
     * mergeTitle to mergeTags start true.
     */
    boolean overwriteExisting = false;
    /**
     * Like overwriteExisting, this is not a per-field flag, but setAll still changes it.
     */
    boolean copyEmptyValues = false;
    boolean mergeTitle = true;
    boolean mergeDescription = true;
    boolean mergeRating = true;
    boolean mergeScene = true;
    boolean mergeShot = true;
    boolean mergeTake = true;
    boolean mergeAngle = true;
    boolean mergeCamera = true;
    boolean mergeReel = true;
    boolean mergeCameraLut = true;
    boolean mergeCreativeLut = true;
    boolean mergeInPoint = true;
    boolean mergeOutPoint = true;
    boolean mergeMarkers = true;
    boolean mergeTags = true;
    /**
     * These last five merge flags are the only ones that start false.
     */
    boolean mergeMediaId = false;
    boolean mergeEncoder = false;
    boolean mergeEncodingRunInfo = false;
    boolean mergeDisplayFrameTimecode = false;
    boolean mergeUserData = false;

    /**
     * Stores the value and returns this builder; no other field is touched.
     */
    public ExportOptionsBuilder setCopyEmptyValues(boolean value) {
        this.copyEmptyValues = value;

        return this;
    }

    /**
     * Stores the value and returns this builder; the merge flags are independent of it.
     */
    public ExportOptionsBuilder setOverwriteExisting(boolean value) {
        this.overwriteExisting = value;

        return this;
    }

    /**
     * The per-field setters from here on share one pattern: each assigns exactly its own flag and
     * returns this builder for chaining.
     */
    public ExportOptionsBuilder setMergeTitle(boolean value) {
        this.mergeTitle = value;

        return this;
    }

    public ExportOptionsBuilder setMergeDescription(boolean value) {
        this.mergeDescription = value;

        return this;
    }

    public ExportOptionsBuilder setMergeRating(boolean value) {
        this.mergeRating = value;

        return this;
    }

    public ExportOptionsBuilder setMergeScene(boolean value) {
        this.mergeScene = value;

        return this;
    }

    public ExportOptionsBuilder setMergeShot(boolean value) {
        this.mergeShot = value;

        return this;
    }

    public ExportOptionsBuilder setMergeTake(boolean value) {
        this.mergeTake = value;

        return this;
    }

    public ExportOptionsBuilder setMergeAngle(boolean value) {
        this.mergeAngle = value;

        return this;
    }

    public ExportOptionsBuilder setMergeCamera(boolean value) {
        this.mergeCamera = value;

        return this;
    }

    public ExportOptionsBuilder setMergeReel(boolean value) {
        this.mergeReel = value;

        return this;
    }

    public ExportOptionsBuilder setMergeCameraLut(boolean value) {
        this.mergeCameraLut = value;

        return this;
    }

    public ExportOptionsBuilder setMergeCreativeLut(boolean value) {
        this.mergeCreativeLut = value;

        return this;
    }

    public ExportOptionsBuilder setMergeInPoint(boolean value) {
        this.mergeInPoint = value;

        return this;
    }

    public ExportOptionsBuilder setMergeOutPoint(boolean value) {
        this.mergeOutPoint = value;

        return this;
    }

    public ExportOptionsBuilder setMergeMarkers(boolean value) {
        this.mergeMarkers = value;

        return this;
    }

    public ExportOptionsBuilder setMergeTags(boolean value) {
        this.mergeTags = value;

        return this;
    }

    /**
     * Needed to turn media id merging on, since it defaults to false.
     */
    public ExportOptionsBuilder setMergeMediaId(boolean value) {
        this.mergeMediaId = value;

        return this;
    }

    public ExportOptionsBuilder setMergeEncoder(boolean value) {
        this.mergeEncoder = value;

        return this;
    }

    public ExportOptionsBuilder setMergeEncodingRunInfo(boolean value) {
        this.mergeEncodingRunInfo = value;

        return this;
    }

    public ExportOptionsBuilder setMergeDisplayFrameTimecode(boolean value) {
        this.mergeDisplayFrameTimecode = value;

        return this;
    }

    /**
     * Needed to turn user data merging on, since it defaults to false.
     */
    public ExportOptionsBuilder setMergeUserData(boolean value) {
        this.mergeUserData = value;

        return this;
    }

    /**
     * Sets all twenty-two flags to one value. For example, setAll(false).setMergeTitle(true) leaves
     * only mergeTitle true.
     */
    public ExportOptionsBuilder setAll(boolean value) {
        // setAll(true) also turns on copyEmptyValues and overwriteExisting, not just the merge
        // flags, so callers who want only merging must switch those two back off afterwards.
        this.copyEmptyValues = value;
        this.overwriteExisting = value;
        this.mergeTitle = value;
        this.mergeDescription = value;
        this.mergeRating = value;
        this.mergeScene = value;
        this.mergeShot = value;
        this.mergeTake = value;
        this.mergeAngle = value;
        this.mergeCamera = value;
        this.mergeReel = value;
        this.mergeCameraLut = value;
        this.mergeCreativeLut = value;
        this.mergeInPoint = value;
        this.mergeOutPoint = value;
        this.mergeMarkers = value;
        this.mergeTags = value;
        this.mergeMediaId = value;
        this.mergeEncoder = value;
        this.mergeEncodingRunInfo = value;
        this.mergeDisplayFrameTimecode = value;
        this.mergeUserData = value;

        return this;
    }

    /**
     * The MetadataOptions constructor receives this builder itself, and its package-private fields
     * are readable from that class in the same package.
     */
    public MetadataOptions build() {
        return new MetadataOptions(this);
    }
}
