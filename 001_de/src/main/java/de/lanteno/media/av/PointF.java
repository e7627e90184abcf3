/*
 * An immutable two-dimensional point with float coordinates, value-based equality and a readable
 * toString.
 */
package de.lanteno.media.av;

public class PointF 
{
    public final float x;
    public final float y;
    
    public PointF()
    {
    	this(0,0);
    }
    
    public PointF(final float x, final float y)
    {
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
		// Requires the exact class, so an instance of a subclass is never equal to a PointF.
		if (getClass() != obj.getClass())
			return false;
		PointF other = (PointF) obj;
		if (x != other.x)
			return false;
		if (y != other.y)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "x: " + x + ", y:" + y;
	}
	
	
}
