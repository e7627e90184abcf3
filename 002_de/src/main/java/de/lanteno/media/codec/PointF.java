/*
 * Immutable float point with value-based equality and hashing; the no-argument constructor gives
 * the origin.
 */
package de.lanteno.media.codec;

public class PointF {
	public final float x;
	public final float y;
	
	public PointF() {
		this(0.0f, 0.0f);
	}
	
	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(x);
		result = prime * result + Float.floatToIntBits(y);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PointF other = (PointF) obj;
		// Compares with ==, so a point with a NaN coordinate equals only itself by reference.
		return x == other.x && y == other.y;
	}

	@Override
	public String toString() {
		return "x: " + x + ", y:" + y;
	}
}
