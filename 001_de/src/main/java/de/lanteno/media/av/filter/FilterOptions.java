/*
 * Extends Filter with getters for the attributes a conversion filter exposes: target pixel format,
 * source and target color matrix and color range, and target width and height; process is
 * redeclared unchanged.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;

public interface FilterOptions extends Filter {

	public Attribute2<PixelFormat> getTargetFormat();
	
	public Attribute2<ColorMatrix> getSourceMatrix();

	public Attribute2<ColorMatrix> getTargetMatrix();

	public Attribute2<ColorRange2> getSourceRange();
	
	public Attribute2<ColorRange2> getTargetRange();

	public Attribute2<Integer> getTargetWidth();

	public Attribute2<Integer> getTargetHeight();

	@Override
	public MediaBuffer process(MediaBuffer input);

}
