/*
 * Callback interface invoked with a SampleCoalescer and a FrameData.
 */
package de.lanteno.media.av.filter;

public interface FrameVisitor {
    void visit(SampleCoalescer creator, FrameData data);
}
