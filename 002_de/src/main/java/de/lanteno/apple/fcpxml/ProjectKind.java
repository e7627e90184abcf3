package de.lanteno.apple.fcpxml;

/**
 * The two kinds a ProjectDefinition can be created with.
 */
public enum ProjectKind {

    PROJECT,
    EVENT
}
