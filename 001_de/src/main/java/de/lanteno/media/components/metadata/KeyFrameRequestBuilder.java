/*
 * Fluent builder for KeyFrameRequest. Each setter checks its argument and returns the builder.
 * build copies the collected values into a new request, so one builder can produce several
 * requests. Defaults are box-fit scaling with kept aspect ratio, kept orientation, trilinear
 * interpolation, exact timestamps and no LUTs; dimension has no default and stays null unless set.
 */
package de.lanteno.media.components.metadata;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Arrays.asList;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.lut.LutItem;

import java.util.List;

import javax.annotation.Nonnull;

public class KeyFrameRequestBuilder
{
    private final RegularFile item;
    private Dimension2 dimension;
    private ScaleMode scalingStrategy = ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
    private Rotation rotationPolicy = Rotation.KEEP_ORIENTATION;
    private List<TimeValue> timestamps = Lists.<TimeValue>newArrayList();
    private InterpolationMode interpolation = InterpolationMode.TRILINEAR;
    private LutItem cameraLut; 
    private LutItem creativeLut; 
    /**
     * True by default, the same default that ExtractionOptions.isExactTimestamps returns.
     */
    private boolean exactTimestamps = true;
    
    KeyFrameRequestBuilder(@Nonnull RegularFile item)
    {
        checkNotNull(item, "item cannot be null");
        this.item = item;
    }
    
    /**
     * Throws {@link NullPointerException} if {@code dimension} is {@code null}.
     */
    public KeyFrameRequestBuilder setDimension(@Nonnull Dimension2 dimension)
    {
        checkNotNull(dimension, "dimension cannot be null");
        
        this.dimension = dimension;
        return this;
    }
    
    /**
     * Rejects zero or negative sizes, so (1920, 0) throws IllegalArgumentException, then delegates
     * to the object overload.
     */
    public KeyFrameRequestBuilder setDimension(int width, int height)
    {
        checkArgument(width > 0, "with cannot be <= 0");
        checkArgument(height > 0, "height cannot be <= 0");
        return setDimension(new Dimension2(width, height));
    }

    /**
     * Throws {@link NullPointerException} if {@code strategy} is {@code null}.
     */
    public KeyFrameRequestBuilder setScalingStrategy(@Nonnull ScaleMode strategy)
    {
        checkNotNull(strategy, "scaling strategy cannot be null");
        this.scalingStrategy = strategy;
        return this;
    }

    /**
     * Throws {@link NullPointerException} if {@code policy} is {@code null}.
     */
    public KeyFrameRequestBuilder setRotationPolicy(@Nonnull Rotation policy)
    {
        checkNotNull(policy, "rotation policy cannot be null");
        this.rotationPolicy = policy;
        return this;
    }

    /**
     * Throws {@link NullPointerException} if {@code timestamps} is {@code null}.
     * Throws {@link IllegalArgumentException} if {@code timestamps} contains {@code null}.
     */
    public KeyFrameRequestBuilder setTimestamps(@Nonnull TimeValue... timestamps)
    {
        checkNotNull(timestamps, "time values cannot be null");
        checkArgument(!asList(timestamps).contains(null), "time values cannot contain null");
        // Appends instead of replacing: setTimestamps(a) followed by setTimestamps(b, c) leaves a,
        // b, c in that order. Both checks run before anything is added, so a rejected call leaves
        // the list unchanged.
        this.timestamps.addAll(asList(timestamps));
        return this;
    }
    
    public KeyFrameRequestBuilder setInterpolation(@Nonnull InterpolationMode interpolation)
    {
        checkNotNull(interpolation, "Interpolation mode cannot be set to null");
        this.interpolation = interpolation;
        return this;
    }
    
    /**
     * Null is accepted; the extraction task passes null when no LUT resolves.
     */
    public KeyFrameRequestBuilder setCameraLut(LutItem lutItem)
    {
        this.cameraLut = lutItem;
        return this;
    }

    public KeyFrameRequestBuilder setCreativeLut(LutItem lutItem)
    {
        this.creativeLut = lutItem;
        return this;
    }
    
    public KeyFrameRequestBuilder setExactTimestamps(boolean exact)
    {
        this.exactTimestamps = exact;
        return this;
    }
    
    /**
     * Performs no checks of its own, so a request built without setDimension has a null dimension.
     */
    public KeyFrameRequest build()
    {
        KeyFrameRequest request = new KeyFrameRequest(item);
        request.dimension = dimension;
        request.scalingStrategy = scalingStrategy;
        request.rotationPolicy = rotationPolicy;
        // Copies the elements, so later setTimestamps calls on this builder do not change requests
        // already built.
        request.timestamps.addAll(timestamps);
        request.interpolation = interpolation;
        request.cameraLut = cameraLut;
        request.creativeLut = creativeLut;
        request.exactTimestamps = this.exactTimestamps;
        return request;
    }
}
