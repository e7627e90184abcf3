/*
 * Holds a media file with an optional clip range, given as a non-negative start offset and an
 * optional non-negative duration, plus a free-form attribute map. The constructor enforces the
 * range rules, and isClipped reports whether either part narrows the item.
 */
package de.lanteno.media.components;

import com.google.common.base.Preconditions;

import de.lanteno.content.MediaFile;
import de.lanteno.media.av.common.Timestamp2;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for a media item and it's clipping.
 */
public class SourceItem {

    /**
     * setAttribute replaces any existing value for the same key, and getAttribute returns null for
     * an absent key.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    private final MediaFile item;

    private final Timestamp2 clipOffset;

    // can be null..
    private final Timestamp2 clipDuration;

    /**
     * A null offset throws NullPointerException, and a negative offset or duration throws
     * IllegalArgumentException; the item itself is not checked.
     */
    public SourceItem(MediaFile item, Timestamp2 clipOffset, Timestamp2 clipDuration) {
        Preconditions.checkNotNull(clipOffset, "start offset cannot be null.");
        Preconditions.checkArgument(clipOffset.compareWith(Timestamp2.ZERO) >= 0, "start offset cannot be negative");
        Preconditions.checkArgument(clipDuration == null || clipDuration.compareWith(Timestamp2.ZERO) >= 0, "duration cannot be negative");
        this.item = item;
        this.clipOffset = clipOffset;
        this.clipDuration = clipDuration;
    }

    /**
     * Gives an unclipped item: offset zero and no duration.
     */
    public SourceItem(MediaFile item) {
        this(item, Timestamp2.ZERO, null);
    }

    public MediaFile getItem() {
        return item;
    }

    public Timestamp2 getClipOffset() {
        return clipOffset;
    }

    public Timestamp2 getClipDuration() {
        return clipDuration;
    }
    
    /**
     * && binds tighter than ||, so this is true when the offset is after zero or the duration is
     * after zero; for example, offset zero with a null or zero duration gives false.
     */
    public boolean isClipped() {
        return
                clipOffset != null &&
                clipOffset.isAfter(Timestamp2.ZERO) ||
                clipDuration != null && clipDuration.isAfter(Timestamp2.ZERO);
    }

    public void setAttribute(String key, Object value) {
        this.attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return this.attributes.get(key);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SourceItem [");
        // The item part is left out of the text when the item is null.
        if (item != null) {
            builder.append("item=");
            builder.append(item);
            builder.append(", ");
        }
        builder.append("clipOffset=");
        builder.append(clipOffset);
        builder.append(", clipDuration=");
        builder.append(clipDuration);
        builder.append(", ");
        if (attributes != null) {
            builder.append("attributes=");
            builder.append(attributes);
        }
        builder.append("]");
        return builder.toString();
    }
}
