package de.lanteno.media.codec;

/** The mode metadata is handled with during copy-by-reference operations. */
public enum MetadataMode {
    /** Metadata that is passed on to derived buffers. */
    PROPAGATE,
    /** Metadata that cannot be changed on builders created from a source buffer. */
    CHECK
}
