package de.lanteno.ui;

import javax.swing.border.LineBorder;

/**
 * Line of the given thickness, in the edge color of {@link EdgeShadowBorder}, with rounded or
 * square corners.
 */
public class RoundedBorder extends LineBorder
{
	public RoundedBorder(int thickness, boolean roundedCorners)
	{
		super(EdgeShadowBorder.edgeColor, thickness, roundedCorners);
	}
}
