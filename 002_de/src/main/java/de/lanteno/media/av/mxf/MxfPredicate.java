/*
 * Tests an MXF element, returning true when it is accepted.
 */
package de.lanteno.media.av.mxf;

public interface MxfPredicate {
    boolean accept(final MxfElement object);
}
