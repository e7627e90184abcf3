/*
 * Draws a navigator in the right margin while the scaled video is larger than the render area: a
 * bordered panel shaped like the frame and, inside it, a filled indicator for the visible part.
 * configure keeps the track and builds both RectRenderer instances from the same rect shaders with
 * different defines. process then draws the panel first and the indicator second, so the indicator
 * blends on top.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.jni.FloatPointer;
import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.PointF;
import de.lanteno.media.codec.Rect;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.opengl.BlendFactor;
import de.lanteno.media.av.opengl.BufferObject;
import de.lanteno.media.av.opengl.BufferTarget;
import de.lanteno.media.av.opengl.BufferUsage;
import de.lanteno.media.av.opengl.Capability;
import de.lanteno.media.av.opengl.DataType;
import de.lanteno.media.av.opengl.GL;
import de.lanteno.media.av.opengl.ShaderProgram;
import de.lanteno.media.av.opengl.VertexArray;
import de.lanteno.media.av.opengl.VertexAttribute;
import de.lanteno.media.player.filter.DecoderConfig;
import de.lanteno.media.player.filter.PassthroughBase;
import de.lanteno.media.player.osx.RenderSize;

public class RectOverlay extends PassthroughBase {

    /**
     * Set by configure; its getRefFrames, getDelay, getProfile and getLevel values feed the size
     * check and the indicator math.
     */
    private VideoTrack view;

    private static final int PANEL_WIDTH = 100;
    private static final int PANEL_MARGIN = 3;
    private static final String RECT_VS_PATH = "de/lanteno/media/player/hwaccel/rect_vs.glsl";
    private static final String RECT_FS_PATH = "de/lanteno/media/player/hwaccel/rect_fs.glsl";
    private RectRenderer panel;
    private RectRenderer indicator;

    @Override
    public VideoTrack configure(VideoTrack track) {
        view = track;

        panel = buildRectRenderer(
                "#version 150",
                "#define XOFF 2",
                "#define YOFF 2",
                "#define BORDER_COLOR vec4(1.0, 1.0, 1.0, 0.5)",
                "#define BG_COLOR vec4(0.0, 0.0, 0.0, 0.2)"
        );
        // The border and the fill use one colour, so the indicator shows as a solid block.
        indicator = buildRectRenderer(
                "#version 150",
                "#define XOFF 0",
                "#define YOFF 0",
                "#define BORDER_COLOR vec4(0.1, 0.35, 0.7, 0.8)",

                "#define BG_COLOR vec4(0.1, 0.35, 0.7, 0.8)"
        );

        GL.enable(Capability.GL_BLEND);
        GL.blendFunc(BlendFactor.GL_SRC_ALPHA, BlendFactor.GL_ONE_MINUS_SRC_ALPHA);
        return track;
    }

    @Override
    public MediaBuffer process(MediaBuffer buf) {

        RenderSize renderSize = buf.get(RenderSize.class);
        FrameParams frameParams = buf.get(FrameParams.class);
        DecoderConfig frameConfig = buf.get(DecoderConfig.class);

        // the navigator panel is only shown when the scaled video does not fit the render area
        if ((renderSize.width) < (Math.round(view.getRefFrames() * frameConfig.scale)) || renderSize.height < (Math.round(view.getDelay() * frameConfig.scale))) {
            // Panel content is 94 pixels wide, which is 100 minus a 3-pixel margin on each side,
            // and takes the height the frame's aspect ratio gives for that width.
            int panelHeight = frameParams.getAspectRatio().scaleHeight(PANEL_WIDTH - 2 * PANEL_MARGIN);
            Rect panelRect = computePanelRect(panelHeight, renderSize);
            panel.draw(
                    panelRect, renderSize);
            panel.drawFullScreen();

            // Factors from frame pixels to panel pixels; for example, a 1920-wide frame gives 94 /
            // 1920, about 0.049.
            float scaleX = (float) (PANEL_WIDTH - 2 * PANEL_MARGIN) / frameParams.getWidth();
            float scaleY = (float) panelHeight / frameParams.getHeight();

            Rect scaledRect =computeScaledRect(panelRect, frameConfig.format, frameConfig.settings, frameConfig.scale, scaleX, scaleY);

            indicator.draw(scaledRect, renderSize);
            indicator.drawFullScreen();

        }
        return buf.retain();
    }

    private RectRenderer buildRectRenderer(String... defines) {
        // #version and the defines go before the shader body, since GLSL accepts #version only
        // ahead of every other statement.
        StringBuilder fileSource = new StringBuilder();
        for (String define : defines) {
            fileSource.append(define).append("\n");
        }
        fileSource.append(readResource(RECT_FS_PATH));
        String vs = readResource(RECT_VS_PATH);
        ShaderProgram program = ShaderProgram.create(vs, fileSource.toString());
        program.use();
        float[] panelVtx = new float[(int) (20 * FloatPointer.ELEMENT_SIZE)];
        BufferObject panelBuffer = BufferObject.create(BufferTarget.GL_ARRAY_BUFFER, panelVtx, BufferUsage.GL_DYNAMIC_DRAW);
        panelBuffer.bind();
        VertexArray vertexArray = VertexArray.create();
        vertexArray.bind();
        vertexArray.setAttribute(program.attribute("in_Position"), new VertexAttribute(3, DataType.GL_FLOAT, false, (int) (5 * FloatPointer.ELEMENT_SIZE), 0));
        // Five floats per vertex: three position floats at offset 0, then two rect coordinates
        // right after them, matching computeVertices.
        vertexArray.setAttribute(program.attribute("in_RectCoordinate"), new VertexAttribute(2, DataType.GL_FLOAT, false, (int) (5 * FloatPointer.ELEMENT_SIZE), 3 * 4));
        program.unuse();
        return new RectRenderer(program, vertexArray, panelBuffer);
    }

    private Rect computeScaledRect(Rect main, Dimension2 trackSize, PointF offset, float scale, float cropScaleX, float cropScaleY) {

        // The indicator size is the track size divided by these zoom-scaled ratios, then mapped
        // into panel pixels by the crop factors.
        float dx = scale * ((float) view.getRefFrames() / view.getProfile());
        float dy = scale * ((float) view.getDelay() / view.getLevel());

        int xOffset = (int) ((offset.x) * (view.getProfile()) * cropScaleX);
        int yOffset = (int) ((offset.y) * (view.getLevel()) * cropScaleY);

        int width = (int) (trackSize.width / dx * cropScaleX);
        int height = (int) (trackSize.height / dy * cropScaleY);

        // Anchored at the top of the panel's inner area in the y-up layout, so yOffset moves it
        // down; main.height 59 and height 20 put it 3 + 33 pixels above main.y before the offset.
        return new Rect(main.x + PANEL_MARGIN + xOffset, main.y + PANEL_MARGIN + ((main.height - PANEL_MARGIN * 2) - height) - yOffset, width, height);

    }

    private Rect computePanelRect(int targetHeight, Dimension2 renderSize) {
        int margin = PANEL_MARGIN + PANEL_WIDTH;

        // Example: a 1280x720 render with targetHeight 53 gives x 1177, y 333 and height 59,
        // leaving 3 pixels at the right edge.
        return new Rect(renderSize.width - margin, (renderSize.height - targetHeight) / 2, PANEL_WIDTH, targetHeight + PANEL_MARGIN * 2);
    }


    // each vertex: position in normalized device coordinates, then the pixel offset within the rectangle
    static float[] computeVertices(Rect rect, Dimension2 size) {
        // Each pixel value maps as x / width * 2 - 1, so x 1177 in a 1280-wide area becomes 0.839;
        // the trailing pair stays in pixels, from 0,0 to width,height.
        float wzWidth = rect.width * (2f / size.width);
        float wzHeight = rect.height * (2f / size.height);
        float wzXPos = rect.x * (2f / size.width) - 1;
        float wzYPos = rect.y * (2f / size.height) - 1;

        return new float[]{
            wzXPos, wzYPos, 0.0f,
            0.0f, 0.0f,
            wzXPos + wzWidth, wzYPos, 0.0f,
            rect.width, 0.0f,
            wzXPos + wzWidth, wzYPos + wzHeight, 0.0f,
            rect.width, rect.height,
            wzXPos, wzYPos + wzHeight, 0.0f,
            0.0f, rect.height,
        };
    }

    @Override
    public void dispose() {
        if (panel != null) {
            panel.dispose();
            panel = null;
        }
        if (indicator != null) {
            indicator.dispose();
            indicator = null;
        }
    }


}
