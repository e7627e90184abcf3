/*
 * Holds one media entry's label, subtitle, description, tag and start and end times as JavaFX
 * properties that listeners can observe or bind to. A model is filled from a MediaRecord, and
 * toRecord turns it back into one. copyFrom overwrites every field from another model through the
 * same setters. Equality and hash code depend on the label alone, while ordering compares start
 * time and then end time.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.common.Copyable;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.components.cache.MediaRecord;
import de.lanteno.media.components.cache.MediaRecordBuilder;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.Nonnull;

public class MediaItemModel implements Copyable<MediaItemModel>, Comparable {

	private final StringProperty label = new SimpleStringProperty();
	private final StringProperty subtitle = new SimpleStringProperty();
	private final StringProperty description = new SimpleStringProperty();
	private final ObjectProperty<MediaValue> startTime = new SimpleObjectProperty<>();
	private final ObjectProperty<MediaValue> endTime = new SimpleObjectProperty<>();
	private final StringProperty tag = new SimpleStringProperty();
	
	public MediaItemModel(MediaRecord source) {
		setLabel(source.getLabel());
		setTag(source.getTag());
		setStartTime(source.getStartTime());
		setEndTime(source.getEndTime());
		setSubtitle(source.getSubtitle());
		setDescription(source.getDescription());
	}

	public String getLabel() {
		return label.get();
	}

	public void setLabel(String label) {
		this.label.set(label);
	}

	public StringProperty labelProperty() {
		return this.label;
	}

	public String getSubtitle() {
		return subtitle.get();
	}

	public void setSubtitle(String subtitle) {
		this.subtitle.set(subtitle);
	}

	public StringProperty subtitleProperty() {
		return this.subtitle;
	}

	public String getDescription() {
		return description.get();
	}

	public void setDescription(String description) {
		this.description.set(description);
	}

	public StringProperty descriptionProperty() {
		return description;
	}

	public MediaValue getStartTime() {
		return startTime.get();
	}

	/**
	 * The stored value is replaced only when the new one differs by equals, so assigning an equal
	 * but distinct instance fires no change; the property on its own treats any new reference as a
	 * change.
	 */
	public void setStartTime(MediaValue startTime) {
		final MediaValue previous = getStartTime();
		if (previous == null ? startTime != null : !previous.equals(startTime))
			this.startTime.set(startTime);
	}

	public ObjectProperty<MediaValue> startTimeProperty() {
		return this.startTime;
	}

	public MediaValue getEndTime() {
		return endTime.get();
	}

	public void setEndTime(MediaValue endTime) {
		final MediaValue previous = getEndTime();
		if (previous == null ? endTime != null : !previous.equals(endTime))
			this.endTime.set(endTime);
	}

	public ObjectProperty<MediaValue> endTimeProperty() {
		return this.endTime;
	}

	/**
	 * @return The time between {@link #getStartTime()} and {@link #getEndTime()}.
	 */
	public MediaValue getSpan() {
		// Delegates to MediaValue.between on the start time, so a null start time throws
		// NullPointerException.
		return getStartTime().between(getEndTime());
	}
	
	public String getTag() {
		return tag.get();
	}

	public void setTag(String tag) {
		this.tag.set(tag);
	}

	public StringProperty tagProperty() {
		return this.tag;
	}

	public MediaRecord toRecord() {
		final MediaRecordBuilder b = new MediaRecordBuilder();
		b.setLabel(getLabel());
		b.setTag(getTag());
		b.setStartTime(getStartTime());
		b.setEndTime(getEndTime());
		b.setSubtitle(getSubtitle());
		b.setDescription(getDescription());
		return b.build();
	}

	@Override
	public void copyFrom(MediaItemModel source) {
		setLabel(source.getLabel());
		setTag(source.getTag());
		setStartTime(source.getStartTime());
		setEndTime(source.getEndTime());
		setSubtitle(source.getSubtitle());
		setDescription(source.getDescription());
	}
	
	/**
	 * Orders by start time and uses end time only to break ties; both start times must be
	 * non-null, and both end times too when the starts compare equal.
	 */
	public int compareByTime(@Nonnull MediaItemModel other) {
		int result = getStartTime().compareTo(other.getStartTime());
		if (result == 0)
			result = getEndTime().compareTo(other.getEndTime());
		return result;
	}

	/**
	 * @return True if labels equal
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		MediaItemModel that = (MediaItemModel) obj;

		// Only labels are compared, so two models with the same label but different times are
		// equal; the label must be non-null here and in hashCode.
		return (getLabel().equals(that.getLabel()));
	}

	@Override
	public int hashCode() {
		int result = getLabel().hashCode();
		return result;
	}

	@Override
	public int compareTo(@Nonnull Object o) {
		// Casts to MediaItemModel, so an argument of any other type throws ClassCastException.
		return compareByTime((MediaItemModel) o);
	}
}
