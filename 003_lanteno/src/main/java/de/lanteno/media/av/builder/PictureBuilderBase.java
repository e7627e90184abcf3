/*
 * Holds the setters, copy logic and validation shared by picture builders; BT is the concrete
 * builder type that each setter returns for chaining. copyInto reads a Stream2 through its getters
 * and uses the pixel format to work out how many strides to copy. PictureImpl stores the values
 * and computes the display size from the crop and the sample aspect ratio.
 */
package de.lanteno.media.av.builder;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.stream.Stream2;

abstract class PictureBuilderBase<BT, IT extends PictureBuilderBase.PictureImpl, T extends Stream2>
		extends AbstractBuilder<IT, T> {
		protected PictureBuilderBase(IT builder) {
			super(builder);
		}

		@Override
		protected T copyInto(T picture, IT impl) {
			impl.width = picture.getWidth();
			impl.height = picture.getHeight();
			impl.sampleAspectRatio = picture.getSampleAspectRatio();
			impl.crop = picture.getCrop();
			impl.pixelFormat = picture.getPixelFormat();
			// With no pixel format the stride count is unknown, so impl's strides are left as they
			// were; in build impl is fresh, so they stay null.
			if (impl.pixelFormat != null) {
				// A packed format carries one stride and a planar one carries one per plane. For
				// example, a three-plane format copies getStride(0) through getStride(2).
				if (!impl.pixelFormat.isPlanar()) {
					impl.strides = new int[] { picture.getStride(0) };
				} else {
					impl.strides = new int[impl.pixelFormat.getPlaneCount()];
					for (int i = 0; i < impl.pixelFormat.getPlaneCount(); i++) {
						impl.strides[i] = picture.getStride(i);
					}
				}
			}
			
			impl.colorSpace = picture.getColorMatrix();
			impl.colorRange = picture.getColorRangeType();
			return (T) impl;
		}
		
		public BT setWidth(int width) {
			target.width = width;
			// The cast to BT is unchecked; it holds when a subclass declares itself as BT, as
			// PictureBuilder does.
			return (BT) this;
		}

		public BT setHeight(int height) {
			target.height = height;
			return (BT) this;
		}

		public BT setSampleAspectRatio(AspectRatio sampleAspectRatio) {
			target.sampleAspectRatio = sampleAspectRatio;
			return (BT) this;
		}

		public BT setCrop(CleanAperture crop) {
			target.crop = crop;
			return (BT) this;
		}

		public BT setPixelFormat(PixelFormat pixelFormat) {
			target.pixelFormat = pixelFormat;
			return (BT) this;
		}

		public BT setColorSpace(ColorMatrix colorSpace) {
			target.colorSpace = colorSpace;
			return (BT) this;
		}

		public BT setColorRange(ColorRange colorRange) {
			target.colorRange = colorRange;
			return (BT) this;
		}

		public BT setStrides(int[] strides) {
			// Stores the array itself without copying it. build copies its values into a new
			// array, so later changes to this array do not reach built pictures.
			target.strides = strides;
			return (BT) this;
		}

		@Override
		protected void validate() {
			PixelFormat format = target.pixelFormat;
			Preconditions.checkNotNull(format);
			Preconditions.checkNotNull(target.strides);
			boolean formatPlanar = format.isPlanar();
			int formatPlanes = format.getPlaneCount();
			int strideCount = target.strides.length;
			// A planar format needs exactly one stride per plane, and any other format needs
			// exactly one stride. For example, a three-plane planar format with two strides fails
			// with IllegalArgumentException, and so does a packed format with two.
			Preconditions.checkArgument(
					(formatPlanar && formatPlanes == strideCount)
							|| (!formatPlanar && strideCount == 1),
					"pixel format and stride count do not match, pixelFormat:"
							+ format + ", numStrides: " + strideCount);
		}

		public static class PictureImpl implements Stream2 {
			int width;
			int height;
			CleanAperture crop;
			AspectRatio sampleAspectRatio;
			PixelFormat pixelFormat;
			ColorMatrix colorSpace;
			ColorRange colorRange;
			int[] strides;

			@Override
			public int getWidth() {
				return width;
			}

			@Override
			public int getHeight() {
				return height;
			}

			@Override
			public Resolution2 getResolution() {
				return Resolution2.of3(width, height);
			}

			// crop width, stretched horizontally when the sample aspect ratio is wider than square
			@Override
			public int getDisplayWidth() {
				// Example: width 720 with no crop and sample aspect 4:3 gives 720 * 4 / 3 = 960,
				// while a square or taller ratio leaves 720; integer division truncates the
				// result.
				int displayWidth = crop != null ? (int) crop.getWidth() : getWidth();
				if (sampleAspectRatio != null && sampleAspectRatio.getNumerator() > sampleAspectRatio.getDenominator()) {
					return sampleAspectRatio != null
							? displayWidth * sampleAspectRatio.getNumerator() / sampleAspectRatio.getDenominator()
							: displayWidth;
				}
				return displayWidth;
			}

			// crop height, stretched vertically when the sample aspect ratio is taller than square
			@Override
			public int getDisplayHeight() {
				// Example: height 480 with sample aspect 3:4 gives 480 * 4 / 3 = 640; because the
				// two conditions exclude each other, at most one display dimension is stretched.
				int displayHeight = crop != null ? (int) crop.getHeight() : getHeight();
				if (sampleAspectRatio != null && sampleAspectRatio.getDenominator() > sampleAspectRatio.getNumerator()) {
					return sampleAspectRatio != null
							? displayHeight * sampleAspectRatio.getDenominator() / sampleAspectRatio.getNumerator()
							: displayHeight;
				}
				return displayHeight;
			}

			@Override
			public Resolution2 getDisplaySize() {
				return Resolution2.of3(getDisplayWidth(), getDisplayHeight());
			}

			@Override
			public CleanAperture getCrop() {
				return crop;
			}

			@Override
			public AspectRatio getSampleAspectRatio() {
				return sampleAspectRatio;
			}

			@Override
			public PixelFormat getPixelFormat() {
				return pixelFormat;
			}

			@Override
			public ColorMatrix getColorMatrix() {
				return colorSpace;
			}

			@Override
			public ColorRange getColorRangeType() {
				return colorRange;
			}

			@Override
			public int getStride(int plane) {
				// Throws ArrayIndexOutOfBoundsException for a plane past the stored count, and
				// NullPointerException if no strides were set.
				return strides[plane];
			}

			@Override
			public AspectRatio getDisplayAspectRatio() {
				return AspectRatio.of(getDisplayWidth(), getDisplayHeight());
			}
		}
	}
