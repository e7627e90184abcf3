/*
 * Collects transform settings through chained setters, each returning this builder, and copies
 * them into a new TransformOptions on build. The defaults are box-fit keeping aspect ratio,
 * automatic rotation, trilinear interpolation and enabled, with no dimension, filter, sink or
 * times. The setters for dimension, strategy, policy and mode reject null through Guava
 * Preconditions, while filter and sink accept it. Each build call gives a new TransformOptions
 * with its own copy of the times, so later setTimes calls don't reach options built earlier,
 * though the dimension and processors are shared by reference.
 */
package de.lanteno.media.components.cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.RotationPolicy;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.components.processing.FrameProcessor;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class TransformOptionsBuilder {

    private Dimension2 dimension;

    private ScalingStrategy scalingStrategy = ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO;

    private RotationPolicy rotationPolicy = RotationPolicy.AUTOMATIC;

    private List<MediaValue> times = Lists.newArrayList();

    private InterpolationMode interpolationMode = InterpolationMode.TRILINEAR;

    private FrameProcessor filter;

    private FrameProcessor sink;

    private boolean enabled = true;

    TransformOptionsBuilder() {
    }

    public TransformOptionsBuilder setDimension(@Nonnull Dimension2 dimension) {
        Preconditions.checkNotNull(dimension, "dimension cannot be null");
        this.dimension = dimension;
        return this;
    }

    // Both sides must be positive or IllegalArgumentException is thrown. For example, (0, 480)
    // fails on the width check before any Dimension2 is created, while (640, 480) goes on to the
    // object overload.
    public TransformOptionsBuilder setDimension(int width, int height) {
        Preconditions.checkArgument(width > 0, "with cannot be <= 0");
        Preconditions.checkArgument(height > 0, "height cannot be <= 0");
        return setDimension(new Dimension2(width, height));
    }

    public TransformOptionsBuilder setScalingStrategy(@Nonnull ScalingStrategy scalingStrategy) {
        Preconditions.checkNotNull(scalingStrategy, "scaling strategy cannot be null");
        this.scalingStrategy = scalingStrategy;
        return this;
    }

    public TransformOptionsBuilder setRotationPolicy(@Nonnull RotationPolicy rotationPolicy) {
        Preconditions.checkNotNull(rotationPolicy, "rotation policy cannot be null");
        this.rotationPolicy = rotationPolicy;
        return this;
    }

    // Appends rather than replaces: setTimes(a) then setTimes(b, c) leaves [a, b, c], and
    // duplicates are kept. A null array throws NullPointerException and a null element throws
    // IllegalArgumentException, both before anything is added, so a rejected call leaves the list
    // as it was. A call with no arguments adds nothing.
    public TransformOptionsBuilder setTimes(@Nonnull MediaValue... values) {
        Preconditions.checkNotNull(values, "time values cannot be null");
        Preconditions.checkArgument(!Arrays.asList(values).contains(null), "time values cannot contain null");
        this.times.addAll(Arrays.asList(values));
        return this;
    }

    public TransformOptionsBuilder setInterpolationMode(@Nonnull InterpolationMode interpolationMode) {
        Preconditions.checkNotNull(interpolationMode, "Interpolation mode cannot be set to null");
        this.interpolationMode = interpolationMode;
        return this;
    }

    // Null is accepted and clears any filter set before; setSink behaves the same way.
    public TransformOptionsBuilder setFilter(FrameProcessor filter) {
        this.filter = filter;
        return this;
    }

    public TransformOptionsBuilder setSink(FrameProcessor sink) {
        this.sink = sink;
        return this;
    }

    public TransformOptionsBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    // No checks run here, so an unset dimension stays null in the result.
    public TransformOptions build() {
        TransformOptions transformOptions = new TransformOptions();

        transformOptions.dimension = this.dimension;
        transformOptions.scalingStrategy = this.scalingStrategy;
        transformOptions.rotationPolicy = this.rotationPolicy;
        transformOptions.times.addAll(this.times);
        transformOptions.interpolationMode = this.interpolationMode;
        transformOptions.filter = this.filter;
        transformOptions.sink = this.sink;
        transformOptions.enabled = this.enabled;

        return transformOptions;
    }

}
