/*
 * Load phases of the archive plan list; the dialog uses them to drive its overlay and start
 * button.
 */
package de.lanteno.mediatool.archive;

enum ArchiveLoadState {
    LOADING,
    READY,
    ERROR
}
