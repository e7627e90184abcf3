/*
 * Holds the settings for one transform in package-private fields that
 * TransformOptionsBuilder.build writes straight after the no-argument constructor, and getters
 * read them back. The times list is final and is filled through addAll, and callers only ever get
 * it back as a read-only view.
 */
package de.lanteno.media.components.cache;

import com.google.common.collect.Lists;

import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.RotationPolicy;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.components.processing.FrameProcessor;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TransformOptions {

    Dimension2 dimension;

    ScalingStrategy scalingStrategy;

    RotationPolicy rotationPolicy;

    final List<MediaValue> times = Lists.newArrayList();

    boolean enabled;

    InterpolationMode interpolationMode = InterpolationMode.TRILINEAR;

    FrameProcessor filter;

    FrameProcessor sink;

    // Package-private, so code outside the package gets instances through builder().
    TransformOptions() {
    }

    Dimension2 getDimension() {
        return dimension;
    }

    // Needs a dimension: if none was set, this and getHeight throw NullPointerException.
    int getWidth() {
        return dimension.getWidth();
    }

    int getHeight() {
        return dimension.getHeight();
    }

    ScalingStrategy getScalingStrategy() {
        return scalingStrategy;
    }

    RotationPolicy getRotationPolicy() {
        return rotationPolicy;
    }

    // Returns a live unmodifiable view, so changes made to the list inside the package show
    // through, while add or remove on the view throws UnsupportedOperationException.
    List<MediaValue> getTimes() {
        return Collections.unmodifiableList(times);
    }

    public InterpolationMode getInterpolationMode() {
        return interpolationMode;
    }

    public FrameProcessor getFilter() {
        return filter;
    }

    public FrameProcessor getSink() {
        return sink;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static TransformOptionsBuilder builder() {
        return new TransformOptionsBuilder();
    }
}
