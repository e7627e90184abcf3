/*
 * Options for FsNode.moveTo: replace an existing target, or move atomically.
 */
package de.lanteno.content;

public enum MoveOption {
    REPLACE_EXISTING,
    ATOMIC_MOVE
}
