package de.lanteno.content;

/**
 * Options of a copy between a byte source and a byte sink.
 */
public enum CopyOption {
    /** overwrite an existing target; without it an existing target fails the copy */
    REPLACE_EXISTING,
    /** write to a temporary file beside the target and move it into place at the end */
    ATOMIC_TRANSFER,
    /** move the target into place atomically */
    ATOMIC_MOVE,
    /** create missing parent folders of the target */
    MKDIRS,
    /** hash the copied bytes with XXHash64; the job's result then holds the digest */
    COMPUTE_HASH
}
