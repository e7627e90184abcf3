package de.lanteno.base;

/**
 * Something that brings its state up to date on request.
 */
public interface Refreshable {

    void refresh();
}
