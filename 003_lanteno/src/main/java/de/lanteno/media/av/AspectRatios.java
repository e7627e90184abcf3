/*
 * Combines a resolution's inverted size ratio with a second ratio; ratioBetween takes that second
 * ratio from another resolution.
 */
package de.lanteno.media.av;

public class AspectRatios
{
	public static AspectRatio ratioFromGeometry(final Resolution2 resolution, final AspectRatio par)
	{
		return AspectRatio.fromRatio(AspectRatio.fromSize(resolution).inverse().multiply(par));
	}

	public static AspectRatio ratioBetween(Resolution2 r1, Resolution2 r2)
	{
		return ratioFromGeometry(r1, r2.getAspectRatio());
	}

}
