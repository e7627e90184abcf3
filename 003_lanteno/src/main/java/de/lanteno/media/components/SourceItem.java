package de.lanteno.media.components;

import com.google.common.base.Preconditions;

import de.lanteno.content.Entry;
import de.lanteno.media.av.time.RationalTime;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * An entry with a non-negative offset and at most one of duration or end. The builder enforces
 * that both are never set.
 */
public class SourceItem {
	
	private final Map<String, Object> attributes;
	
	private final Entry item;
	private final RationalTime clipOffset;
	private final RationalTime clipDuration;
	private final RationalTime clipEnd;	
	
	private SourceItem(Entry item, RationalTime clipOffset, RationalTime clipDuration, RationalTime clipEnd, Map<String, Object> attributes) {
		this.item = item;
		this.clipOffset = clipOffset;
		this.clipDuration = clipDuration;
		this.clipEnd = clipEnd;
		this.attributes = attributes;
	}
	
	public Entry getItem() {
        return item;
    }
	
	/**
	 * Gets the clip offset.
	 */
	public RationalTime getClipOffset() {
        return clipOffset;
    }

	/**
	 * Gets the clip duration.
	 * 
	 * This returns an optional clip duration.
	 * 
	 * @return clip duration or null if not specified.
	 * @see #hasClipDuration() 
	 */
	public RationalTime getClipDuration() {
        // Throws only when an end is set. Callers check hasClipDuration or hasClipEnd first. With
        // neither set, this returns null.
        if (clipEnd != null) {
            throw new IllegalStateException("Cannot get clip duration for source items with a defined clip end. Please use #getClipEnd instead.");
        }
		return clipDuration;
	}
	
	/**
	 * Returns true if #getClipDuration returns a non-null value.
	 * 
	 * If false, you can use #getClipEnd to determine the clip end.
	 * 
	 * @return true if #getClipDuration returns a non-null value.
	 * @see #getClipDuration()
	 */
	public final boolean hasClipDuration() {
	    return clipDuration != null;
	}
	
	/**
	 * Returns the clip end.
	 * 
	 * This returns an optional clip end timecode.
	 * 
	 * @return clip end.
	 * @see #hasClipEnd()
	 */
	public RationalTime getClipEnd() {
        // Throws only when a duration is set. With neither set, this returns null.
        if (clipDuration != null) {
            throw new IllegalStateException("Cannot get clip end for source items with a defined clip duration. Please use #getClipDuration instead.");
        }
        return clipEnd;
	}
	
    /**
     * Returns true if #getClipEnd returns a non-null value.
     * 
     * If false, you can use #getClipDuration to determine the clip end.
     * 
     * @return true if #getClipEnd returns a non-null value.
     * @see #getClipEnd()
     */
    public final boolean hasClipEnd() {
        return clipEnd != null;
    }

    /**
     * False when neither duration nor end is set. Also false for a zero duration, since the
     * builder accepts zero.
     */
    public boolean isNonEmpty() {
        return ((clipDuration != null) && clipDuration.isAfter(RationalTime.ZERO)) ||
               ((clipEnd != null) && clipEnd.isAfter(clipOffset));
    }	
	
	public Object getAttribute(String name) {
		return this.attributes.get(name);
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
        builder.append(", ");
        builder.append("clipDuration=");
        builder.append(clipDuration);
        builder.append(", ");
        if (attributes != null) {
            builder.append("attributes=");
            builder.append(attributes);
        }
        builder.append("]");
        return builder.toString();
    }
	
	public static SourceItem forItem(Entry item) {
	    // Offset zero, with neither duration nor end.
	    return builder(item, RationalTime.ZERO).build();
	}	
	
    public static SourceItem forClip(Entry item, RationalTime clipOffset, RationalTime clipDuration) {
        return builder(item, clipOffset).setClipDuration(clipDuration).build();
    }

	public static Builder builder(Entry item, RationalTime clipOffset) {
		return new Builder(item, clipOffset);
	}
	
	public static Builder builderFrom(Entry item, SourceItem sourceItem) {
	    // Copies offset, duration, end and a fresh copy of the attributes from the existing item,
	    // then replaces the entry.
	    return new Builder(sourceItem).setItem(item);
	}
	
    public static class Builder {
		
		private Map<String, Object> attributes = new HashMap<>();
		
		private Entry item;
		private final RationalTime clipOffset;
		private RationalTime clipDuration = null;
		private RationalTime clipEnd = null;

		private Builder(Entry item, RationalTime clipOffset) {
			Preconditions.checkNotNull(item, "item cannot be null");
			Preconditions.checkNotNull(clipOffset, "start offset cannot be null.");
			// Zero is allowed.
			Preconditions.checkArgument(clipOffset.compareValue(RationalTime.ZERO) >= 0, "start offset cannot be negative");
			this.item = item;
			this.clipOffset = clipOffset;
		}
		
		private Builder(SourceItem existing) {
            this.item = existing.item;
            this.clipOffset = existing.clipOffset;
            this.clipDuration = existing.clipDuration;
            this.clipEnd = existing.clipEnd;
            this.attributes = new HashMap<>(existing.attributes);
        }

		/**
		 * Sets the clip duration.
		 * 
		 * @throws IllegalArgumentException if clip end was already set.
		 */
		public Builder setClipDuration(RationalTime clipDuration) {
			// Null clears the duration without the end check, so
			// setClipDuration(null).setClipEnd(t) is accepted.
			if (clipDuration != null) {
			    Preconditions.checkArgument(clipEnd == null, "Cannot set clip duration if end was already set");
		        // Zero passes; isNonEmpty then reports false.
		        Preconditions.checkArgument(clipDuration.compareValue(RationalTime.ZERO) >= 0, "duration cannot be negative");
		    }
			this.clipDuration = clipDuration;
			return this;
		}
				
        /**
         * Sets the clip end.
         * 
         * @throws IllegalArgumentException if clip duration was already set.
         */
        public Builder setClipEnd(@Nullable RationalTime clipEnd) {
            if (clipEnd != null) {
                Preconditions.checkArgument(clipDuration == null, "Cannot set clip end if duration was already set");
                // Strictly after: for offset 5, end 5 is rejected and end 6 accepted.
                Preconditions.checkArgument(clipEnd.isAfter(clipOffset), "end must be greater than clip offset"); 
            }
            this.clipEnd = clipEnd;
            return this;
        }
		
		public Builder setItem(Entry item) {
			this.item = item;
			return this;
		}
		
		public Builder putAttribute(String key, Object attrbValue) {
			this.attributes.put(key, attrbValue);
			return this;
		}
		
		public SourceItem build() {
			// The builder's attribute map is passed without copying, so putAttribute on this
			// builder after build() also shows up in the built item.
			return new SourceItem(item, clipOffset, clipDuration, clipEnd, attributes);
		}		
	}

}
