/*
 * Whether a Library2 represents a project or an event.
 */
package de.lanteno.apple.clip;

public enum LibraryKind {
    PROJECT,
    EVENT;
}
