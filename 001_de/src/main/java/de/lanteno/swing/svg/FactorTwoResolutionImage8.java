/*
 * Hands AWT a base image plus an optional double-resolution variant, on the internal sun.awt base
 * class with integer target sizes; the large image comes from the supplier on first need and is
 * then kept.
 */
package de.lanteno.swing.svg;

import com.google.common.collect.ImmutableList;

import java.awt.Image;
import java.util.List;
import java.util.function.Supplier;

import sun.awt.image.AbstractMultiResolutionImage;

public class FactorTwoResolutionImage8 extends AbstractMultiResolutionImage {
	private final Image image;
	protected Image image2x;
	protected Supplier<Image> image2xSupplier;

	public FactorTwoResolutionImage8(Image image) {
		this.image = image;
	}

	public FactorTwoResolutionImage8(Image image, Supplier<Image> image2xSupplier) {
		this.image = image;
		this.image2xSupplier = image2xSupplier;
	}

	@Override
	public Image getResolutionVariant(int destImageWidth, int destImageHeight) {
		// Any target wider than the base picks the large variant, so a 16-pixel-wide image drawn
		// at 17 or 32 wide gets it.
		if (destImageWidth > image.getWidth(null)) {
			if (image2x == null && image2xSupplier != null) {
				image2x = image2xSupplier.get();
			}
			if (image2x != null) {
				return image2x;
			}
		}
		return image;
	}

	@Override
	public List<Image> getResolutionVariants() {
		if (image2x == null) {
			return ImmutableList.of(image);
		}
		return ImmutableList.of(image, image2x);
	}

	@Override
	protected Image getBaseImage() {
		return image;
	}
}
