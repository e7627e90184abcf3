/*
 * Width and height tagged as a viewport size for render stages.
 */
package de.lanteno.media.player.render;

import de.lanteno.media.av.Dimension2;

public class Viewport extends Dimension2
{
	public Viewport(int width, int height)
	{
		super(width, height);
	}
}
