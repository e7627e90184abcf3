/*
 * Wraps one IndexedItem for the browse view. Most getters forward to it, and derived strings, the
 * key and the tag sets are cached lazily until replaceMediaItem clears them. The static part
 * builds single sort keys, chains them into compound orders that fall back to name and modified
 * date, lists those orders in allOrders, and supplies video and audio filters. Images are held
 * through a SoftReference plus a strong reference that clearImage drops, and setImage tells the
 * owning BrowseModel which row changed. Equality and hashing use the path and the key together.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.base.Named2;
import de.lanteno.core.ByteSizeFormat;
import de.lanteno.content.RegularFile;
import de.lanteno.core.MediaPath;
import de.lanteno.content.MediaType;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.index.FileSystemProvider;
import de.lanteno.media.components.index.IndexedItem;
import de.lanteno.media.components.index.MetadataType;

import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewItem
	implements Named2
{
	//
	// Sort orders
	//

	public static SortOrder2 combine(SortOrder2... orders)
	{
		// Builds an ad-hoc compound order whose name joins the parts' toString values with colons.
		// For example, nameOrder and sizeOrder give "**Name:**Size".
		return new BaseSortOrder( orders );
	}

	/**
	 * Each single key compares one property and has no tie-breaker of its own. Only the compound
	 * orders below are public.
	 */
	private static final SortOrder2 nameKey = 
		new NameComparator( "Name" );
	private static final SortOrder2 sizeKey = 
		new SizeComparator( "Size" );
	private static final SortOrder2 dateModifiedKey = 
		new DateModifiedComparator( "DateModified" );
	private static final SortOrder2 durationKey = 
		new DurationComparator( "Duration", MetadataType.TECHNICAL_METADATA );
	private static final SortOrder2 displaySizeKey = 
		new DisplaySizeComparator( "DisplaySize", MetadataType.TECHNICAL_METADATA );
	private static final SortOrder2 aspectRatioKey = 
		new AspectRatioComparator("AspectRatio", MetadataType.TECHNICAL_METADATA);
	private static final SortOrder2 ratingKey = 
		new RatingComparator("Rating");
	private static final SortOrder2 frameRateKey = 
		new FrameRateComparator( "FrameRate", MetadataType.TECHNICAL_METADATA );

	
	//
	// Compound sort orders
	//

	public static SortOrder2 nameOrder 
		= new BaseSortOrder( nameKey.getName(), nameKey, dateModifiedKey );
	public static SortOrder2 dateModifiedOrder 
		= new BaseSortOrder( dateModifiedKey.getName(), dateModifiedKey, nameKey );
	public static SortOrder2 sizeOrder 
		= new BaseSortOrder( sizeKey.getName(), sizeKey, nameKey );
	/**
	 * Each compound order takes its primary key's name and falls back to the later keys on ties.
	 * For example, two items of equal duration are ordered by collated name, then by modified
	 * date.
	 */
	public static SortOrder2 durationOrder 
		= new BaseSortOrder( durationKey.getName(), durationKey, nameKey, dateModifiedKey );
	public static SortOrder2 displaySizeOrder 
		= new BaseSortOrder( displaySizeKey.getName(), displaySizeKey, nameKey, dateModifiedKey );
	public static SortOrder2 aspectRatioOrder 
		= new BaseSortOrder( aspectRatioKey.getName(), aspectRatioKey, nameKey, dateModifiedKey );
	public static SortOrder2 ratingOrder 
		= new BaseSortOrder( ratingKey.getName(), ratingKey, nameKey, dateModifiedKey );
	public static SortOrder2 frameRateOrder 
		= new BaseSortOrder( frameRateKey.getName(), frameRateKey, nameKey, dateModifiedKey );

	/**
	 * Public mutable list filled once below, in display order. Static initializers run top to
	 * bottom, so every order already exists when it is added.
	 */
	public static List<SortOrder2> allOrders = new ArrayList<SortOrder2>();
	static
	{
		allOrders.add(nameOrder);
		allOrders.add( dateModifiedOrder );
		allOrders.add( sizeOrder );
		allOrders.add( durationOrder );
		allOrders.add(displaySizeOrder);
		allOrders.add( aspectRatioOrder );
		allOrders.add( ratingOrder );
		allOrders.add( frameRateOrder );
	}



	/**
	 * Shared predicates with no state, for filtering item collections by media kind.
	 */
	public static Predicate<ViewItem> videoFilter = new VideoPredicate();
	public static Predicate<ViewItem> audioFilter = new AudioPredicate();



	private IndexedItem mediaItem;
	private final BrowseModel library;

	private RegularFile mediaSource;
	/**
	 * Despite its name, this field caches the MediaPath built by getKey, not the string that
	 * getPath returns.
	 */
	private MediaPath path;          // cached for speed
	private String sizeString;        // cached for performance
	private String durationString;    // cached
	private String resolutionString;  // cached
	private String aspectRatioString; // cached

	/**
	 * Keyed by format, but only the static dateFormat is ever used, so the map holds at most one
	 * entry. replaceMediaItem clears it.
	 */
	private Map<DateFormat, String> modifiedDateCache = new HashMap<DateFormat, String>();
	private static final DateFormat dateFormat =
			DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
	private final static NumberFormat numberFormat = NumberFormat.getIntegerInstance();
	static
	{
		// Pads each number to at least two digits, so 5 minutes formats as "05" in
		// getDurationString.
		numberFormat.setMinimumIntegerDigits( 2 );
	}

	private Set<CacheKey> tags;
	private Set<String> markerTypes;

	/**
	 * Strong reference that keeps the image alive until clearImage. getImage reads only the soft
	 * reference, which the collector may clear once this field is null.
	 */
	private BufferedImage image;
	private SoftReference<BufferedImage> imageRef;
	private boolean hasTechnicalError;

	public ViewItem( IndexedItem mediaItem, BrowseModel library )
	{
		// Only mediaItem is checked. If library is null, getLibraryStatus and setImage throw when
		// they dereference it.
		Preconditions.checkNotNull( mediaItem );

		this.mediaItem = mediaItem;
		this.library = library;

		hasTechnicalError = mediaItem.isFlagged();
	}

	/**
	 * Replaces the underlying index item and resets all cached values.
	 */
	void replaceMediaItem( IndexedItem mediaItem )
	{
		// Every lazily cached value is reset so the next getter recomputes it from the new item.
		// The image references are kept.
		mediaSource = null; // set lazily again
		path = null; // relies on mediaItem
		sizeString = null; // relies on mediaItem
		tags = null; // repopulate cache

		// cached method results:
		setTechnicalError(mediaItem.isFlagged());

		durationString = null;
		resolutionString = null;
		aspectRatioString = null;
		modifiedDateCache.clear();

		// lazy-populated:
		markerTypes = null;

		this.mediaItem = mediaItem;
	}


	public void setTechnicalError( boolean technicalError )
	{
		this.hasTechnicalError = technicalError;
	}

	public FileSystemProvider getLibraryStatus()
	{
		return library.getSource();
	}

	public String getPath()
	{
		return mediaItem.getPath();
	}
	
	public RegularFile getMediaSource()
	{
		// Only a non-null result is kept, so a null value is queried again on every call.
		if( mediaSource == null )
		{
			mediaSource = mediaItem.getLibrary();
		}
		return mediaSource;
	}

	public String getName()
	{
		return mediaItem.getName();
	}

	public java.util.Date getModifiedDate()
	{
		return mediaItem.getModifiedDate();
	}

	public String getFormattedDate()
	{
		String dateString = modifiedDateCache.get( dateFormat );
		if( dateString == null )
		{
			dateString = dateFormat.format( getModifiedDate() );
			modifiedDateCache.put( dateFormat, dateString );
		}

		return dateString;
	}

	public boolean hasTechnicalErrorFlag()
	{
		return hasTechnicalError;
	}

	/**
	 * @return the size in bytes; -1 if no size was found
	 */
	public long getSizeBytes()
	{
		// The size comes from the index item's getId value. A null maps to -1, and getSizeString
		// then formats that -1.
		Long length = mediaItem.getId();
		return length == null ? -1 : length;
	}
	
	public MediaType getStorageKind()
	{
		return mediaItem.getMediaType();
	}

	public String getSizeString()
	{
		if( sizeString == null )
		{
			sizeString = ByteSizeFormat.forSize( getSizeBytes() ).format( getSizeBytes(), 2 );
		}
		return sizeString;
	}


	public AspectRatio getAspectRatio()
	{
		return mediaItem.getContentType();
	}
	
	public String getAspectRatioString()
	{
		if( aspectRatioString == null )
		{
			AspectRatio aspectRatio = mediaItem.getContentType();
			// A missing ratio displays as "--". That string is cached too, so the ratio is not
			// looked up again.
			aspectRatioString = aspectRatio == null ? "--" : aspectRatio.toDisplayString();
		}

		return aspectRatioString;
	}

	public FrameRate getFrameRate()
	{
		return mediaItem.getContainerFormat();
	}

	public ScanType getScanType()
	{
		return mediaItem.getScanType();
	}
	
	
	public String getFormatName()
	{
		return mediaItem.getFormatName();
	}

	public String getFormatDetails()
	{
		return mediaItem.getFormatDetails();
	}
	
	public Rating getCodecInfo()
	{
		return mediaItem.getRating();
	}

	public String getTitle()
	{
		return mediaItem.getGenre();
	}

	public String getSubtitle()
	{
		return mediaItem.getComposer();
	}

	public String getComment()
	{
		return mediaItem.getCopyright();
	}

	public String getCopyright()
	{
		return mediaItem.getPublisher();
	}

	public MediaType getContentKind()
	{
		return mediaItem.getMediaType();
	}

	public AudioCodec getVideoStream()
	{
		return mediaItem.getAudioCodec();
	}

	public VideoCodec getAudioTrack()
	{
		return mediaItem.getVideoCodec();
	}

	public PixelFormat getOrientation()
	{
		return mediaItem.getOrientation();
	}

	public double getDurationSeconds()
	{
		Double d = mediaItem.getDuration();
		// -1 marks an unknown duration. getDurationString tests for it, and DurationComparator
		// sorts it first.
		return d == null ? -1 : d;
	}

	public double getStartOffset()
	{
		Double d = mediaItem.getSampleRate();
		return d == null ? 0 : d;
	}

	public String getDurationString()
	{
		if( durationString == null )
		{
			if( getDurationSeconds() == -1 )
			{
				durationString = "--";
			}
			else
			{
				// Fractional seconds are truncated. For example, 3725.5 s becomes 3725500 ms:
				// toHours gives 1, the remainder's toMinutes gives 2, and subtracting the 62 total
				// minutes leaves 5.5 s, whose getSeconds is 5, so the result is "01:02:05".
				Duration d = Duration.ofMillis( (long) (getDurationSeconds() * 1000) );
				durationString =
						numberFormat.format( d.toHours() ) + ":" +
								numberFormat.format( d.minusHours( d.toHours() ).toMinutes() ) + ":" +
								numberFormat.format( d.minusMinutes( d.toMinutes() ).getSeconds() );
			}
		}

		return durationString;
	}

	public int getWidth()
	{
		Integer width = mediaItem.getWidth();
		// 0 stands for an unknown dimension. getResolutionString then shows "--", and
		// DisplaySizeComparator sees an area of 0.
		return width == null ? 0 : width;
	}

	public int getHeight()
	{
		Integer height = mediaItem.getHeight();
		return height == null ? 0 : height;
	}

	public String getResolutionString()
	{
		if( resolutionString == null )
		{
			int width = getWidth();
			int height = getHeight();
			if( width == 0 || height == 0 )
			{
				resolutionString = "--";
			}
			else
			{
				resolutionString = width + "x" + height;
			}
		}

		return resolutionString;
	}

	/**
	 * Cached; only refreshed when the item is replaced via replaceMediaItem.
	 */
	public Set<CacheKey> getTags()
	{
		if( tags == null )
		{
			// The cached wrapper is a read-only view, so later changes the index item makes to its
			// own set still show through it.
			tags = Collections.unmodifiableSet(mediaItem.getTags());
		}
		return tags;
	}

	/**
	 * Cached; only refreshed when the item is replaced via replaceMediaItem.
	 */
	public Set<String> getMarkerTypes()
	{
		if( markerTypes == null )
		{
			markerTypes = Collections.unmodifiableSet( mediaItem.getTagNames() );
		}

		return markerTypes;
	}

	public boolean isMarked()
	{
		return mediaItem.isHidden();
	}

	public BufferedImage getImage()
	{
		if( imageRef == null )
		{
			return null;
		}
		else
		{
			return imageRef.get();
		}
	}

	/**
	 * Sets the image of this item, optionally notifying the
	 * library's change listeners.
	 */
	void setImage( BufferedImage image, boolean notifyListeners )
	{
		// The row index is looked up by path and key first. The change event for that single row
		// is sent before the reference is updated, even when the image is null.
		int index = library.indexOfItem(getPath(), getKey());

		if( notifyListeners )
		{
			library.fireItemsChanged( index, index );
		}

			// A null image drops the soft reference but leaves the strong field unchanged.
			if( image == null )
			{
			imageRef = null;
			return;
		}

		imageRef = new SoftReference<BufferedImage>(image);
		this.image = image;
	}

	/**
	 * Drops the strong reference to the image; the soft reference is kept.
	 */
	void clearImage()
	{
		// With only the soft reference left, the collector may reclaim the image, and getImage
		// then returns null.
		image = null;
	}

	public String toString()
	{
		return getName();
	}

	public String toDebugString()
	{
		// Only cached fields are printed, so this triggers no lazy loading, and caches not yet
		// filled show as null.
		final StringBuilder sb = new StringBuilder( "ViewItem{" );
		sb.append( "path=" ).append( path );
		sb.append( ", image=" ).append( image );
		sb.append( ", imageRef=" ).append( imageRef );
		sb.append( ", hasTechnicalError=" ).append( hasTechnicalError );
		sb.append( ", displaySize='" ).append( resolutionString ).append( '\'' );
		sb.append( ", sizeString='" ).append( sizeString ).append( '\'' );
		sb.append( ", durationString='" ).append( durationString ).append( '\'' );
		sb.append( ", aspectRatioString='" ).append( aspectRatioString ).append( '\'' );
		sb.append( ", lmDates=" ).append( modifiedDateCache );

		if( tags != null && !tags.isEmpty() )
		{
			sb.append( ", tags=" ).append( tags );
		}

		if( markerTypes != null && !markerTypes.isEmpty() )
		{
			sb.append( ", markerTypes=" ).append( markerTypes );
		}

		sb.append( ", indexEntry=" ).append( mediaItem.getIndexEntry() );
		sb.append( '}' );
		return sb.toString();
	}


	@Override public boolean equals(Object o)
	{
		// Also returns false for null.
		if(! (o instanceof ViewItem ) )
		{
			return false;
		}

		ViewItem other = (ViewItem) o;

		// path and key together identify an item:
		return other.getPath().equals(this.getPath()) && other.getKey().equals(this.getKey());
	}

	@Override public int hashCode()
	{
		// Combines the same two values that equals compares, so equal items get equal hash codes.
		return getPath().hashCode() + 31*getKey().hashCode();
	}

	public MediaPath getKey()
	{
		// Built lazily from the folder and name, and cleared by replaceMediaItem.
		if(path == null)
		{
			path = MediaPath.of(mediaItem.getFolder(), mediaItem.getName());
		}
		return path;
	}
}
