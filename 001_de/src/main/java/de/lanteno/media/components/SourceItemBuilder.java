/*
 * Builds SourceItem values, checking offset, duration and end as they are set; the setters allow
 * at most one of duration and end.
 */
package de.lanteno.media.components;

import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.time.TimeValue;

import java.util.HashMap;
import java.util.Map;

public class SourceItemBuilder {

    private Map<String, Object> attributes = new HashMap<>();
    private RegularFile item;
    private final TimeValue clipOffset;
    private TimeValue clipDuration = null;
    private TimeValue clipEnd = null;

    /**
     * Rejects a null file or offset with NullPointerException and a negative offset with
     * IllegalArgumentException.
     */
    SourceItemBuilder(RegularFile item, TimeValue clipOffset) {
        Preconditions.checkNotNull(item, "item cannot be null");
        Preconditions.checkNotNull(clipOffset, "start offset cannot be null.");
        Preconditions.checkArgument(clipOffset.compare(TimeValue.ZERO) >= 0, "start offset cannot be negative");
        this.item = item;
        this.clipOffset = clipOffset;
    }


    /**
     * Takes the attribute map as a new HashMap, so later puts here leave sourceItem's attributes
     * unchanged.
     */
    SourceItemBuilder(SourceItem sourceItem) {
        this.item = sourceItem.item;
        this.clipOffset = sourceItem.clipOffset;
        this.clipDuration = sourceItem.clipDuration;
        this.clipEnd = sourceItem.clipEnd;
        this.attributes = new HashMap<>(sourceItem.attributes);
    }


    /**
     * Null clears the duration without checks. Otherwise an end that is already set throws, so to
     * switch from end to duration, call setClipEnd(null) first. A negative duration also throws.
     */
    public SourceItemBuilder setClipDuration(TimeValue clipDuration) {
        if (clipDuration != null) {
            Preconditions.checkArgument(clipEnd == null, "Cannot set clip duration if end was already set");
            Preconditions.checkArgument(clipDuration.compare(TimeValue.ZERO) >= 0, "duration cannot be negative");
        }
        this.clipDuration = clipDuration;
        return this;
    }


    public SourceItemBuilder setClipEnd(TimeValue clipEnd) {
        if (clipEnd != null) {
            Preconditions.checkArgument(clipDuration == null, "Cannot set clip end if duration was already set");
            // End is checked against the offset, not zero: with an offset of 10 s, an end of 5 s
            // throws and 10 s is allowed.
            Preconditions.checkArgument(clipEnd.compare(clipOffset) >= 0, "end must be greater or equal than clip offset");
        }
        this.clipEnd = clipEnd;
        return this;
    }


    public SourceItemBuilder setItem(RegularFile item) {
        this.item = item;
        return this;
    }


    public SourceItemBuilder putAttribute(String key, Object value) {
        this.attributes.put(key, value);
        return this;
    }


    public SourceItem build() {
        return new SourceItem(item, clipOffset, clipDuration, clipEnd, attributes);
    }

}
