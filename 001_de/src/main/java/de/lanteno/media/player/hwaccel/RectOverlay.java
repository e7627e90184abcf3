/*
 * Draws a small preview box in one corner of the viewport when the scaled video does not fit: an
 * outer box shaped like the frame, and inside it a thick-bordered rect that marks which part of
 * the frame is currently visible. render builds two RectPass shader passes that differ only in
 * their preprocessor defines and turns on alpha blending. renderBuffer reads the Viewport,
 * FrameParameters and FrameLayout metadata of each buffer, sizes the outer box from the display
 * aspect ratio, maps the visible region's size and offset into box pixels, and draws both passes.
 * The videoInfo field is set at the start of each renderBuffer and is read by the side helpers, so
 * those helpers depend on that order.
 */
package de.lanteno.media.player.hwaccel;

import static java.lang.Math.ceil;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;

import de.lanteno.base.Disposable;
import de.lanteno.jni.Library;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PointF;
import de.lanteno.media.av.Rect;
import de.lanteno.media.av.opengl.AttribType;
import de.lanteno.media.av.opengl.AttributeLayout;
import de.lanteno.media.av.opengl.BlendFactor;
import de.lanteno.media.av.opengl.BufferTarget;
import de.lanteno.media.av.opengl.BufferUsage;
import de.lanteno.media.av.opengl.Capability;
import de.lanteno.media.av.opengl.DrawMode;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.ShaderProgram;
import de.lanteno.media.av.opengl.VertexArray;
import de.lanteno.media.av.opengl.VertexBuffer;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.player.render.AbstractRenderProgram;
import de.lanteno.media.player.hwaccel.FrameLayout;
import de.lanteno.media.player.render.Viewport;

/**
 * Overlays a small rectangle over the video frame.
 */
public class RectOverlay extends AbstractRenderProgram {
    /**
     * The longer side of the outer box in pixels. The box width is bigSide and its height is
     * smallSide.
     */
    private static final int MAX_STEP = 100;
    /**
     * Pixel gap between the box and the right and top edges of the viewport.
     */
    private static final int MARGIN = 8;
    private static final int THIN_BORDER = 1;
    private static final int THICK_BORDER = 2;

    private static final String rectVertexPath = "de/lanteno/media/player/hwaccel/rect_vs.glsl";
    private static final String rectFragmentPath = "de/lanteno/media/player/hwaccel/rect_fs.glsl";

    private RectPass borderPass;
    private RectPass fillPass;

    private FrameLayout videoInfo;
    /**
     * Vertical offset of the clean aperture in frame pixels. It is subtracted from the frame
     * height when scaling offsets and sizes. If a stream has no clean aperture, the earlier value
     * is kept.
     */
    private float startOffset = 0;

    @Override
    public VideoStream render(VideoStream aStream) {
        // Disposes passes left over from an earlier render call before new ones are compiled.
        dispose();
        CleanAperture pixelAspectRatio = aStream.getCleanAperture();
        if (pixelAspectRatio != null) {
            startOffset = (float) pixelAspectRatio.getVerticalOffset();
        }
        // The border pass draws a black fill at 0.5 alpha with a faint white one-pixel border. The
        // fill pass draws a transparent interior with a reddish two-pixel border.
        borderPass = createPass(
                "#version 150",
                "#define XOFF 0",
                "#define YOFF 0",
                "#define BORDER " + THIN_BORDER,
                "#define BORDER_COLOR vec4(1.0, 1.0, 1.0, 0.2)",
                "#define BG_COLOR vec4(0.0, 0.0, 0.0, 0.5)"
        );
        fillPass = createPass(
                "#version 150",
                "#define XOFF 0",
                "#define YOFF 0",
                "#define BORDER " + THICK_BORDER,
                "#define BORDER_COLOR vec4(0.8, 0.2, 0.2, 0.8)",
                "#define BG_COLOR vec4(0.0, 0.0, 0.0, 0.0)"
        );
        // Standard alpha blending, so the translucent colours from the defines mix with the video
        // underneath.
        GL.enable(Capability.GL_BLEND);
        GL.blendFunc(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA);
        return aStream;
    }

    @Override
    public MediaBuffer renderBuffer(MediaBuffer aBuffer) {
        Viewport viewport = aBuffer.getMetadata(Viewport.class);
        FrameParameters frameParameters = aBuffer.getMetadata(FrameParameters.class);
        videoInfo = aBuffer.getMetadata(FrameLayout.class);

        // If the viewport holds the whole scaled frame in both directions, everything is visible
        // and nothing is drawn.
        if (viewport.width >= (int) (frameWidth(frameParameters) * videoInfo.scale) &&
                viewport.height >= (int) (frameHeight(frameParameters) * videoInfo.scale)) {
            return aBuffer.retain();
        }

        // For rotated video the aspect ratio is inverted so the box matches the frame as it is
        // shown.
        AspectRatio aspectRatio = videoInfo.rotated ? frameParameters.getDisplayAspectRatio().inverse()
                : frameParameters.getDisplayAspectRatio();

        int bigSide, smallSide;
        // Landscape or square: the width is fixed at MAX_STEP and the height follows from the
        // ratio. Portrait: the height is fixed at MAX_STEP and the width follows.
        if (aspectRatio.floatValue() >= 1f) {
            bigSide = MAX_STEP;
            smallSide = aspectRatio.heightForWidth(bigSide);
        } else {
            smallSide = MAX_STEP;
            bigSide = aspectRatio.widthForHeight(smallSide);
        }
        Rect borderSize = computeBounds(bigSide, smallSide, viewport);
        borderPass.draw(borderSize.x, borderSize.y, borderSize.width, borderSize.height, THIN_BORDER, viewport);
        // The vertical pan offset is reduced by the aperture offset as a fraction of frame height
        // and is clamped at 0, so it never goes negative.
        PointF videoOffset = new PointF(videoInfo.offset.x, max(0, videoInfo.offset.y - startOffset / frameParameters.getHeight()));
        // The last two arguments convert frame pixels to box pixels, for example 100 / 1920
        // horizontally for an unrotated 1920-wide frame with bigSide 100.
        Rect innerSize = computeRect(frameParameters, borderSize, videoInfo.size,
                videoOffset, videoInfo.scale, (float) bigSide / shortSide(frameParameters),
                smallSide / (longSide(frameParameters) - startOffset));
        fillPass.draw(innerSize.x, innerSize.y, innerSize.width, innerSize.height, 0, viewport);

        return aBuffer.retain();
    }

    /**
     * Each argument line is joined with a newline ahead of the shared fragment shader, so the
     * version line must be the first argument.
     */
    private RectPass createPass(String... aLines) {
        StringBuilder builder = new StringBuilder();
        for (String line : aLines) {
            builder.append(line).append("\n");
        }
        String fragmentSource = builder.append(loadResource(rectFragmentPath)).toString();
        ShaderProgram program = ShaderProgram.create(loadResource(rectVertexPath), fragmentSource);
        program.use();

        /*
         * Attributes:
         * in_Position: x,y,z,
         * in_RectCoordinate: x,y
         */
        float[] vertices = new float[(int) (4 * (3 + 2) * Library.floatSize)];

        VertexBuffer vertexBuffer = VertexBuffer.create(BufferTarget.GL_ARRAY_BUFFER, vertices,
                BufferUsage.GL_DYNAMIC_DRAW);
        vertexBuffer.bind();
        VertexArray vertexArray = VertexArray.create();
        vertexArray.bind();
        // Each vertex is five floats: position xyz, then in_RectCoordinate at byte offset 12,
        // which is right after the three position floats.
        vertexArray.setAttribute(
                program.getAttribute("in_Position"),
                new AttributeLayout(3, AttribType.GL_FLOAT, false, (int) (Library.floatSize * (3 + 2)), 0));
        vertexArray.setAttribute(
                program.getAttribute("in_RectCoordinate"),
                new AttributeLayout(2, AttribType.GL_FLOAT, false, (int) (Library.floatSize * (3 + 2)), 12));
        program.unuse();
        return new RectPass(program, vertexArray, vertexBuffer);
    }

    /**
     * Computes the inner rect that marks the visible part of the frame within <code>aBounds</code>.
     */
    private Rect computeRect(FrameParameters aFrameParameters, Rect aBounds, Dimension2 aInputSize, PointF aVideoOffset,
                             float aZoomFactor, float aBoundsScaleH, float aBoundsScaleV) {
        // Zoom times the ratio of display size to stored size. Dividing the visible size in
        // viewport pixels by this value gives frame pixels. For example, zoom 2, equal sizes and
        // 1920 visible pixels give 960 frame pixels, and times 100/1920 that is ceil(50) = 50 box
        // pixels.
        float innerScaleX = aZoomFactor * ((float) frameWidth(aFrameParameters) / shortSide(aFrameParameters));
        float innerScaleY = aZoomFactor * ((float) frameHeight(aFrameParameters) /
                (longSide(aFrameParameters) - startOffset));
        int xOffset = (int) (aVideoOffset.x * shortSide(aFrameParameters) * aBoundsScaleH);
        int yOffset = (int) (aVideoOffset.y * longSide(aFrameParameters) * aBoundsScaleV);
        int innerWidth = (int) ceil(aInputSize.width / innerScaleX * aBoundsScaleH);
        int innerHeight = (int) ceil(aInputSize.height / innerScaleY * aBoundsScaleV);
        int innerX = (int) floor(aBounds.x + xOffset);
        // y grows upward in these coordinates, so the inner rect hangs from the top of the box and
        // moves down by the scaled offset.
        int innerY = (int) floor(aBounds.y + aBounds.height - innerHeight - yOffset);
        // Keeps the inner rect's origin from starting before the box's origin.
        innerX = max(aBounds.x, innerX);
        innerY = max(aBounds.y, innerY);
        innerWidth = min(aBounds.x + aBounds.width, innerWidth);
        innerHeight = min(aBounds.y + aBounds.height, innerHeight);
        return new Rect(innerX, innerY, innerWidth, innerHeight);
    }

    /**
     * Puts the box MARGIN pixels in from the right and top edges. With a 1920x1080 viewport, sides
     * 100 and 56 give a box at (1812, 1016).
     */
    private Rect computeBounds(int aBigSide, int aSmallSide, Dimension2 aInputSize) {
        int boundsX = aInputSize.width - (aBigSide + MARGIN);
        int boundsY = aInputSize.height - (aSmallSide + MARGIN);
        return new Rect(boundsX, boundsY, aBigSide, aSmallSide);
    }

    /**
     * Besides the NDC position, each vertex carries its corner in rect pixels, from (0,0) to
     * (aWidth,aHeight), so the shader can find the border. The fan draws only the first four
     * vertices.
     */
    private static float[] buildQuadVertices(int aX, int aY, int aWidth, int aHeight, Dimension2 aFramebufferSize) {
        float width = (aWidth * (2 / (float) aFramebufferSize.width));
        float height = (aHeight * (2 / (float) aFramebufferSize.height));
        float x1 = (aX * (2 / (float) aFramebufferSize.width)) - 1f;
        float y1 = (aY * (2 / (float) aFramebufferSize.height)) - 1f;

        return new float[]{
                x1,
                y1,
                0f,
                0f,
                0f,

                x1 + width,
                y1,
                0f,
                aWidth,
                0f,

                x1 + width,
                y1 + height,
                0f,
                aWidth,
                aHeight,

                x1,
                y1 + height,
                0f,
                0f,
                aHeight,

                x1,
                y1,
                0f,
                0f,
                aHeight,
        };
    }

    /**
     * When rotated, these swap width and height. shortSide and longSide use the stored frame size,
     * while frameWidth and frameHeight use the display size.
     */
    private int shortSide(FrameParameters aFrameParameters) {
        return videoInfo.rotated ? aFrameParameters.getHeight() : aFrameParameters.getWidth();
    }

    private int longSide(FrameParameters aFrameParameters) {
        return videoInfo.rotated ? aFrameParameters.getWidth() : aFrameParameters.getHeight();
    }

    private int frameWidth(FrameParameters aFrameParameters) {
        return videoInfo.rotated ? aFrameParameters.getDisplayHeight() : aFrameParameters.getDisplayWidth();
    }

    private int frameHeight(FrameParameters aFrameParameters) {
        return videoInfo.rotated ? aFrameParameters.getDisplayWidth() : aFrameParameters.getDisplayHeight();
    }

    /**
     * Releases both passes and forgets the layout. A later render call creates the passes again.
     */
    @Override
    public void dispose() {
        if (borderPass != null) {
            borderPass.dispose();
            borderPass = null;
        }
        if (fillPass != null) {
            fillPass.dispose();
            fillPass = null;
        }
        videoInfo = null;
    }

    /**
     * One shader pass of the overlay: draws a rect, grown on each side by the border width, with
     * the rect's pixel size passed to the shader as width and height.
     */
    private static final class RectPass implements Disposable {
        final ShaderProgram program;
        final VertexArray vertexArray;
        final VertexBuffer vertexBuffer;

        RectPass(ShaderProgram program, VertexArray vertexArray, VertexBuffer vertexBuffer) {
            this.program = program;
            this.vertexArray = vertexArray;
            this.vertexBuffer = vertexBuffer;
        }

        void draw(int aX, int aY, int aWidth, int aHeight, int aBorder, Dimension2 aFramebufferSize) {
            // Grows the rect by the border on every side. A rect at (10,20) of size 50x30 with
            // border 2 becomes a quad at (8,18) of size 54x34, and the width and height uniforms
            // get 54 and 34.
            int width = aWidth + 2 * aBorder;
            int height = aHeight + 2 * aBorder;
            program.use();
            program.getUniform("width").setFloat(width);
            program.getUniform("height").setFloat(height);
            vertexBuffer.bind();
            vertexBuffer.upload(BufferTarget.GL_ARRAY_BUFFER,
                    buildQuadVertices(aX - aBorder, aY - aBorder, width, height, aFramebufferSize), BufferUsage.GL_DYNAMIC_DRAW);
            vertexBuffer.unbind();
            vertexArray.bind();
            program.draw(DrawMode.GL_TRIANGLE_FAN, 0, 4);
            vertexArray.unbind();
            program.unuse();
        }

        @Override
        public void dispose() {
            program.dispose();
            vertexBuffer.dispose();
            vertexArray.dispose();
        }
    }
}
