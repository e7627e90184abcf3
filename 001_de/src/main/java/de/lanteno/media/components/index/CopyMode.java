/*
 * Choices for how CopyPlan.resolveTarget handles copying a source onto a target.
 */
package de.lanteno.media.components.index;

public enum  CopyMode {
    OVERWRITE,
    OVERWRITE_IF_NEWER,
    OVERWRITE_IF_DIFFERENT_SIZE,
    RENAME,
    SKIP
}
