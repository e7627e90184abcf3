/*
 * Pipeline element that runs as a Callable: call delegates to execute, so an executor can run it,
 * and completion exposes a Boolean attribute.
 */
package de.lanteno.media.av.pipeline.sink;

import de.lanteno.media.av.pipeline.MediaStreamSettings;
import de.lanteno.media.av.pipeline.NoPruneElement;
import de.lanteno.attribute.Attribute2;

import java.util.concurrent.Callable;

public interface PipelineTask extends NoPruneElement, MediaStreamSettings, Callable {

    Void execute();

    @Override
    default Object call() {
        return execute();
    }

    Attribute2<Boolean> completion();
}
