/*
 * A sink that can run as a Callable: call returns whatever previousElement returns, declared as
 * Void. getStreamMultithreading exposes a Boolean attribute.
 */
package de.lanteno.media.av.pipeline.worker;

import de.lanteno.attribute.Attribute2;
import de.lanteno.media.av.pipeline.Sink;
import de.lanteno.media.av.pipeline.StreamInfo;

import java.util.concurrent.Callable;

public interface PipelineTask extends Sink, StreamInfo, Callable {

    Attribute2<Boolean> getStreamMultithreading();

    Void previousElement();

    @Override
    default Object call() {
        return previousElement();
    }
}
