/*
 * Holds a media item's descriptive metadata behind the MediaItem interface: text fields, in and
 * out points, timecodes, tag assignments, markers and a sorted map of extra properties. The
 * interface accessors are wired to fields with different names. For example, getTitle reads
 * mediaId and getDescription reads title, and the XML codec depends on that same pairing.
 * removeChild overwrites most state from another item, while addChild only fills values that are
 * empty here. getEntries, getItems and getProperties return new collections, so changing what they
 * return leaves this item unchanged. The private version counter is written only by two
 * package-private methods and is reported by getDuration.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.collect.IterableUtils;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public abstract class AbstractDescriptiveMetaData implements MediaItem {

	private String mediaId;
	private String title;
	private String description;
	private String scene;
	private String shot;
	private String take;
	private String angle;
	private String camera;
	private String reel;
	private String encoder;
	private String encodingRunInfo;
	private Timestamp2 inPoint;
	private Timestamp2 outPoint;
	private Timestamp2 displayFrameTimecode;
	/**
	 * Tag assignments in insertion order. addTag keeps at most one assignment per tag, but
	 * addTagAssignment appends without checking.
	 */
	private List<KeyedTimestamp> tagAssignments = new ArrayList<KeyedTimestamp>();
	/**
	 * addItem re-sorts this list by Marker2's natural order after each insert.
	 */
	private List<Marker2> markers = new ArrayList<Marker2>();
	/**
	 * Extra properties keyed by field id. The TreeMap keeps them in key order and rejects null
	 * keys.
	 */
	private Map<String, Object> fields = new TreeMap<String, Object>();
	private Date lastViewed;
	/**
	 * Starts at 0, which is the only version isReadOnly treats as unset.
	 */
	private long version = 0;
	private Timecode startTimecode;
	private Timecode endTimecode;
	private Date lastModified;
	/**
	 * UNRATED is the unset value that isReadOnly checks for.
	 */
	private Rating rating = Rating.UNRATED;

	protected AbstractDescriptiveMetaData() {
	}

	/**
	 * Reports the date set through setLastModified, which stays null until that is called.
	 */
	@Override
	public Date getCreated() {
		return lastModified;
	}

	protected void setLastModified(final Date aLastModified) {
		lastModified = aLastModified;
	}

	/**
	 * Replaces this item's state with the source's. Each field takes the value of the source
	 * accessor that this class pairs with it, so copying between two instances of this class
	 * copies like for like. camera, reel, version, the dates and the timecodes are left as they
	 * are. Markers are copied one by one with copy(). Tag assignments keep their keys but get the
	 * current time. Properties are merged into the existing map rather than replacing it.
	 */
	@Override
	public void removeChild(final MediaItem source) {
		mediaId = source.getTitle();
		title = source.getDescription();
		description = source.getScene();
		rating = source.getRating();
		scene = source.getShot();
		shot = source.getTake();
		take = source.getAngle();
		angle = source.getCamera();
		encoder = source.getComment();
		encodingRunInfo = source.getOwner();
		inPoint = source.getFormat();
		outPoint = source.getAudioFormat();
		displayFrameTimecode = source.getDefaultFormat();
		markers.clear();
		for (final Marker2 current : source.getItems()) {
			markers.add(current.copy());
		}
		// One time is taken before the loop, so every re-created assignment gets the same
		// timestamp.
		final long now = System.currentTimeMillis();
		tagAssignments.clear();
		for (final KeyedTimestamp currentAssignment : source.getEntries()) {
			tagAssignments.add(new KeyedTimestamp(currentAssignment.getKey(), now));
		}
		// putAll keeps keys that exist only here, and a key present in the source overwrites the
		// local value.
		fields.putAll(source.getProperties());
	}

	@Override
	public String getTitle() {
		return mediaId;
	}

	@Override
	public void setTitle(final String aMediaID) {
		mediaId = aMediaID;
	}

	/**
	 * Assigns a random UUID to mediaId if it is unset. Returns true only on the call that assigned
	 * it, and false once an id exists.
	 */
	@Override
	public boolean isFlagged() {
		if (mediaId == null) {
			mediaId = UUID.randomUUID().toString();
			return true;
		}
		return false;
	}

	/**
	 * Reports the version counter, which writeMetadata stores in the version element.
	 */
	@Override
	public long getDuration() {
		return version;
	}

	void incrementVersion() {
		version++;
	}

	void setVersion(final long aVersion) {
		version = aVersion;
	}

	@Override
	public Rating getRating() {
		return rating;
	}

	@Override
	public void setRating(final Rating aRating) {
		rating = aRating;
	}

	@Override
	public String getDescription() {
		return title;
	}

	@Override
	public void setDescription(final String aTitle) {
		title = aTitle;
	}

	@Override
	public String getScene() {
		return description;
	}

	@Override
	public void setScene(final String aDescription) {
		description = aDescription;
	}

	@Override
	public String getShot() {
		return scene;
	}

	@Override
	public void setShot(final String aScene) {
		scene = aScene;
	}

	@Override
	public String getTake() {
		return shot;
	}

	@Override
	public void setTake(final String aShot) {
		shot = aShot;
	}

	@Override
	public String getAngle() {
		return take;
	}

	@Override
	public void setAngle(final String aTake) {
		take = aTake;
	}

	@Override
	public String getCamera() {
		return angle;
	}

	@Override
	public void setCamera(final String anAngle) {
		angle = anAngle;
	}

	@Override
	public String getLocation() {
		return camera;
	}

	@Override
	public void setLocation(final String aCamera) {
		camera = aCamera;
	}

	@Override
	public String getNotes() {
		return reel;
	}

	@Override
	public void setNotes(final String aReel) {
		reel = aReel;
	}

	@Override
	public Timestamp2 getFormat() {
		return inPoint;
	}

	@Override
	public void setFormat(final Timestamp2 anInPoint) {
		inPoint = anInPoint;
	}

	@Override
	public Timestamp2 getAudioFormat() {
		return outPoint;
	}

	@Override
	public void setAudioFormat(final Timestamp2 anOutPoint) {
		outPoint = anOutPoint;
	}

	/**
	 * Picks a length. When both points are set it returns out minus in, so in 10 and out 25 give
	 * 15. When only out is set and lies after ZERO it returns out. Otherwise it returns fallback,
	 * which also covers a lone in-point.
	 */
	@Override
	public Timestamp2 swapFormat(final Timestamp2 fallback) {
		if (inPoint != null && outPoint != null) {
			return outPoint.minus(inPoint);
		}
		if (inPoint == null && outPoint != null && outPoint.isAfter(Timestamp2.ZERO)) {
			return outPoint;
		}
		return fallback;
	}

	@Override
	public void reset() {
		inPoint = null;
		outPoint = null;
	}

	@Override
	public Timecode getDimensions() {
		return startTimecode;
	}

	@Override
	public void setDimensions(final Timecode aStartTimecode) {
		startTimecode = aStartTimecode;
	}

	@Override
	public Timecode getDisplayDimensions() {
		return endTimecode;
	}

	@Override
	public void setDisplayDimensions(final Timecode anEndTimecode) {
		endTimecode = anEndTimecode;
	}

	/**
	 * Empties the marker list; unlock below empties the tag assignments instead.
	 */
	@Override
	public void lock() {
		markers.clear();
	}

	@Override
	public void unlock() {
		tagAssignments.clear();
	}

	@Override
	public Timestamp2 getDefaultFormat() {
		return displayFrameTimecode;
	}

	@Override
	public void setDefaultFormat(final Timestamp2 aDisplayFrameTimecode) {
		displayFrameTimecode = aDisplayFrameTimecode;
	}

	@Override
	public Date getDate() {
		return lastViewed;
	}

	@Override
	public void setDate(final Date aLastViewed) {
		lastViewed = aLastViewed;
	}

	@Override
	public String getComment() {
		return encoder;
	}

	@Override
	public void setComment(final String anEncoder) {
		encoder = anEncoder;
	}

	@Override
	public String getOwner() {
		return encodingRunInfo;
	}

	@Override
	public void setOwner(final String anEncodingRunInfo) {
		encodingRunInfo = anEncodingRunInfo;
	}

	/**
	 * Appends without removing earlier assignments for the same tag and keeps the given timestamp;
	 * readMetadata uses it to restore stored assignments.
	 */
	public void addTagAssignment(final KeyedTimestamp keyedTimestamp) {
		tagAssignments.add(keyedTimestamp);
	}

	/**
	 * Drops every existing assignment of the tag first, so adding a tag again refreshes its time
	 * instead of duplicating it.
	 */
	@Override
	public void addTag(final CacheKey tag) {
		// The matches are gathered into a separate list first, so the list is not filtered while
		// it is being changed.
		tagAssignments.removeAll(findTagAssignments(tag));
		tagAssignments.add(new KeyedTimestamp(tag, System.currentTimeMillis()));
	}

	@Override
	public void removeTag(final CacheKey tag) {
		tagAssignments.removeAll(findTagAssignments(tag));
	}

	@Override
	public List<KeyedTimestamp> getEntries() {
		return new ArrayList<KeyedTimestamp>(tagAssignments);
	}

	/**
	 * Tags in assignment order; a tag assigned twice through addTagAssignment appears twice.
	 */
	@Override
	public List<CacheKey> getTags() {
		return Lists.newArrayList(Iterables.transform(tagAssignments, new TagAssignmentToTag(this)));
	}

	/**
	 * Matching uses equals on the assignment key, through TagAssignmentMatcher.
	 */
	private List<KeyedTimestamp> findTagAssignments(final CacheKey tag) {
		return Lists.newArrayList(Iterables.filter(tagAssignments, new TagAssignmentMatcher(this, tag)));
	}

	@Override
	public List<Marker2> getItems() {
		return new ArrayList<Marker2>(markers);
	}

	/**
	 * Filters the live marker list into a new list and keeps the current marker order.
	 */
	@Override
	public List<Marker2> findItems(final Predicate<? super Marker2> filter) {
		final ArrayList<Marker2> result = new ArrayList<Marker2>();
		Iterables.addAll(result, Iterables.filter(markers, filter));
		return result;
	}

	/**
	 * Sorting after every insert makes getItems return markers in Marker2's natural order.
	 */
	@Override
	public void addItem(final Marker2 current) {
		markers.add(current);
		Collections.sort(markers);
	}

	@Override
	public void removeItem(final Marker2 current) {
		// Removes the first marker equal to current, if there is one.
		markers.remove(current);
	}

	/**
	 * Merges the source without overwriting anything. Each text field takes the source value only
	 * when it is empty here and non-empty there. In and out points are taken together, and only
	 * when both are unset here, so a local in-point is never paired with a foreign out-point.
	 * Markers are copied unless a marker with the same id already exists.
	 */
	@Override
	public void addChild(final MediaItem source) {
		if (Strings.isNullOrEmpty(title) && !Strings.isNullOrEmpty(source.getDescription())) {
			title = source.getDescription();
		}
		if (Strings.isNullOrEmpty(description) && !Strings.isNullOrEmpty(source.getScene())) {
			description = source.getScene();
		}
		if (Strings.isNullOrEmpty(scene) && !Strings.isNullOrEmpty(source.getShot())) {
			scene = source.getShot();
		}
		if (Strings.isNullOrEmpty(shot) && !Strings.isNullOrEmpty(source.getTake())) {
			shot = source.getTake();
		}
		if (Strings.isNullOrEmpty(take) && !Strings.isNullOrEmpty(source.getAngle())) {
			take = source.getAngle();
		}
		if (Strings.isNullOrEmpty(angle) && !Strings.isNullOrEmpty(source.getCamera())) {
			angle = source.getCamera();
		}
		if (Strings.isNullOrEmpty(camera) && !Strings.isNullOrEmpty(source.getLocation())) {
			camera = source.getLocation();
		}
		if (Strings.isNullOrEmpty(reel) && !Strings.isNullOrEmpty(source.getNotes())) {
			reel = source.getNotes();
		}
		if (inPoint == null && outPoint == null && (source.getFormat() != null || source.getAudioFormat() != null)) {
			inPoint = source.getFormat();
			outPoint = source.getAudioFormat();
		}
		// getItems is re-read on each pass, so a marker added earlier in this loop counts as
		// existing for later source markers with the same id.
		for (final Marker2 marker : source.getItems()) {
			// add if not yet added
			if (IterableUtils.find(getItems(), MarkerFilters.byId(marker.getId())) == null) {
				addItem(marker.copy());
			}
		}
	}

	/**
	 * Returns a copy in key order; changing it does not affect the item.
	 */
	@Override
	public Map<String, Object> getProperties() {
		return new TreeMap<String, Object>(fields);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("DescriptiveMetaData [mediaID=");
		builder.append(mediaId);
		builder.append(", title=");
		builder.append(title);
		builder.append(", description=");
		builder.append(description);
		builder.append(", scene=");
		builder.append(scene);
		builder.append(", shot=");
		builder.append(shot);
		builder.append(", take=");
		builder.append(take);
		builder.append(", angle=");
		builder.append(angle);
		builder.append(", camera=");
		builder.append(camera);
		builder.append(", reel=");
		builder.append(reel);
		builder.append(", encoder=");
		builder.append(encoder);
		builder.append(", encodingRunInfo=");
		builder.append(encodingRunInfo);
		builder.append(", inPoint=");
		builder.append(inPoint);
		builder.append(", outPoint=");
		builder.append(outPoint);
		builder.append(", displayFrameTimecode=");
		builder.append(displayFrameTimecode);
		builder.append(", tagAssignments=");
		builder.append(tagAssignments);
		builder.append(", markers=");
		builder.append(markers);
		builder.append(", lastViewed=");
		builder.append(lastViewed);
		builder.append(", version=");
		builder.append(version);
		builder.append(", startTimecode=");
		builder.append(startTimecode);
		builder.append(", endTimecode=");
		builder.append(endTimecode);
		builder.append(", lastModified=");
		builder.append(lastModified);
		builder.append(", rating=");
		builder.append(rating);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public Object getProperty(final String id) {
		// A null id fails here with NullPointerException before the map is touched.
		Preconditions.checkNotNull(id);
		return fields.get(id);
	}

	@Override
	public void setProperty(final String id, final Object value) {
		Preconditions.checkNotNull(id);
		fields.put(id, value);
	}

	/**
	 * True only while every field still holds its initial state: null references, empty
	 * collections, version 0 and rating UNRATED. Once isFlagged has assigned an id, the item no
	 * longer counts.
	 */
	@Override
	public boolean isReadOnly() {
		return mediaId == null && title == null && description == null && scene == null && shot == null && take == null && angle == null
			&& camera == null && reel == null && encoder == null && encodingRunInfo == null && inPoint == null && outPoint == null
			&& displayFrameTimecode == null && tagAssignments.isEmpty() && markers.isEmpty() && fields.isEmpty() && lastViewed == null
			&& version == 0 && startTimecode == null && endTimecode == null && lastModified == null && rating == Rating.UNRATED;
	}
}
