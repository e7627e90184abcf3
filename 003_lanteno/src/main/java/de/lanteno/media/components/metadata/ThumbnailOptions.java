/*
 * Carries settings for thumbnail generation: output size, scaling, rotation, interpolation, two
 * optional LUT targets, the time points to capture, and an enabled flag. Instances come only from
 * ThumbnailOptionsBuilder, which supplies defaults (box-fit keeping the aspect ratio, automatic
 * rotation, trilinear interpolation, enabled) and validates each setter. build() copies the
 * builder's values into a new object, including the time list, so later builder changes do not
 * reach options already built. Size, scaling, rotation and time values have package-private
 * getters, so only code in this package reads them.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.lut.LutItem;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ThumbnailOptions {
	private Dimension2 dimension;
	private ScaleMode scalingStrategy;
	private Rotation rotationPolicy;
	/**
	 * Final and filled only by build(). getTimeValues returns an unmodifiable view, so callers
	 * cannot change the list.
	 */
	private final List<RationalTime> timeValues = Lists.newArrayList();
	private boolean enabled;
	private InterpolationMode interpolation = InterpolationMode.TRILINEAR;
	private LutItem primaryTarget;
	private LutItem secondaryTarget;

	private ThumbnailOptions() {
	}

	Dimension2 getDimension() {
		return dimension;
	}

	/**
	 * getWidth and getHeight throw NullPointerException if no dimension was set, because the
	 * builder has no default dimension.
	 */
	int getWidth() {
		return dimension.getWidth();
	}

	int getHeight() {
		return dimension.getHeight();
	}

	ScaleMode getScalingStrategy() {
		return scalingStrategy;
	}

	Rotation getRotationPolicy() {
		return rotationPolicy;
	}

	List<RationalTime> getTimeValues() {
		return Collections.unmodifiableList(this.timeValues);
	}

	public InterpolationMode getInterpolation() {
		return interpolation;
	}

	public LutItem getPrimaryTarget() {
		return primaryTarget;
	}

	public LutItem getSecondaryTarget() {
		return secondaryTarget;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public static ThumbnailOptionsBuilder builder() {
		return new ThumbnailOptionsBuilder();
	}

	public static class ThumbnailOptionsBuilder {
		private Dimension2 dimension;
		private ScaleMode scalingStrategy = ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
		private Rotation rotationPolicy = Rotation.AUTOMATIC;
		private List<RationalTime> timeValues = Lists.newArrayList();
		private InterpolationMode interpolation = InterpolationMode.TRILINEAR;
		private LutItem primaryTarget;
		private LutItem secondaryTarget;
		private boolean enabled = true;

		private ThumbnailOptionsBuilder() {
		}

		public ThumbnailOptionsBuilder setDimension(@Nonnull Dimension2 dimension) {
			Preconditions.checkNotNull(dimension, "dimension cannot be null");
			this.dimension = dimension;
			return this;
		}

		/**
		 * Both sizes must be positive. setDimension itself accepts any non-null Dimension2 without
		 * this check.
		 */
		public ThumbnailOptionsBuilder setDimensions(int width, int height) {
			Preconditions.checkArgument(width > 0, "with cannot be <= 0");
			Preconditions.checkArgument(height > 0, "height cannot be <= 0");
			return setDimension(new Dimension2(width, height));
		}

		public ThumbnailOptionsBuilder setScalingStrategy(@Nonnull ScaleMode scalingStrategy) {
			Preconditions.checkNotNull(scalingStrategy, "scaling strategy cannot be null");
			this.scalingStrategy = scalingStrategy;
			return this;
		}

		public ThumbnailOptionsBuilder setRotationPolicy(@Nonnull Rotation rotationPolicy) {
			Preconditions.checkNotNull(rotationPolicy, "rotation policy cannot be null");
			this.rotationPolicy = rotationPolicy;
			return this;
		}

		/**
		 * Appends rather than replaces, so repeated calls add up and keep duplicates. For example,
		 * adding 1 s and then 2 s and 3 s yields three values in that order. One null element
		 * rejects the whole call.
		 */
		public ThumbnailOptionsBuilder addTimeValues(@Nonnull RationalTime... timeValues) {
			Preconditions.checkNotNull(timeValues, "time values cannot be null");
			Preconditions.checkArgument(!Arrays.asList(timeValues).contains(null), "time values cannot contain null");
			this.timeValues.addAll(Arrays.asList(timeValues));
			return this;
		}

		public ThumbnailOptionsBuilder setInterpolation(@Nonnull InterpolationMode interpolation) {
			Preconditions.checkNotNull(interpolation, "Interpolation mode cannot be set to null");
			this.interpolation = interpolation;
			return this;
		}

		/**
		 * Null is allowed for both LUT targets and clears a previously set one.
		 */
		public ThumbnailOptionsBuilder setPrimaryTarget(LutItem target) {
			this.primaryTarget = target;
			return this;
		}

		public ThumbnailOptionsBuilder setSecondaryTarget(LutItem target) {
			this.secondaryTarget = target;
			return this;
		}

		public ThumbnailOptionsBuilder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		/**
		 * Each call makes a new, independent options object, so one builder can produce several
		 * variants.
		 */
		public ThumbnailOptions build() {
			ThumbnailOptions options = new ThumbnailOptions();
			options.dimension = this.dimension;
			options.scalingStrategy = this.scalingStrategy;
			options.rotationPolicy = this.rotationPolicy;
			options.timeValues.addAll(this.timeValues);
			options.interpolation = this.interpolation;
			options.primaryTarget = this.primaryTarget;
			options.secondaryTarget = this.secondaryTarget;
			options.enabled = this.enabled;
			return options;
		}
	}
}
