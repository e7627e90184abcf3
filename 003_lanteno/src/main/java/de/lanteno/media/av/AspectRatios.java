package de.lanteno.media.av;

public class AspectRatios
{
	/**
	 * Multiplies par by the resolution's height over width.
	 */
	public static AspectRatio2 ratioFromGeometry(final Resolution2 resolution, final AspectRatio2 par)
	{
		return AspectRatio2.fromRatio(AspectRatio2.fromSize(resolution).inverse().multiply(par));
	}

	public static AspectRatio2 ratioBetween(Resolution2 r1, Resolution2 r2)
	{
		return ratioFromGeometry(r1, r2.getAspectRatio());
	}

}
