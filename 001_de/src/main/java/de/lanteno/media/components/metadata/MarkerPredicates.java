/*
 * Factories for Guava predicates over markers, such as the default marker filter by type in
 * ExtractionOptions. Every predicate returns false for a null marker.
 */
package de.lanteno.media.components.metadata;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Predicate;

import de.lanteno.base.Checks;
import de.lanteno.media.av.time.TimeValue;

import java.util.Objects;

import javax.annotation.Nullable;

public class MarkerPredicates
{
    public static Predicate<Marker> byType(String type)
    {
        Checks.checkNotEmpty(type, "type empty or null");
        
        return new Predicate<Marker>()
        {
            @Override
            public boolean apply(@Nullable Marker input)
            {
                // type.equals(null) is false, so a null marker never matches.
                return type.equals(input != null ? input.getType() : null);
            }
        };
    }
    
    public static Predicate<Marker> byId(String markerId)
    {
        Checks.checkNotEmpty(markerId, "id empty or null");
        
        return new Predicate<Marker>()
        {
            @Override
            public boolean apply(@Nullable Marker input)
            {
                // Compares ids as strings, the same test Marker.equals uses, so it matches markers
                // equal to one with this id.
                return markerId.equals(input != null ? input.getMarkerId() : null);
            }
        };
    }
    
    public static Predicate<Marker> byTitle(String title)
    {
        Checks.checkNotEmpty(title, "title empty or null");
        
        return new Predicate<Marker>()
        {
            @Override
            public boolean apply(@Nullable Marker input)
            {
                return title.equals(input != null ? input.getTitle() : null);
            }
        };
    }

    public static Predicate<Marker> byTimeRange(TimeValue start, TimeValue duration)
    {
        checkNotNull(start, "start cannot be null");
        checkArgument(start.compare(TimeValue.ZERO) >= 0, "start cannot be negative");
        checkNotNull(duration, "duration cannot be null");
        checkArgument(duration.compare(TimeValue.ZERO) >= 0, "duration cannot be negative");
        
        // Tests equality, not containment: a marker at 10 s lasting 3 s does not match start 10 s
        // with duration 2 s.
        return input -> input != null && start.equals(input.getTimestamp()) && duration.equals(input.getDuration());
    }

    /**
     * Markers whose title and description equal the given name and comment (nulls equal nulls).
     */
    public static Predicate<Marker> withNameAndComment(@Nullable String name, @Nullable String comment)
    {
        // Neither argument is checked, so a null name matches only markers without a title.
        return input -> input != null && Objects.equals(name, input.getTitle()) && Objects.equals(comment, input.getDescription());
    }

    public static Predicate<Marker> startingAt(TimeValue start)
    {
        checkNotNull(start, "start cannot be null");

        // Ignores duration and type, and matches every marker that begins exactly at start.
        return input -> input != null && start.equals(input.getTimestamp());
    }
}
