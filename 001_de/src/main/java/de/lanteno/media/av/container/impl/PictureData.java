/*
 * Holds a picture's stored size, pixel layout, colour settings and per-plane strides, which
 * PictureBuilderBase fills in. The display size is derived on demand from the clean aperture and
 * the sample aspect ratio. A ratio above one widens the width and a ratio below one raises the
 * height, and the stored frame size stays unchanged.
 */
package de.lanteno.media.av.container.impl;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.streams.VideoParameters;

public class PictureData implements VideoParameters {

	int width;
	int height;
	
	CleanAperture cleanAperture;
	AspectRatio sampleAspectRatio;
	PixelFormat pixelFormat;
	ColorMatrix colorMatrix;
	ColorRange2 colorRange;
	
	int[] strides;
	
	
	/** {@inheritDoc} */
	@Override
	public int getWidth() {
		return this.width;
	}

	
	/** {@inheritDoc} */
	@Override
	public int getHeight() {
		return this.height;
	}

	
	/** {@inheritDoc} */
	@Override
	public Resolution getFrameSize() {
		// The stored size, before clean aperture and aspect ratio are applied.
		return Resolution.of(width, height);
	}

	
	/** {@inheritDoc} */
	@Override
	public int getDisplayWidth() {
		
		// Takes the cleanAperture width when it is set, else the stored width. The width is scaled
		// only when the ratio exceeds one: 720 at 16/15 gives 720*16/15 = 768. The multiplication
		// happens before the truncating division.
		int w = cleanAperture != null ? (int)cleanAperture.getWidth() : getWidth();
		if(sampleAspectRatio != null && sampleAspectRatio.getNumerator() > sampleAspectRatio.getDenominator()) {
			return w * sampleAspectRatio.getNumerator()/sampleAspectRatio.getDenominator();
		}
		return w;
	}


	/** {@inheritDoc} */
	@Override
	public int getDisplayHeight() {
		// Mirror of getDisplayWidth: only a ratio below one scales the height, by the inverted
		// ratio. With 480 rows and 8/9, the height becomes 480*9/8 = 540.
		int h = cleanAperture != null ? (int)cleanAperture.getHeight() : getHeight();
		if(sampleAspectRatio != null && sampleAspectRatio.getDenominator() > sampleAspectRatio.getNumerator()) {
			return h * sampleAspectRatio.getDenominator()/sampleAspectRatio.getNumerator();
		}
		return h;
	}


	/** {@inheritDoc} */
	@Override
	public Resolution getDisplaySize() {
		return Resolution.of(getDisplayWidth(), getDisplayHeight());
	}


	/** {@inheritDoc} */
	@Override
	public CleanAperture getCleanAperture() {
		return this.cleanAperture;
	}


	/** {@inheritDoc} */
	@Override
	public PixelFormat getPixelFormat() {
		return this.pixelFormat;
	}


	/** {@inheritDoc} */
	@Override
	public ColorMatrix getColorMatrix() {
		return colorMatrix;
	}

	
	/** {@inheritDoc} */
	@Override
	public ColorRange2 getColorRange() {
		return colorRange;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public int getStride(int channel) {
		// No bounds check of its own: an index past the stride array throws
		// ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
		return strides[channel];
	}


	/** {@inheritDoc} */
	@Override
	public AspectRatio getDisplayAspectRatio() {
		
		// Built from the derived display width and height rather than the stored size, so a
		// non-square sample aspect ratio changes the result.
		return AspectRatio.of(getDisplayWidth(), getDisplayHeight());
	}


	/** {@inheritDoc} */
	@Override
	public AspectRatio getSampleAspectRatio() {
		return this.sampleAspectRatio;
	}
}
