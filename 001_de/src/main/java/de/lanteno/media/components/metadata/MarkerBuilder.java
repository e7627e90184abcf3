/*
 * Mutable builder for Marker. It can also edit an existing marker by copying all its fields, id
 * included. Defaults are the default type and zero duration, with a null id so Marker assigns a
 * random one. The timestamp has no default. Timestamp and duration are checked when set, and the
 * Marker constructor checks everything again in build.
 */
package de.lanteno.media.components.metadata;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.time.TimeValue;

public class MarkerBuilder implements Cloneable
{
    private TimeValue timestamp;
    private TimeValue duration = TimeValue.ZERO;
    private String markerId;
    private String title;
    private String description;
    private String type = Marker.DEFAULT_TYPE;
    
    public MarkerBuilder()
    {

    }
    
    public MarkerBuilder(TimeValue timestamp)
    {
        setTimestamp(timestamp);
    }
    
    public MarkerBuilder setMarkerId(String markerId)
    {
        this.markerId = markerId;
        return this;
    }
    
    /**
     * Copies the id too, so a marker rebuilt from this builder equals the source marker even after
     * other fields change.
     */
    public MarkerBuilder(Marker marker)
    {
        this.markerId = marker.markerId;
        this.type = marker.type;
        this.timestamp = marker.timestamp;
        this.duration = marker.duration;
        this.title = marker.title;
        this.description = marker.description;
    }
    
    public String getMarkerId()
    {
        return markerId;
    }
    
    public String getType()
    {
        return type;
    }
    
    /**
     * Only null is rejected here. An empty type reaches Marker's constructor, which checks it with
     * Checks.checkNotEmpty.
     */
    public MarkerBuilder setType(String type)
    {
        Preconditions.checkNotNull(type);
        this.type = type;
        return this;
    }
    
    public TimeValue getTimestamp()
    {
        return timestamp;
    }
    
    public MarkerBuilder setTimestamp(TimeValue time)
    {
        checkNotNull(time, "Timestamp cannot be null");
        // A negative time, such as -1 s, throws IllegalArgumentException before the field changes.
        checkArgument(time.compare(TimeValue.ZERO) >= 0, "timestamp cannot be negative");
        this.timestamp = time;
        return this;
    }
    
    public TimeValue getDuration()
    {
        return duration;
    }
    
    public MarkerBuilder setDuration(TimeValue duration)
    {
        checkNotNull(duration, "duration cannot be null");
        checkArgument(duration.compare(TimeValue.ZERO) >= 0, "duration cannot be negative");
        this.duration = duration;
        return this;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public MarkerBuilder setTitle(String title)
    {
        this.title = title;
        return this;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public MarkerBuilder setDescription(String description)
    {
        this.description = description;
        return this;
    }

    /**
     * Clone of the references. Setters replace fields rather than modify them, so changing the
     * copy does not affect this builder.
     */
    public MarkerBuilder copy()
    {
        try
        {
            return (MarkerBuilder) clone();
        }
        catch (CloneNotSupportedException impossible)
        {
            throw new Error(impossible);
        }
    }

    /**
     * Each call returns a new Marker. With no id set, two calls give markers with different random
     * ids that are not equal. Without a timestamp, the constructor's null check throws.
     */
    public Marker build()
    {
        return new Marker(markerId, type, timestamp, duration, title, description);
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Builder [");
        
        if (markerId != null)
        {
            sb.append("ID=");
            sb.append(markerId);
            sb.append(", ");
        }
        if (type != null)
        {
            sb.append("type=");
            sb.append(type);
            sb.append(", ");
        }
        if (title != null)
        {
            sb.append("title=");
            sb.append(title);
            sb.append(", ");
        }
        sb.append("timestamp=");
        sb.append(timestamp);
        sb.append(", duration=");
        sb.append(duration);
        sb.append(", ");
        if (description != null)
        {
            sb.append("description=");
            sb.append(description);
        }
        sb.append("]");
        return sb.toString();
    }
}
