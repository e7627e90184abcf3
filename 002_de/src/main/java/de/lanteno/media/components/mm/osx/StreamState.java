/*
 * Lifecycle states of a watched event stream, advanced by FSWatcher.
 */
package de.lanteno.media.components.mm.osx;

public enum StreamState
{
    CREATED, SCHEDULED, STARTED, INVALIDATED;
}
