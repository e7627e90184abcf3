/*
 * Contract for one pipeline step: render adapts the stream description when the scene changes, and
 * renderBuffer processes each frame's buffer.
 */
package de.lanteno.media.player.render;

import de.lanteno.base.Disposable;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MethodMarker;
import de.lanteno.media.av.streams.VideoStream;

public interface RenderStage extends Disposable {

    VideoStream render(VideoStream vs);

    @MethodMarker
    MediaBuffer renderBuffer(MediaBuffer buffer);
}
