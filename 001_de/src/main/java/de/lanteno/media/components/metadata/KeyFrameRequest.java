/*
 * Request for key frames of one file: target size, scaling, rotation, timestamps, an
 * exact-timestamp flag, interpolation and optional camera and creative LUTs. Its fields are
 * package-private and are filled by KeyFrameRequestBuilder.build; instances start from forItem.
 */
package de.lanteno.media.components.metadata;

import com.google.common.collect.Lists;

import de.lanteno.content.RegularFile;
import de.lanteno.ffmpeg.pipeline.InterpolationMode;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.lut.LutItem;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class KeyFrameRequest
{
    private final RegularFile item;
    Dimension2 dimension;
    ScaleMode scalingStrategy;
    Rotation rotationPolicy;
    /**
     * build fills this with a copy of the builder's timestamps, kept in the order they were added.
     */
    final List<TimeValue> timestamps = Lists.newArrayList();
    boolean exactTimestamps;
    InterpolationMode interpolation = InterpolationMode.TRILINEAR;
    LutItem cameraLut; 
    LutItem creativeLut; 
    
    KeyFrameRequest(RegularFile item)
    {
        this.item = item;
    }
    
    RegularFile getItem()
    {
        return item;
    }
    
    Dimension2 getDimension()
    {
        return dimension;
    }
    
    /**
     * Dereferences dimension, so this throws NullPointerException when the builder set no
     * dimension.
     */
    int getWidth()
    {
        return dimension.getWidth();
    }

    int getHeight()
    {
        return dimension.getHeight();
    }

    ScaleMode getScalingStrategy()
    {
        return scalingStrategy;
    }

    Rotation getRotationPolicy()
    {
        return rotationPolicy;
    }

    /**
     * Read-only view over the internal list, so callers cannot add or remove timestamps.
     */
    List<TimeValue> getTimestamps()
    {
        return Collections.unmodifiableList(timestamps);
    }

    public InterpolationMode getInterpolation()
    {
        return interpolation;
    }
    
    public LutItem getCameraLut()
    {
        return cameraLut;
    }
    
    public LutItem getCreativeLut()
    {
        return creativeLut;
    }
    
    public boolean isExactTimestamps()
    {
        return exactTimestamps;
    }

    /**
     * Starts a builder, which rejects a null item.
     */
    public static KeyFrameRequestBuilder forItem(@Nonnull RegularFile item)
    {
        return new KeyFrameRequestBuilder(item);
    }
}
