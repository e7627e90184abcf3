/*
 * Callback that a pipeline traversal applies to each element in turn.
 */
package de.lanteno.media.av.pipeline;

@FunctionalInterface
public interface ElementVisitor {

    void visit(StreamFilterHost element);

}
