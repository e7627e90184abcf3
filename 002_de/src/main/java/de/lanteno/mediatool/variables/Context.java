package de.lanteno.mediatool.variables;

/**
 * The contexts where a variable can be used. This used to manage availability of variables.
 */
public enum Context {
    /**
     * Batch rename context.
     */
    BATCH_RENAME(true),
    /**
     * Transcoding context.
     */
    TRANSCODING(true),
    /**
     * EXPORT_MARKERS_AS_STILLS context.
     */
    EXPORT_MARKERS_AS_STILLS(true),
    /**
     * EXPORT_SELECTION_AS_STILLS context.
     */
    EXPORT_SELECTION_AS_STILLS(true),
    /**
     * Batch image transform context.
     */
    BATCH_IMAGE_TRANSFORM(true),
    /**
     * Subclip transcoding context.
     */
    SUBCLIP_TRANSCODING(true),
    /** Video Media Type */
    VIDEO,
    /** Audio Media Type */
    AUDIO,
    /** Image Media Type */
    IMAGE,
    /** Text Media Type */
    TEXT,
    /** Media Application Type */
    APPLICATION;

    //--- instance attributes ----------------------------------------------------------------------------------------

    private final boolean primary;

    //--- public constructors ----------------------------------------------------------------------------------------

    /**
     * Non-primary context.
     */
    private Context() {
        // Used by the media-type constants, which are not primary. Only the six task contexts
        // above pass true.
        this(false);
    }

    /**
     * Create context, primary or not.
     */
    private Context(boolean primary) {
        this.primary = primary;
    }

    //--- public methods ---------------------------------------------------------------------------------------------

    public boolean isPrimary() {
        // ContextUtils.primaryContext accepts a set only if it holds exactly one primary context.
        return primary;
    }
}
