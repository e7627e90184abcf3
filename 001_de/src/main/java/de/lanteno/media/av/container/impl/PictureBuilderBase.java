/*
 * Shared builder logic for picture parameters. Setters write into a PictureData state and return
 * the builder as the self type BT, and copyInto() copies the parameters, rebuilding the stride
 * array from the source's getStride() for each plane. validate() requires a pixel format and a
 * stride count that matches it. BT is cast unchecked, so a subclass must name itself as BT for
 * chaining to work.
 */
package de.lanteno.media.av.container.impl;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.CleanAperture;
import de.lanteno.media.av.ColorMatrix;
import de.lanteno.media.av.ColorRange2;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.VideoParameters;

abstract class PictureBuilderBase<BT, IT extends PictureData, T extends VideoParameters>
		extends AbstractBuilder<IT, T> {
	
	protected PictureBuilderBase(IT state) {
		super(state);
	}
	
	/** {@inheritDoc} */
	@Override
	protected T copyInto(T source, IT target) {
		target.width = source.getWidth();
		target.height = source.getHeight();
		target.sampleAspectRatio = source.getSampleAspectRatio();
		target.cleanAperture = source.getCleanAperture();
		target.pixelFormat = source.getPixelFormat();
		// With no pixel format the plane count is unknown, so strides are not copied and a fresh
		// target keeps null.
		if(target.pixelFormat != null) {
			// A packed format keeps a single stride from getStride(0). A planar format keeps one per
			// plane, so a three-plane format reads getStride(0) to getStride(2).
			if(!target.pixelFormat.isPlanar()) {
				target.strides = new int[]{ source.getStride(0) };
			} else {
				target.strides = new int[target.pixelFormat.getPlaneCount()];
				for(int i = 0; i < target.pixelFormat.getPlaneCount(); ++i) {
					target.strides[i] = source.getStride(i);
				}
			}
		}
		target.colorMatrix = source.getColorMatrix();
		target.colorRange = source.getColorRange();
		return (T)target;
	}
	
	
	public BT setWidth(int width) {
		state.width = width;
		return (BT)this;
	}


	public BT setHeight(int height) {
		state.height = height;
		return (BT)this;
	}


	public BT setSampleAspectRatio(AspectRatio sampleAspectRatio) {
		state.sampleAspectRatio = sampleAspectRatio;
		return (BT)this;
	}


	public BT setCleanAperture(CleanAperture cleanAperture) {
		state.cleanAperture = cleanAperture;
		return (BT)this;
	}


	public BT setPixelFormat(PixelFormat pixelFormat) {
		state.pixelFormat = pixelFormat;
		return (BT)this;
	}


	public BT setColorMatrix(ColorMatrix colorMatrix) {
		state.colorMatrix = colorMatrix;
		return (BT)this;
	}


	public BT setColorRange(ColorRange2 colorRange) {
		state.colorRange = colorRange;
		return (BT)this;
	}


	/**
	 * Stored as given; build() copies the values into a new array when a pixel format is set.
	 */
	public BT setStrides(int[] strides) {
		state.strides = strides;
		return (BT)this;
	}


	/** {@inheritDoc} */
	@Override
	protected void validate() {

		PixelFormat pf = this.state.pixelFormat;
		Preconditions.checkNotNull(pf);
		Preconditions.checkNotNull(this.state.strides);
		boolean isPlanar = pf.isPlanar();
		int requiredPlanes = pf.getPlaneCount();
		int actualPlanes = this.state.strides.length;
		// Planar formats need one stride per plane, packed formats exactly one. A planar format
		// with three planes and two strides throws IllegalArgumentException; a null pixel format
		// or stride array throws NullPointerException first.
		Preconditions.checkArgument((isPlanar && requiredPlanes == actualPlanes)
				|| (!isPlanar && actualPlanes == 1),
				"pixel format and stride count do not match, pixelFormat:" + pf + ", numStrides: " + actualPlanes);
	}
}
