/*
 * Flags for opening a ByteSink: overwrite, append, create directories, or atomic write.
 */
package de.lanteno.content;

public enum WriteOption {
    OVERWRITE,
    APPEND,
    MKDIRS,
    ATOMIC
}
