/*
 * Owns the program, vertex array and vertex buffer built by RectOverlay.buildRectRenderer, and
 * draws one rectangle with them. draw sets the width and height uniforms, uploads corners from
 * RectOverlay.computeVertices, then passes the triangle-fan mode with 0 and 4 to setUniform.
 * drawFullScreen repeats only that last step.
 */
package de.lanteno.media.player.hwaccel;

import de.lanteno.base.Disposable;
import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.codec.Rect;
import de.lanteno.media.av.opengl.BufferObject;
import de.lanteno.media.av.opengl.BufferTarget;
import de.lanteno.media.av.opengl.BufferUsage;
import de.lanteno.media.av.opengl.PrimitiveMode;
import de.lanteno.media.av.opengl.ShaderProgram;
import de.lanteno.media.av.opengl.VertexArray;

class RectRenderer implements Disposable {

    final ShaderProgram program;
    final VertexArray vertexArray;
    final BufferObject vertexBuffer;

    RectRenderer(ShaderProgram program, VertexArray vertexArray, BufferObject vertexBuffer) {
        this.program = program;
        this.vertexArray = vertexArray;
        this.vertexBuffer = vertexBuffer;
    }


    void draw(Rect rect, Dimension2 size) {
        program.use();
        program.uniform("width").set((float) rect.width);
        program.uniform("height").set((float) rect.height);

        vertexBuffer.bind();
        float[] vtx = RectOverlay.computeVertices(rect, size);
        // Replaces the buffer with the 20 floats of four five-float vertices; the vertex array
        // already reads from this buffer.
        vertexBuffer.upload(BufferTarget.GL_ARRAY_BUFFER, vtx, BufferUsage.GL_DYNAMIC_DRAW);
        vertexBuffer.unbind();

        vertexArray.bind();
        program.setUniform(PrimitiveMode.GL_TRIANGLE_FAN, 0, 4);
        vertexArray.unbind();
        program.unuse();
    }

    void drawFullScreen() {

        // Uploads nothing, so it draws whatever vertices and uniforms the last draw left.
        program.use();
        vertexArray.bind();
        program.setUniform(PrimitiveMode.GL_TRIANGLE_FAN, 0, 4);
        vertexArray.unbind();
        program.unuse();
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
