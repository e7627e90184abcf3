/*
 * Chooses whether a folder watch also extends into subfolders.
 */
package de.lanteno.content;

public enum WatchDepth {
    RECURSIVE,
    NON_RECURSIVE
}
