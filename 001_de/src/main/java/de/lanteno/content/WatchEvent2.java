/*
 * A watcher notification: the affected node and what happened to it.
 */
package de.lanteno.content;

public interface WatchEvent2 {

    FsNode getEntry();

    WatchEventKind getKind();
}
