package de.lanteno.media.components.metadata;

import com.google.common.base.Predicate;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.Rotation;

/**
 * Settings that the extraction task reads from its sink. Every method has a default, so
 * implementers override only what they need.
 */
public interface ExtractionOptions
{
    /**
     * {@link MediaListener#onTrackChanged(de.lanteno.media.components.metadata.Marker, de.lanteno.media.av.MediaBuffer, de.lanteno.media.av.MediaBuffer)} 
     * accepts a start and an end key frame for a given marker. This method determines whether they are extracted at all, and if so, they are extracted using the
     * dimension specified by this option. 
     */
    public default Dimension2 getKeyFrameDimension()
    {
        // Null disables key frame extraction for markers, unless isUseContainerDimension is set.
        return null;
    }
    
    /**
     * If set, the target dimension for key frames extracted for markers is the display size of the main video stream.
     * This setting overrides the dimension returned by {@link #getKeyFrameDimension()}.
     */
    public default boolean isUseContainerDimension()
    {
        return false;
    }

    public default Rotation getRotationPolicy()
    {
        return Rotation.KEEP_ORIENTATION;
    }

    public default ScaleMode getScalingStrategy()
    {
        return ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
    }

    /**
     * Any thumbnail will be extracted at this size.
     */
    public default Dimension2 getThumbnailDimension()
    {
        // Null means no thumbnail is extracted at all.
        return null;
    }    

    /**
     * Whether the records passed to the {@link MediaListener} also include
     * a stream container instance.
     */
    public default boolean isIncludeContainer()
    {
        return false;
    }
    
    public default boolean isIncludeMarkers()
    {
        return false;
    }
    
    public default Predicate<Marker> getMarkerFilter()
    {
        // Only consulted when markers are included. By default only markers of the default type
        // pass.
        return MarkerPredicates.byType(Marker.DEFAULT_TYPE);
    }
    
    public default boolean isResolveItem()
    {
        // When true, each item is replaced by the pipeline's playable item before anything else is
        // loaded for it.
        return true;
    }
    
    public default boolean isExactTimestamps()
    {
        return true;
    }
}
