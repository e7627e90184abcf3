package de.lanteno.media.player.osx;

import de.lanteno.media.codec.MediaBuffer;

/**
 * Called while the renderer's CGL context is current and its framebuffer bound.
 */
public interface FrameRenderedListener {
   /**
    * Called after a frame has been rendered by the {@link CglVideoRenderer}.
    * <p>
    * The rendered frame is released by the caller once this method returns.
    *
    * @param source Video frame that was drawn
    * @param out Video frame rendered by this renderer
    */
   void onFrameRendered(MediaBuffer source, MediaBuffer out);
}
