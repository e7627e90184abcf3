package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;

/**
 * A filter whose settings are exposed as attributes: pixel format, input and output color matrix,
 * two color range options, width and height.
 */
public interface FilterOptions extends Filter {

	public Attribute2<PixelFormat> getFormatOption();
	
	public Attribute2<ColorMatrix> getInputOption();

	public Attribute2<ColorMatrix> getOutputOption();

	public Attribute2<ColorRange2> getSizeOption();
	
	public Attribute2<ColorRange2> getLimitOption();

	public Attribute2<Integer> getWidthOption();

	public Attribute2<Integer> getHeightOption();

	@Override
	public MediaBuffer process(MediaBuffer input);

}
