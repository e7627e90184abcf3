package de.lanteno.media.av.opengl;

/**
 * How one vertex attribute lies in the bound array buffer: component count and type, stride and
 * byte offset.
 */
public class AttributeLayout {
	private final int size;
	private final AttribType type;
	private final boolean normalized;
	private final int stride;
	private final int offset;

	public AttributeLayout(int size, AttribType type, boolean normalized, int stride, int offset) {
		this.size = size;
		this.type = type;
		this.normalized = normalized;
		this.stride = stride;
		this.offset = offset;
	}

	public int getSize() {
		return size;
	}

	public AttribType getType() {
		return type;
	}

	public boolean isNormalized() {
		return normalized;
	}

	public int getStride() {
		return stride;
	}

	public int getOffset() {
		return offset;
	}
}
