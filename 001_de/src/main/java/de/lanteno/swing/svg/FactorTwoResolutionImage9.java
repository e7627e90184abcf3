/*
 * Pairs a base image with a lazily fetched double-resolution variant for AWT, on the public
 * java.awt.image base class that passes fractional target sizes.
 */
package de.lanteno.swing.svg;

import com.google.common.collect.ImmutableList;

import java.awt.Image;
import java.awt.image.AbstractMultiResolutionImage;
import java.util.List;
import java.util.function.Supplier;

public class FactorTwoResolutionImage9 extends AbstractMultiResolutionImage {
	private final Image image;
	protected Image image2x;
	protected Supplier<Image> image2xSupplier;

	public FactorTwoResolutionImage9(Image image) {
		this.image = image;
	}

	public FactorTwoResolutionImage9(Image image, Supplier<Image> image2xSupplier) {
		this.image = image;
		this.image2xSupplier = image2xSupplier;
	}

	@Override
	public Image getResolutionVariant(double destImageWidth, double destImageHeight) {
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
		// The large variant is listed only after a wide request has made the supplier produce it;
		// before that callers see just the base image.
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
