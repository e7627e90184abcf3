/*
 * Ordered chain of elements that can be walked in either direction, extended with streams, bound
 * to a thread and queried for running state; it is Disposable.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.collect.ImmutableList;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.info.MediaTrack;

public interface Pipeline extends Disposable {

    /**
     * The order argument chooses whether the visitor runs from the first element to the last or
     * the reverse.
     */
    void traverse(ElementVisitor v, FlowOrder order);

    ImmutableList<? extends StreamFilterHost> getElements();

    <T extends NoConfigElement> T getSourceElement();

    <T extends NoPruneElement> T getSinkElement();

    void addStreams(MediaTrack... streams);

    <S extends MediaTrack> S insertStream(S stream, StreamFilterHost output);

    void setThread(Thread t);

    boolean isRunning();

    boolean isStopped();
}
