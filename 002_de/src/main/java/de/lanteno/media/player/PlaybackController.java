/*
 * Takes a video track as its source and consumes media buffers. getService looks up an additional
 * capability by its class, and the controller is disposable.
 */
package de.lanteno.media.player;

import de.lanteno.base.Disposable;
import de.lanteno.media.codec.BufferConsumer;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.VideoTrack;

public interface PlaybackController extends Disposable, BufferConsumer {

    void setSource(VideoTrack context);

    @Override
    void accept(MediaBuffer buffer);

    <T> T getService(Class<T> clazz);
}
