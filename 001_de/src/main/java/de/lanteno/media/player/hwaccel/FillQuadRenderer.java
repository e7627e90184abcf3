/*
 * Compiles a shader program whose fragment source is the version line, the caller's define line
 * and a shared fragment shader, and feeds it one position-only vertex buffer. Callers describe a
 * quad in framebuffer pixels. buildQuadVertices turns it into normalized device coordinates,
 * drawRect uploads and draws it as a four-vertex triangle fan, and draw repeats the fan with
 * whatever vertices were last uploaded. The program, vertex array and vertex buffer are created
 * together and released together by dispose.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.base.Disposable;
import de.lanteno.jni.Library;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Rect;
import de.lanteno.media.av.opengl.AttribType;
import de.lanteno.media.av.opengl.Attribute2;
import de.lanteno.media.av.opengl.AttributeLayout;
import de.lanteno.media.av.opengl.BufferTarget;
import de.lanteno.media.av.opengl.BufferUsage;
import de.lanteno.media.av.opengl.DrawMode;
import de.lanteno.media.av.opengl.ShaderProgram;
import de.lanteno.media.av.opengl.VertexArray;
import de.lanteno.media.av.opengl.VertexBuffer;

class FillQuadRenderer implements Disposable {
    private static final String vertexShaderPath = "de/lanteno/media/player/hwaccel/widescreen_vs.glsl";
    private static final String fragmentShaderPath = "de/lanteno/media/player/hwaccel/widescreen_fs.glsl";

    final ShaderProgram program;
    final VertexArray vertexArray;
    final VertexBuffer vertexBuffer;

    FillQuadRenderer(String aFillDefine) {
        // The version directive has to come first in GLSL, so the caller's define goes between it
        // and the loaded shader body.
        String fragmentSource = (
                "#version 150\n" +
                        aFillDefine + "\n" +
                        WidescreenOverlay.loadShaderSource(fragmentShaderPath));
        program = ShaderProgram.create(WidescreenOverlay.loadResource(vertexShaderPath), fragmentSource);
        program.use();
        float[] vertices = new float[(int) (Library.floatSize * 3 * 4)];
        vertexBuffer = VertexBuffer.create(BufferTarget.GL_ARRAY_BUFFER, vertices, BufferUsage.GL_DYNAMIC_DRAW);
        // The vertex buffer is bound before the vertex array records the position layout, so the
        // layout refers to this buffer. OpenGL attribute pointers capture whichever array buffer
        // is bound at that moment.
        vertexBuffer.bind();
        vertexArray = VertexArray.create();
        vertexArray.bind();
        Attribute2 attPosition = program.getAttribute("in_Position");
        // Each vertex is three tightly packed floats (x, y, z) starting at offset 0.
        vertexArray.setAttribute(attPosition,
                new AttributeLayout(3, AttribType.GL_FLOAT, false, (int) (Library.floatSize * 3), 0));

        program.unuse();
    }

    /**
     * Draws a quad for the given dimensions into a framebuffer of size <code>aFramebufferSize</code>.
     */
    void drawRect(Rect aRect, Dimension2 aFramebufferSize) {
        program.use();

        vertexBuffer.bind();
        float[] vertices = buildQuadVertices(aRect, aFramebufferSize);
        // The buffer contents are replaced on every call. The vertex array keeps its reference to
        // the buffer, so the buffer can be unbound before the array is bound.
        vertexBuffer.upload(BufferTarget.GL_ARRAY_BUFFER, vertices, BufferUsage.GL_DYNAMIC_DRAW);
        vertexBuffer.unbind();
        vertexArray.bind();
        program.draw(DrawMode.GL_TRIANGLE_FAN, 0, 4);
        vertexArray.unbind();
        program.unuse();
    }

    /**
     * Draws the vertices from the most recent drawRect again without uploading anything. With
     * blending enabled, a translucent fill is applied a second time.
     */
    void draw() {
        program.use();
        vertexArray.bind();
        program.draw(DrawMode.GL_TRIANGLE_FAN, 0, 4);
        vertexArray.unbind();
        program.unuse();
    }

    private static float[] buildQuadVertices(Rect aRect,
                                                    Dimension2 aFramebufferSize) {
        // Scales pixels to the -1..1 range, where 0 maps to -1. With a 640-wide framebuffer, x 160
        // and width 320 give x1 -0.5 and a right edge of 0.5.
        float width = (aRect.width * (2 / (float) aFramebufferSize.width));
        float height = (aRect.height * (2 / (float) aFramebufferSize.height));
        float x1 = (aRect.x * (2 / (float) aFramebufferSize.width)) - 1f;
        float y1 = (aRect.y * (2 / (float) aFramebufferSize.height)) - 1f;

        return new float[]{
                x1, y1, 0f,
                x1 + width, y1, 0f,
                x1 + width, y1 + height, 0f,
                x1, y1 + height, 0f,
        };
    }

    @Override
    public void dispose() {
        // The null checks let dispose run even if the constructor failed partway.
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
