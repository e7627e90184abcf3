/*
 * Darkens bands at both ends of the visible video area so the picture looks cropped to the aspect
 * ratio held in clock. render compiles a FillQuadRenderer with a half-transparent black fill and
 * enables blending. renderBuffer then works out, from the frame metadata, zoom and pan, how much
 * of each band lies in the visible region. While clock is null the filter reports itself disabled
 * and passes buffers through without drawing.
 */
package de.lanteno.media.player.hwaccel;

import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.round;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.Rect;
import de.lanteno.media.av.opengl.BlendFactor;
import de.lanteno.media.av.opengl.Capability;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.player.StreamFilter;
import de.lanteno.media.player.render.AbstractRenderProgram;
import de.lanteno.media.player.hwaccel.FrameLayout;
import de.lanteno.media.player.render.Viewport;

public class WidescreenOverlay extends AbstractRenderProgram implements StreamFilter {
    /**
     * Black at 0.5 alpha. It is prefixed to the shared fill fragment shader.
     */
    private static final String FILL_SHADER_DEFINE = "#define FILL_COLOR vec4(0.0, 0.0, 0.0, 0.5)";

    private float startOffset = 0;

    private FillQuadRenderer fillQuad;
    /**
     * Written by setAspectRatio and reset and read on every renderBuffer call. Volatile so a change
     * is seen without locking.
     */
    private volatile AspectRatio clock;

    @Override
    public VideoStream render(VideoStream aStream) {
        dispose();
        CleanAperture pixelAspectRatio = aStream.getCleanAperture();
        if (pixelAspectRatio != null) {
            startOffset = (float) pixelAspectRatio.getVerticalOffset();
        }
        fillQuad = new FillQuadRenderer(FILL_SHADER_DEFINE);
        GL.enable(Capability.GL_BLEND);
        GL.blendFunc(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA);
        return aStream;
    }

    @Override
    public MediaBuffer renderBuffer(MediaBuffer aBuffer) {
        // No target ratio has been set, so nothing is drawn.
        if (clock == null) {
            return aBuffer.retain();
        }

        FrameParameters frameParameters = aBuffer.getMetadata(FrameParameters.class);
        Viewport viewport = aBuffer.getMetadata(Viewport.class);
        FrameLayout videoInfo = aBuffer.getMetadata(FrameLayout.class);

        // yTop is how far the visible region starts below the frame edge, in scaled pixels. The
        // pan offset is first reduced by the aperture offset and clamped at 0.
        float videoHeight = frameParameters.getDisplayHeight() * videoInfo.scale;
        float yTop = videoHeight * max(0, videoInfo.offset.y - startOffset / (float) frameParameters.getHeight());
        float yBottom = yTop + videoInfo.size.height;
        // The height of each band at the target ratio. Display 1920x1080 with ratio 2.4 gives
        // (1080 - 800) / 2 = 140, times the scale.
        float overlaySize = 0.5f * (frameParameters.getDisplayHeight()
                - frameParameters.getDisplayWidth() / clock.floatValue()) * videoInfo.scale;
        // A band shrinks by the amount of frame already hidden past its edge, and to 0 once the
        // hidden part is larger than the band.
        int topHeight = max(0, round(overlaySize - yTop));
        int bottomHeight = max(0, round(overlaySize - (videoHeight - yBottom)));

        // The video is centred. x uses integer division, while y stays fractional, so the first
        // band rounds down and the second rounds up.
        int x = (viewport.width - videoInfo.size.width) / 2;
        float y = (viewport.height - videoInfo.size.height) / 2f;
        int width = videoInfo.size.width;
        int height = videoInfo.size.height;
        fillQuad.drawRect(new Rect(x, (int) floor(y), width, topHeight), viewport);
        fillQuad.draw();
        fillQuad.drawRect(new Rect(x, (int) ceil(y) + height - bottomHeight, width, bottomHeight), viewport);
        fillQuad.draw();
        return aBuffer.retain();
    }

    @Override
    public void setAspectRatio(AspectRatio aClock) {
        clock = aClock;
    }

    @Override
    public void reset() {
        clock = null;
    }

    @Override
    public boolean isEnabled() {
        return clock != null;
    }

    @Override
    public void dispose() {
        if (fillQuad != null) {
            fillQuad.dispose();
            fillQuad = null;
        }
    }

    /**
     * Package-level access to loadResource for FillQuadRenderer.
     */
    static String loadShaderSource(String aPath) {
        return loadResource(aPath);
    }
}
