/*
 * Kinds of change a watcher reports: creation, modification or removal.
 */
package de.lanteno.content;

public enum WatchEventKind {
    CREATED,
    MODIFIED,
    REMOVED
}
