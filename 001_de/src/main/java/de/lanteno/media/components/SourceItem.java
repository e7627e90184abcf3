/*
 * Describes one media file as a clip: the file, a start offset, an optional length given as either
 * a duration or an end time, and free-form attributes. Items come from SourceItemBuilder, whose
 * setters keep duration and end from both being set. The getter for either one throws when the
 * other is present, so callers test hasClipDuration or hasClipEnd first.
 */
package de.lanteno.media.components;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.time.TimeValue;

import java.util.Map;

public class SourceItem {

    final Map<String, Object> attributes;
    final RegularFile item;
    final TimeValue clipOffset;
    final TimeValue clipDuration;
    final TimeValue clipEnd;


    /**
     * Stores the attribute map as passed. From build() that is the builder's own map, so
     * putAttribute on the same builder afterwards also shows here.
     */
    SourceItem(RegularFile item, TimeValue clipOffset, TimeValue clipDuration, TimeValue clipEnd, Map<String, Object> attributes) {
        this.item = item;
        this.clipOffset = clipOffset;
        this.clipDuration = clipDuration;
        this.clipEnd = clipEnd;
        this.attributes = attributes;
    }


    public RegularFile getItem() {
        return item;
    }


    public TimeValue getClipOffset() {
        return clipOffset;
    }


    /**
     * Throws IllegalStateException when an end is set; with neither set it returns null.
     */
    public TimeValue getClipDuration() {
        if (clipEnd != null) {
            throw new IllegalStateException("Cannot get clip duration for source items with a defined clip end. Please use #getClipEnd instead.");
        }
        return clipDuration;
    }


    public final boolean hasClipDuration() {
        return clipDuration != null;
    }


    /**
     * Mirror of getClipDuration: throws when a duration is set.
     */
    public TimeValue getClipEnd() {
        if (clipDuration != null) {
            throw new IllegalStateException("Cannot get clip end for source items with a defined clip duration. Please use #getClipDuration instead.");
        }
        return clipEnd;
    }


    public final boolean hasClipEnd() {
        return clipEnd != null;
    }


    public boolean isZeroLength() {
        return clipDuration != null && clipDuration.isGreaterThan(TimeValue.ZERO) ||
            clipEnd != null && clipEnd.isGreaterThan(clipOffset);
    }


    public Object getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SourceItem [");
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

    /**
     * Offset zero, with neither duration nor end set.
     */
    public static SourceItem of(RegularFile item) {
        return SourceItem.builder(item, TimeValue.ZERO).build();
    }

    /**
     * Goes through the builder, so a null file or offset, a negative offset or a negative duration
     * throws; a null duration leaves the length unset.
     */
    public static SourceItem of(RegularFile item, TimeValue clipOffset, TimeValue clipDuration) {
        return SourceItem.builder(item, clipOffset).setClipDuration(clipDuration).build();
    }


    public static SourceItemBuilder builder(RegularFile item, TimeValue clipOffset) {
        return new SourceItemBuilder(item, clipOffset);
    }


    /**
     * Copies all fields and attributes of sourceItem, then swaps in the given file; this path
     * skips the null and offset checks of the other builder constructor.
     */
    public static SourceItemBuilder builder(RegularFile item, SourceItem sourceItem) {
        return new SourceItemBuilder(sourceItem).setItem(item);
    }


}
