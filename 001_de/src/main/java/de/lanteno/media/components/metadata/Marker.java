/*
 * Immutable marker on a media timeline: a start timestamp, a non-negative duration, a type, an
 * optional title and description, and a string id. Identity and ordering differ. equals and
 * hashCode use only the id, while compareTo orders by timestamp, then by duration.
 */
package de.lanteno.media.components.metadata;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import de.lanteno.base.Checks;
import de.lanteno.media.av.time.TimeValue;

import java.util.UUID;

import javax.annotation.Nonnull;

public class Marker implements Cloneable, Comparable<Object>
{
    final String markerId;
    final String title;
    final String description;
    final TimeValue timestamp;
    final TimeValue duration;
    final String type;
    
    public static final String DEFAULT_TYPE = "default";
    public static final String SUBCLIP_TYPE = "subclip";
    
    /**
     * Package-private, so other packages create markers through MarkerBuilder. Timestamp and
     * duration must be non-null and at least zero, and type goes through Checks.checkNotEmpty. A
     * null id is replaced by a random UUID string, so every marker has an id.
     */
    Marker(String id, String type, TimeValue timestamp, TimeValue duration, String title, String description)
    {
        Checks.checkNotEmpty(type, "type must be specified");
        checkNotNull(timestamp, "timestamp cannot be null");
        checkArgument(timestamp.compare(TimeValue.ZERO) >= 0, "timestamp cannot be negative");
        checkNotNull(duration, "duration cannot be null");
        checkArgument(duration.compare(TimeValue.ZERO) >= 0, "duration cannot be negative");
        this.markerId = id != null ? id : UUID.randomUUID().toString();
        this.type = type;
        this.timestamp = timestamp;
        this.duration = duration;
        this.title = title;
        this.description = description;
    }

    public String getMarkerId()
    {
        return markerId;
    }

    public String getType()
    {
        return type;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public TimeValue getTimestamp()
    {
        return timestamp;
    }

    /**
     * Derived, not stored: start 10 s with duration 2 s gives 12 s.
     */
    public TimeValue getEnd()
    {
        return getTimestamp().plus(getDuration());
    }
    
    public TimeValue getDuration()
    {
        return duration;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Marker [");
        sb.append("id=");
        sb.append(markerId);
        
        if (title != null)
        {
            sb.append(", title=");
            sb.append(title);
        }
        sb.append(", timestamp=");
        sb.append(timestamp);
        sb.append(", duration=");
        sb.append(duration);
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * The earlier timestamp comes first; equal starts put the shorter marker first. Two markers
     * with different ids but the same timing compare as 0 while equals returns false.
     */
    public int compareTimeline(@Nonnull Marker other)
    {
        int comparison = getTimestamp().compare(other.getTimestamp());
        if (comparison == 0)
        {
            comparison = getDuration().compare(other.getDuration());
        }
        return comparison;
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Marker)) return false;
        return markerId.equals(((Marker) other).markerId);
    }
    
    @Override
    public int hashCode()
    {
        return markerId.hashCode();
    }
    
    /**
     * Clone that keeps the id, so the copy equals the original. The catch cannot run because the
     * class implements Cloneable.
     */
    public Marker copy()
    {
        try
        {
            return (Marker) clone();
        }
        catch (CloneNotSupportedException impossible)
        {
            throw new Error(impossible);
        }
    }
    
    @Override
    public int compareTo(@Nonnull Object other)
    {
        // The argument is cast, so anything other than a Marker throws ClassCastException.
        return compareTimeline((Marker) other);
    }
}
