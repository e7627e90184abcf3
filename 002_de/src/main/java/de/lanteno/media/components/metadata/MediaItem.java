/*
 * Interface for an editable media item. It covers text and rating metadata, video, audio and
 * default formats, dimensions, tags, timed entries, contained entries, child items, file details
 * and a free-form property map. It declares the contract only, without any behaviour of its own.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Predicate;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.model.ModelObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface MediaItem extends ModelObject {

	/**
	 * Returns the item title.
	 * 
	 * @return item title
	 */
	public String getTitle();
	
	/**
	 * Updates the item title.
	 * 
	 * @param title new item title
	 */
	public void setTitle(String title);
	
	public boolean isFlagged();

	public long getDuration();

	/**
	 * Ratings use the Rating enum, which runs from REJECTED at -1 to FIVE_STARS at 5.
	 */
	public Rating getRating();
	public void setRating(Rating rating);
	
	public String getDescription();
	public void setDescription(String description);
	
	public String getScene();
	public void setScene(String scene);
	
	public String getShot();
	public void setShot(String shot);
	
	public String getTake();
	public void setTake(String take);
	
	public String getAngle();
	public void setAngle(String angle);

	public String getCamera();
	public void setCamera(String camera);
	
	public String getLocation();
	public void setLocation(String location);
	
	public String getNotes();
	public void setNotes(String notes);
	
	/**
	 * Video and audio formats are separate Timestamp2 values. A default format is declared further
	 * down.
	 */
	public Timestamp2 getFormat();
	public void setFormat(Timestamp2 format);
	
	public Timestamp2 getAudioFormat();
	public void setAudioFormat(Timestamp2 format);

	public Timestamp2 swapFormat(Timestamp2 format);
	
	public void reset();

	/**
	 * Dimensions and display dimensions are both typed as Timecode.
	 */
	public Timecode getDimensions();

	public void setDimensions(Timecode dimensions);

	public Timecode getDisplayDimensions();

	public void setDisplayDimensions(Timecode dimensions);

	public void lock();
	public void unlock();

	public Timestamp2 getDefaultFormat();
	public void setDefaultFormat(Timestamp2 defaultFormat);

	public Date getDate();
	public void setDate(Date date);

	public String getComment();
	public void setComment(String comment);
	
	public String getOwner();
	public void setOwner(String owner);
	
	/**
	 * Tags are CacheKeys, so two tags count as equal exactly when their string values are equal.
	 */
	public void addTag(CacheKey tag);
	public void removeTag(CacheKey tag);

	
	/**
	 * Each entry pairs a CacheKey with a timestamp, while a tag is a bare CacheKey.
	 */
	public List<KeyedTimestamp> getEntries();
	public List<CacheKey> getTags();

	public List<MediaEntry> getItems();
	/**
	 * The predicate may be typed on any supertype of MediaEntry, so a Predicate<Object> is
	 * accepted here.
	 */
	public List<MediaEntry> findItems(Predicate<? super MediaEntry> predicate);
	public void addItem(MediaEntry item);
	public void removeItem(MediaEntry item);

	public void addChild(MediaItem item);
	public void removeChild(MediaItem item);
	
	/**
	 * Returns the item's URL, modification date and size bundled as a FileInfo.
	 */
	public FileInfo getDetails();
	
	public Date getCreated();
	
	/**
	 * Properties are keyed by String and hold untyped Object values, so callers of getProperty
	 * must cast the result.
	 */
	public Map<String, Object> getProperties();
	public Object getProperty(String key);
	public void setProperty(String key, Object value);
	
	public boolean isReadOnly();
	
}
