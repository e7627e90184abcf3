/*
 * Creates and fills GL buffer objects from float arrays.
 */
package de.lanteno.media.av.opengl;

import de.lanteno.jni.Library;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexBuffer extends GlObject {

	private VertexBuffer(int handle) {
		super(handle);
	}

	/**
	 * Binds, uploads and then unbinds, so GL_ARRAY_BUFFER is left at 0 afterwards.
	 */
	public static VertexBuffer create(BufferTarget target, float[] data, BufferUsage usage) {
		int id = GL.genBuffer();
		VertexBuffer buffer = new VertexBuffer(id);
		buffer.bind();
		buffer.upload(target, data, usage);
		buffer.unbind();
		return new VertexBuffer(id);
	}

	/**
	 * The size in bytes is data.length times floatSize; for example, 6 floats of 4 bytes each
	 * upload 24 bytes. The data goes to whatever buffer is currently bound to target.
	 */
	public void upload(BufferTarget target, float[] data, BufferUsage usage) {
		FloatBuffer buffer = ByteBuffer.allocateDirect((int) (data.length * Library.floatSize)).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.rewind();
		buffer.put(data);
		// Rewinds after put so GL reads from position 0 rather than from the end of the data.
		buffer.rewind();
		GL.bufferData(target, data.length * Library.floatSize, buffer, usage);
	}

	public void bind() {
		GL.bindBuffer(BufferTarget.GL_ARRAY_BUFFER, handle);
	}

	public void unbind() {
		GL.bindBuffer(BufferTarget.GL_ARRAY_BUFFER, 0);
	}

	@Override
	public void dispose() {
		GL.deleteBuffer(handle);
	}

}
