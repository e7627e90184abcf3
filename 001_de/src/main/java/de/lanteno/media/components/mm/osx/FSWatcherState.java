package de.lanteno.media.components.mm.osx;

/**
 * Life cycle of an FSWatcher's event stream: created, scheduled on a run loop, started.
 */
enum FSWatcherState {
    CREATED,
    SCHEDULED,
    STARTED
}
