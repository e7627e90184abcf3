/*
 * Wraps a GL vertex array object: create allocates its name, bind and unbind select it, and
 * setAttribute records attribute layouts in it.
 */
package de.lanteno.media.av.opengl;

public class VertexArray extends GLObject {

	protected VertexArray(int handle) {
		super(handle);
	}

	public static VertexArray create() {
		return new VertexArray(GL.genVertexArray());
	}

	/**
	 * GL records this attribute in whichever vertex array is bound, and reads it from the bound
	 * array buffer at the layout's byte offset.
	 */
	public void setAttribute(Attribute2 attribute, AttributeLayout layout) {
		GL.enableVertexAttribArray(attribute.location);
		GL.vertexAttribPointerOffset(attribute.location, layout.getSize(), layout.getType(), layout.isNormalized(), layout.getStride(), layout.getOffset());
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
