/*
 * Draws one solid-colour rectangle given in render-area pixels, with a fill colour fixed at
 * construction by a #define line. The constructor compiles the program and wires a vertex array to
 * read three-float positions from its buffer. draw overwrites that buffer with the rectangle's
 * four corners and passes the fan mode on. drawFullScreen repeats that last step without a new
 * upload. Shader loading comes from LetterboxOverlay's static helpers.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.base.Disposable;
import de.lanteno.jni.FloatPointer;
import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.codec.Rect;
import de.lanteno.media.av.opengl.BufferObject;
import de.lanteno.media.av.opengl.BufferTarget;
import de.lanteno.media.av.opengl.BufferUsage;
import de.lanteno.media.av.opengl.DataType;
import de.lanteno.media.av.opengl.PrimitiveMode;
import de.lanteno.media.av.opengl.ShaderAttribute;
import de.lanteno.media.av.opengl.ShaderProgram;
import de.lanteno.media.av.opengl.VertexArray;
import de.lanteno.media.av.opengl.VertexAttribute;

class WidescreenFillRenderer implements Disposable {


    private static final String WIDESCREEN_VS_PATH = "de/lanteno/media/player/hwaccel/widescreen_vs.glsl";
    private static final String WIDESCREEN_FS_PATH = "de/lanteno/media/player/hwaccel/widescreen_fs.glsl";

    final ShaderProgram program;
    final VertexArray vertexArray;
    final BufferObject vertexBuffer;

    WidescreenFillRenderer(String colorDefine) {

        // #version has to come first, so the colour define sits between it and the shader body.
        String fs = "#version 150\n" +
                colorDefine + "\n" + LetterboxOverlay.loadShaderSource(WIDESCREEN_FS_PATH);
        String vs = LetterboxOverlay.readResource(WIDESCREEN_VS_PATH);
        program = ShaderProgram.create(vs, fs);
        program.use();

        float[] vertices = new float[(int) (12 * FloatPointer.ELEMENT_SIZE)];
        vertexBuffer = BufferObject.create(BufferTarget.GL_ARRAY_BUFFER, vertices, BufferUsage.GL_DYNAMIC_DRAW);
        // Binding the buffer before the vertex array gets its attribute ties in_Position to this
        // buffer.
        vertexBuffer.bind();

        vertexArray = VertexArray.create();
        vertexArray.bind();

        ShaderAttribute position = program.attribute("in_Position");
        // Positions only, three floats per vertex, tightly packed; unlike the rect shaders there
        // are no width or height uniforms and no rect coordinates.
        vertexArray.setAttribute(position, new VertexAttribute(3, DataType.GL_FLOAT, false, (int) (3 * FloatPointer.ELEMENT_SIZE), 0));
        program.unuse();
    }


    void draw(Rect rect, Dimension2 renderSize) {
        program.use();
        vertexBuffer.bind();

        float[] vtx2 = computeVertices(rect, renderSize);
        // Twelve floats, the four corners in fan order.
        vertexBuffer.upload(BufferTarget.GL_ARRAY_BUFFER, vtx2, BufferUsage.GL_DYNAMIC_DRAW);
        vertexBuffer.unbind();

        vertexArray.bind();
        program.setUniform(PrimitiveMode.GL_TRIANGLE_FAN, 0, 4);
        vertexArray.unbind();
        program.unuse();
    }

    void drawFullScreen() {
        // No upload here, so it redraws the corners from the last draw.
        program.use();
        vertexArray.bind();
        program.setUniform(PrimitiveMode.GL_TRIANGLE_FAN, 0, 4);
        vertexArray.unbind();
        program.unuse();
    }


    // maps the pixel rectangle to normalized device coordinates, four corners for a triangle fan
    private static float[] computeVertices(Rect rect, Dimension2 size) {
        // Example: a 1280x720 area with rect x 320, y 0, width 640, height 140 gives corners from
        // (-0.5, -1) to (0.5, about -0.611).
        float wzWidth = rect.width * (2f / size.width);
        float wzHeight = rect.height * (2f / size.height);
        float wzXPos = rect.x * (2f / size.width) - 1;
        float wzYPos = rect.y * (2f / size.height) - 1;

        return new float[]{
            wzXPos, wzYPos, 0.0f,
            wzXPos + wzWidth, wzYPos, 0.0f,
            wzXPos + wzWidth, wzYPos + wzHeight, 0.0f,
            wzXPos, wzYPos + wzHeight, 0.0f

        };
    }

    @Override
    public void dispose() {
        if (program != null) {
            program.dispose();
        }
        if (vertexBuffer != null) {
            vertexBuffer.dispose();
        }
        if (vertexArray != null) {
            vertexArray.dispose();
        }
    }
}
