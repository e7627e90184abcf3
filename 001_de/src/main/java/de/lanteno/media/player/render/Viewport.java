package de.lanteno.media.player.render;

import de.lanteno.media.av.Bitmap;

public class Viewport extends Bitmap
{
	public Viewport(int width, int height)
	{
		super(width, height);
	}
}
