/*
 * Holds a format dimension, a settings point and a scale in public final fields that the
 * constructor sets once.
 */
package de.lanteno.media.player.filter;

import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.codec.PointF;

public class DecoderConfig {
	public final Dimension2 format;
	public final PointF settings;
	public final float scale;

	public DecoderConfig(Dimension2 format, PointF settings, float scale) {
		this.format = format;
		this.settings = settings;
		this.scale = scale;
	}
}
