/*
 * Darkens the bars above and below the video once a target display ratio is set, by drawing two
 * half-transparent rectangles over each frame with a WidescreenFillRenderer. setOutput stores the
 * ratio, start clears it, and process passes the buffer through, retained, whether or not it
 * draws. configure must run before process because it creates the fill renderer and enables
 * blending.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.Rect;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.opengl.BlendFactor;
import de.lanteno.media.av.opengl.Capability;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.player.Renderer;
import de.lanteno.media.player.filter.DecoderConfig;
import de.lanteno.media.player.filter.PassthroughBase;
import de.lanteno.media.player.osx.RenderSize;

public class LetterboxOverlay extends PassthroughBase implements Renderer {

    private static final String FILL_COLOR_DEFINE = "#define FILL_COLOR vec4(0.0, 0.0, 0.0, 0.5)";
    private WidescreenFillRenderer fill;

    private volatile AspectRatio scale;

    @Override
    public VideoTrack configure(VideoTrack view) {

        fill = new WidescreenFillRenderer(
                FILL_COLOR_DEFINE
        );

        GL.enable(Capability.GL_BLEND);
        // Source-alpha blending lets the 0.5 alpha of FILL_COLOR darken the video underneath to
        // half instead of covering it.
        GL.blendFunc(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA);


        return view;
    }

    @Override
    public MediaBuffer process(MediaBuffer buffer) {
        // Read once into a local so the null check and all the math below use one ratio even if
        // setOutput runs meanwhile.
        AspectRatio scale = this.scale;
        if (scale == null) {
            return buffer.retain();
        }

        RenderSize renderSize = buffer.get(RenderSize.class);

        DecoderConfig frameConfig = buffer.get(DecoderConfig.class);
        FrameParams frameParams = buffer.get(FrameParams.class);
        float frameHeight = frameParams.getDisplayHeight() * frameConfig.scale;
        float frameY = frameHeight * frameConfig.settings.y;
        float frameYSize = frameY + frameConfig.format.height;

        // height of one letterbox bar for the target aspect ratio, in render pixels
        float maxHeightSw = (frameParams.getDisplayHeight() - (frameParams.getDisplayWidth() / scale.floatValue())) * 0.5f;
        // Example: a 1920x1080 display with ratio 2.4 gives (1080 - 1920 / 2.4) * 0.5 = 140 before
        // this scale; a ratio narrower than the display makes it negative, and the clamps below
        // turn both bars to zero.
        maxHeightSw *= frameConfig.scale;
        int bottomHeight = Math.max(0, Math.round(maxHeightSw - frameY));
        // The bars shrink by how far the frame is shifted: frameY trims one bar, the space left
        // above the frame trims the other, and neither goes below zero.
        int topHeight = Math.max(0, Math.round(maxHeightSw - (frameHeight - frameYSize)));


        int wzLPos = (renderSize.width - frameConfig.format.width) / 2;
        float wzRPosF = (renderSize.height - frameConfig.format.height) / 2f;

        int wzWidth = frameConfig.format.width;
        int wzHeight = frameConfig.format.height;

        // With the y-up mapping of computeVertices this rect starts at the lower edge of the
        // centred area; floor here and ceil below push an odd half pixel outward.
        fill.draw(new Rect(wzLPos, (int) Math.floor(wzRPosF), wzWidth,  topHeight), renderSize);
        fill.drawFullScreen();

        fill.draw(new Rect(wzLPos, ((int) Math.ceil(wzRPosF) + wzHeight) - bottomHeight, wzWidth, bottomHeight), renderSize);
        fill.drawFullScreen();

        return buffer.retain();
    }

    @Override
    public void setOutput(AspectRatio displayRatio) {
        scale = displayRatio;
    }

    @Override
    public void start() {
        scale = null;
    }

    @Override
    public boolean isActive() {
        return scale != null;
    }

    @Override
    public void dispose() {
        if (fill != null) {
            fill.dispose();
        }
    }

    static String loadShaderSource(String classResource) {
        return readResource(classResource);
    }
}
