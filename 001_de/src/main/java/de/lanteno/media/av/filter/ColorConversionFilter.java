package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.PixelFormat;

/**
 * Base of the filters that convert pixel format, colour matrix, range and size of video frames.
 * Every option starts null, meaning: keep what the input has.
 */
public abstract class ColorConversionFilter extends BaseFilter implements FilterOptions {

	private final Attribute2<PixelFormat> formatOption = AttributeFactory.create("pixelFormat", null, false, PixelFormat.class, this);
	private final Attribute2<ColorMatrix> inputOption = AttributeFactory.create("inputMatrix", null, false, ColorMatrix.class, this);
	private final Attribute2<ColorMatrix> outputOption = AttributeFactory.create("outputMatrix", null, false, ColorMatrix.class, this);
	private final Attribute2<ColorRange2> sizeOption = AttributeFactory.create("inputRange", null, false, ColorRange2.class, this);
	private final Attribute2<ColorRange2> limitOption = AttributeFactory.create("outputRange", null, false, ColorRange2.class, this);
	private final Attribute2<Integer> widthOption = AttributeFactory.create("width", null, false, Integer.class, this);
	private final Attribute2<Integer> heightOption = AttributeFactory.create("height", null, false, Integer.class, this);

	@Override
	public Attribute2<PixelFormat> getFormatOption() {
		return formatOption;
	}

	@Override
	public Attribute2<ColorMatrix> getInputOption() {
		return inputOption;
	}

	@Override
	public Attribute2<ColorMatrix> getOutputOption() {
		return outputOption;
	}

	@Override
	public Attribute2<ColorRange2> getSizeOption() {
		return sizeOption;
	}

	@Override
	public Attribute2<ColorRange2> getLimitOption() {
		return limitOption;
	}

	@Override
	public Attribute2<Integer> getWidthOption() {
		return widthOption;
	}

	@Override
	public Attribute2<Integer> getHeightOption() {
		return heightOption;
	}
}
