package de.lanteno.base;

/**
 * Something that hands out its content on request (the licence content source hands out a stream
 * over its bytes).
 */
public interface ContentProvider {

    Object getContent();
}
