/*
 * Wraps a GL vertex array object, which records attribute layouts.
 */
package de.lanteno.media.av.opengl;

public class VertexArray extends GlObject {

	protected VertexArray(int handle) {
		super(handle);
	}

	public static VertexArray create() {
		return new VertexArray(GL.genVertexArray());
	}

	/**
	 * Enables the attribute location and sets its layout from dimensions, as an offset into the
	 * buffer bound to GL_ARRAY_BUFFER. So the vertex array and the source VertexBuffer must both
	 * be bound before the call.
	 */
	public void bindAttribute(FFmpegTrack attribute, Dimensions2 dimensions) {
		GL.enableVertexAttribArray(attribute.location);
		GL.vertexAttribPointerOffset(attribute.location, dimensions.size(), dimensions.type(), dimensions.normalized(), dimensions.stride(), dimensions.offset());
	}

	public void bind() {
		GL.bindVertexArray(handle);
	}

	public void unbind() {
		GL.bindVertexArray(0);
	}

	@Override
	public void dispose() {
		GL.deleteVertexArray(handle);
	}

}
