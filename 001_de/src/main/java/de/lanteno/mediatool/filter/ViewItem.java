/*
 * Wraps one indexed media item for browsing: it exposes the item's file, technical and descriptive
 * fields, caches formatted text and a thumbnail image, and holds the comparators that sort items.
 * The static blocks first build single-field comparators, then combine each with the name and
 * modified-date comparators into a named ordering, then collect those orderings into sortOrders,
 * and they must run in that order. Per-item text caches fill lazily in the getters and are reset
 * by setMediaItem, which the constructor also calls. Equality uses only the volume id and the
 * path.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.mediatool.browse.SizeComparator;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.Comparables;
import de.lanteno.base.Comparators;
import de.lanteno.base.Named2;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsPath;
import de.lanteno.content.MediaType;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.VideoCodec;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.format.EssenceRole;
import de.lanteno.media.components.format.MediaFormat;
import de.lanteno.media.components.index.DocumentMapper;
import de.lanteno.media.components.index.MediaItem;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ViewItem implements Named2 {

    /**
     * Wraps the given comparators, in the order passed, into one ItemOrdering.
     */
    public static ItemComparator combine(ItemComparator... columns) {
        // Each call builds a new ordering; nothing is cached between calls.
        return new ItemOrdering(columns);
    }

    /**
     * Single-field comparators used only as building blocks; the public orders below combine them
     * with the name and modified-date columns.
     */
    private static final ItemComparator nameColumn;
    private static final ItemComparator sizeColumn;
    private static final ItemComparator startTimeColumn;
    private static final ItemComparator endTimeColumn;
    private static final ItemComparator titleColumn;
    private static final ItemComparator descriptionColumn;
    private static final ItemComparator sceneColumn;
    private static final ItemComparator shotColumn;
    private static final ItemComparator takeColumn;
    private static final ItemComparator angleColumn;
    private static final ItemComparator dateModifiedColumn;
    private static final ItemComparator dateCreatedColumn;
    private static final ItemComparator durationColumn;
    private static final ItemComparator displaySizeColumn;
    private static final ItemComparator aspectRatioColumn;
    private static final ItemComparator tagsColumn;
    private static final ItemComparator ratingColumn;
    private static final ItemComparator videoCodecColumn;
    private static final ItemComparator audioCodecColumn;
    private static final ItemComparator reelColumn;
    private static final ItemComparator frameRateColumn;
    private static final ItemComparator cameraColumn;

    static {
        // Name, size, the two dates and rating get no MetadataType argument, while the rest are
        // tagged with TECHNICAL_METADATA or DESCRIPTIVE_METADATA; this block must come before the
        // next one, which reads these fields.
        nameColumn = new NameColumn("Name");
        sizeColumn = new SizeComparator("Size");
        dateModifiedColumn = new ModifiedDateOrder("DateModified");
        dateCreatedColumn = new CreatedDateOrder("DateCreated");
        durationColumn = new DurationOrder("Duration", MetadataType.TECHNICAL_METADATA);
        displaySizeColumn = new ResolutionOrder("DisplaySize", MetadataType.TECHNICAL_METADATA);
        aspectRatioColumn = new AspectRatioOrder("AspectRatio", MetadataType.TECHNICAL_METADATA);
        ratingColumn = new RatingOrder("Rating");
        frameRateColumn = new FrameRateOrder("FrameRate", MetadataType.TECHNICAL_METADATA);
        // Start time compares the values from getTimeRange, which are null for items that are
        // neither audio nor video or that lack a time base, so compareNullsFirst decides where
        // those go.
        startTimeColumn = new ItemOrdering("StartTime", MetadataType.TECHNICAL_METADATA) {
            @Override
            public int compareItems(ViewItem a, ViewItem b) {
                return Comparables.compareNullsFirst(getTimeRange(a), getTimeRange(b));
            }
        };
        // End time compares start plus duration in seconds and is null when either part is
        // missing.
        endTimeColumn = new ItemOrdering("EndTime", MetadataType.TECHNICAL_METADATA) {
            @Override
            public int compareItems(ViewItem a, ViewItem b) {
                return Comparables.compareNullsFirst(getEndTime(a), getEndTime(b));
            }
        };
        titleColumn = new TitleColumn("Title", MetadataType.DESCRIPTIVE_METADATA);
        descriptionColumn = new DescriptionColumn("Description", MetadataType.DESCRIPTIVE_METADATA);
        reelColumn = new ReelColumn("Reel", MetadataType.DESCRIPTIVE_METADATA);
        sceneColumn = new SceneColumn("Scene", MetadataType.DESCRIPTIVE_METADATA);
        shotColumn = new ShotOrder("Shot", MetadataType.DESCRIPTIVE_METADATA);
        takeColumn = new TakeOrder("Take", MetadataType.DESCRIPTIVE_METADATA);
        angleColumn = new AngleOrder("Angle", MetadataType.DESCRIPTIVE_METADATA);
        cameraColumn = new CameraOrder("Camera", MetadataType.DESCRIPTIVE_METADATA);
        tagsColumn = new TagsOrder("Tags", MetadataType.DESCRIPTIVE_METADATA);
        videoCodecColumn = new VideoCodecOrder("VideoCodec", MetadataType.TECHNICAL_METADATA);
        audioCodecColumn = new AudioCodecOrder("AudioCodec", MetadataType.TECHNICAL_METADATA);
    }

    // Start of the item's timecode; only audio and video items with a time base have one.
    private static TimeValue getTimeRange(ViewItem item) {
        TimeBase timeBase = item.getTimeBase();

        // A time-based item that has a time base but no timecode starts at TimeValue.ZERO instead
        // of null, so it is not treated as missing.
        if (item.isTimeBased() && timeBase != null) {
            Timecode tc = item.getTimeSpan();
            // The start is built from the timecode's own frame count and frame rate; the time base
            // only decides whether this branch runs.
            return tc != null ? TimeValue.ofRate(tc.getFrameCount(), tc.getFrameRate()) : TimeValue.ZERO;
        }

        return null;
    }

    private static Double getEndTime(ViewItem item) {
        TimeValue timeRange = getTimeRange(item);
        TimeValue duration = item.getDuration();
        if (timeRange != null && duration != null) {
            // For example, a start of 10 s and a duration of 5.5 s give 15.5.
            return timeRange.getSeconds() + duration.getSeconds();
        }
        return null;
    }

    String joinTags() {
        // Sorts the tags with Comparators.descendingOrder before joining their values with ", ";
        // an empty tag set gives an empty string.
        return getTags().stream().sorted(Comparators.descendingOrder()).map(MediaItemId::getValue).collect(Collectors.joining(", "));
    }

    /**
     * These are public and not final, and the column classes read them when they configure a
     * column, so changing one affects every table set up afterwards; each is named after the
     * column it lists first.
     */
    public static ItemComparator nameOrder;

    public static ItemComparator sizeOrder;
    public static ItemComparator dateModifiedOrder;
    public static ItemComparator dateCreatedOrder;
    public static ItemComparator durationOrder;
    public static ItemComparator displaySizeOrder;
    public static ItemComparator aspectRatioOrder;
    public static ItemComparator ratingOrder;
    public static ItemComparator frameRateOrder;
    public static ItemComparator startTimeOrder;
    public static ItemComparator endTimeOrder;
    public static ItemComparator titleOrder;
    public static ItemComparator descriptionOrder;
    public static ItemComparator reelOrder;
    public static ItemComparator sceneOrder;
    public static ItemComparator shotOrder;
    public static ItemComparator takeOrder;
    public static ItemComparator angleOrder;
    public static ItemComparator tagsOrder;
    public static ItemComparator videoCodecOrder;
    public static ItemComparator audioCodecOrder;
    public static ItemComparator cameraOrder;

    /**
     * Holds every public order in the sequence of the add calls below.
     */
    public static List<ItemComparator> sortOrders;

    static {
        // Each order lists its own column first, then nameColumn and dateModifiedColumn; nameOrder
        // and dateModifiedOrder list each other second so neither repeats itself, and
        // dateCreatedOrder lists the modified date before the name.
        nameOrder = new ItemOrdering(nameColumn.getName(), nameColumn, dateModifiedColumn);
        dateModifiedOrder = new ItemOrdering(dateModifiedColumn.getName(), dateModifiedColumn, nameColumn);
        dateCreatedOrder = new ItemOrdering(dateCreatedColumn.getName(), dateCreatedColumn, dateModifiedColumn, nameColumn);
        sizeOrder = new ItemOrdering(sizeColumn.getName(), sizeColumn, nameColumn);
        durationOrder = new ItemOrdering(durationColumn.getName(), durationColumn, nameColumn, dateModifiedColumn);
        displaySizeOrder = new ItemOrdering(displaySizeColumn.getName(), displaySizeColumn, nameColumn, dateModifiedColumn);
        aspectRatioOrder = new ItemOrdering(aspectRatioColumn.getName(), aspectRatioColumn, nameColumn, dateModifiedColumn);
        ratingOrder = new ItemOrdering(ratingColumn.getName(), ratingColumn, nameColumn, dateModifiedColumn);
        frameRateOrder = new ItemOrdering(frameRateColumn.getName(), frameRateColumn, nameColumn, dateModifiedColumn);
        startTimeOrder = new ItemOrdering(startTimeColumn.getName(), startTimeColumn, nameColumn, dateModifiedColumn);
        endTimeOrder = new ItemOrdering(endTimeColumn.getName(), endTimeColumn, nameColumn, dateModifiedColumn);
        titleOrder = new ItemOrdering(titleColumn.getName(), titleColumn, nameColumn, dateModifiedColumn);
        descriptionOrder = new ItemOrdering(descriptionColumn.getName(), descriptionColumn, nameColumn, dateModifiedColumn);
        reelOrder = new ItemOrdering(reelColumn.getName(), reelColumn, nameColumn, dateModifiedColumn);
        sceneOrder = new ItemOrdering(sceneColumn.getName(), sceneColumn, nameColumn, dateModifiedColumn);
        shotOrder = new ItemOrdering(shotColumn.getName(), shotColumn, nameColumn, dateModifiedColumn);
        takeOrder = new ItemOrdering(takeColumn.getName(), takeColumn, nameColumn, dateModifiedColumn);
        angleOrder = new ItemOrdering(angleColumn.getName(), angleColumn, nameColumn, dateModifiedColumn);
        cameraOrder = new ItemOrdering(cameraColumn.getName(), cameraColumn, nameColumn, dateModifiedColumn);
        tagsOrder = new ItemOrdering(tagsColumn.getName(), tagsColumn, nameColumn, dateModifiedColumn);
        videoCodecOrder = new ItemOrdering(videoCodecColumn.getName(), videoCodecColumn, nameColumn, dateModifiedColumn);
        audioCodecOrder = new ItemOrdering(audioCodecColumn.getName(), audioCodecColumn, nameColumn, dateModifiedColumn);
    }

    static {
        // Reads the orders built in the block before it, so it must stay after that block; the
        // list is an ordinary mutable ArrayList shared through the static field.
        sortOrders = new ArrayList<>();
        sortOrders.add(nameOrder);
        sortOrders.add(dateModifiedOrder);
        sortOrders.add(dateCreatedOrder);
        sortOrders.add(sizeOrder);
        sortOrders.add(durationOrder);
        sortOrders.add(displaySizeOrder);
        sortOrders.add(aspectRatioOrder);
        sortOrders.add(ratingOrder);
        sortOrders.add(frameRateOrder);
        sortOrders.add(startTimeOrder);
        sortOrders.add(endTimeOrder);
        sortOrders.add(titleOrder);
        sortOrders.add(descriptionOrder);
        sortOrders.add(reelOrder);
        sortOrders.add(sceneOrder);
        sortOrders.add(shotOrder);
        sortOrders.add(takeOrder);
        sortOrders.add(angleOrder);
        sortOrders.add(cameraOrder);
        sortOrders.add(tagsOrder);
        sortOrders.add(videoCodecOrder);
        sortOrders.add(audioCodecOrder);
    }

    /**
     * Replaced by setMediaItem; the lazily cached fields below are derived from it and are cleared
     * there.
     */
    private MediaItem entry;
    private final VolumeProvider provider;
    @Nullable
    private final ItemSelectionListener listener;
    /**
     * details, path and the four text fields are lazy caches in which null means not yet computed.
     */
    private RegularFile details;
    private FsPath path;
    private String sizeString;
    private String durationString;
    private String displaySizeString;
    private String aspectRatioString;
    /**
     * Holds formatted date text per DateFormatStyle, filled on first request by formatModified and
     * formatCreated.
     */
    private Map<DateFormatStyle, String> modifiedDates = new HashMap<>();
    private Map<DateFormatStyle, String> createdDates = new HashMap<>();
    /**
     * Shared integer format with at least two digits, set up by the last static block;
     * getDurationText uses it to pad hours, minutes and seconds.
     */
    private static final NumberFormat timeFormat;

    /**
     * Unmodifiable views of the entry's sets, null until first requested.
     */
    private Set<MediaItemId> tags;
    private Set<String> markerTypes;
    private Set<String> markerTitles;
    private Set<String> markerDescriptions;

    /**
     * Strong reference to the current image; clearImage drops it, so only imageRef's soft
     * reference remains and the garbage collector may then reclaim the image.
     */
    private BufferedImage image;
    private SoftReference<BufferedImage> imageRef;
    private URI imageUri;
    /**
     * Taken from the entry in setMediaItem and changeable through setHasTechnicalError until the
     * next setMediaItem.
     */
    private boolean hasTechnicalError;
    /**
     * Computed in setMediaItem from the content type and the index timestamps.
     */
    private boolean hasPreview;
    private boolean hasThumbnail;

    public ViewItem(MediaItem file, VolumeProvider provider) {
        // Builds an item without a selection listener.
        this(file, provider, null);
    }

    public ViewItem(MediaItem entry, VolumeProvider provider, ItemSelectionListener listener) {
        // Checked before setMediaItem, which dereferences the entry right away.
        Preconditions.checkNotNull(entry);
        setMediaItem(entry);
        this.provider = provider;
        this.listener = listener;
    }

    void setMediaItem(MediaItem entry) {
        // Clearing these makes the lazy getters rebuild their values from the new entry.
        this.details = null;
        this.path = null;
        this.sizeString = null;
        this.durationString = null;
        this.displaySizeString = null;
        this.aspectRatioString = null;
        this.tags = null;
        this.hasTechnicalError = entry.isTechnicalMetadataHasError();

        ContentType2 mimeType = entry.getContentType();
        // With a null content type, hasPreview and hasThumbnail keep their previous values, which
        // are false for a new item.
        if (mimeType != null) {
            // A preview needs audio, video or image content with technical metadata indexed; a
            // thumbnail needs audio or video with a non-null getAvFoundationMetadataLastIndexed.
            hasPreview = (mimeType.isAudio() || mimeType.isVideo() || mimeType.isImage()) && entry.getTechnicalMetadataLastIndexed() != null;
            hasThumbnail = (mimeType.isAudio() || mimeType.isVideo()) && entry.getAvFoundationMetadataLastIndexed() != null;
        }

        modifiedDates.clear();
        createdDates.clear();
        markerTypes = null;
        markerTitles = null;
        markerDescriptions = null;

        // image, imageRef and imageUri are left as they were, so a cached image stays after the
        // entry is swapped.
        this.entry = entry;
    }

    public void setHasTechnicalError(boolean hasTechnicalError) {
        this.hasTechnicalError = hasTechnicalError;
    }

    public VolumeProvider getProvider() {
        return provider;
    }

    public String getKey() {
        // The key is the entry's volume id, which equals and hashCode combine with the path.
        return entry.getVolumeId();
    }

    public RegularFile getDetails() {
        // Looked up through DocumentMapper with this item's provider and kept until setMediaItem;
        // a null result is looked up again on the next call.
        if (details == null) {
            details = DocumentMapper.locationOf(entry, provider);
        }
        return details;
    }

    public String getFileName() {
        return entry.getName();
    }

    /** The item's name is its file name. */
    @Override
    public String getName() {
        return getFileName();
    }

    public Date getModifiedDate() {
        return entry.getFileLastModified();
    }

    public String getModifiedDateText() {
        return formatModified(DateFormatStyle.SHORT);
    }

    public String formatModified(DateFormatStyle style) {
        // Each style is formatted once and cached until setMediaItem; a null modification date
        // makes toInstant throw NullPointerException.
        String text = modifiedDates.get(style);
        if (text == null) {
            text = style.getFormatter().format(getModifiedDate().toInstant());
            modifiedDates.put(style, text);
        }
        return text;
    }

    public Date getCreatedDate() {
        return entry.getFileCreated();
    }

    public String getCreatedDateText() {
        return formatCreated(DateFormatStyle.SHORT);
    }

    public String formatCreated(DateFormatStyle style) {
        // Each style is formatted once and cached until setMediaItem; a null creation date makes
        // toInstant throw NullPointerException.
        String text = createdDates.get(style);
        if (text == null) {
            text = style.getFormatter().format(getCreatedDate().toInstant());
            createdDates.put(style, text);
        }
        return text;
    }

    public boolean hasTechnicalError() {
        return hasTechnicalError;
    }

    public boolean hasPreview() {
        return hasPreview;
    }

    public boolean hasThumbnail() {
        return hasThumbnail;
    }

    public long getSize() {
        return entry.getFileSize();
    }

    public ContentType2 getMediaType() {
        return entry.getContentType();
    }

    /**
     * True for a video or audio item, false for any other or an unknown media type.
     */
    boolean isTimeBased() {
        ContentType2 mediaType = getMediaType();
        return mediaType != null && (mediaType.isVideo() || mediaType.isAudio());
    }

    public String getSizeText() {
        if (sizeString == null) {
            // ByteUnit.forSize picks a unit for the byte count, and format renders the size with
            // the argument 2; the text is kept until setMediaItem.
            ByteUnit byteUnit = ByteUnit.forSize(getSize());
            sizeString = byteUnit.format(getSize(), 2);
        }

        return sizeString;
    }

    public AspectRatio getCodec() {
        // Returns the entry's display aspect ratio.
        return entry.getDisplayAspectRatio();
    }

    public String getCodecName() {
        if (aspectRatioString == null) {
            AspectRatio ratio = entry.getDisplayAspectRatio();
            // "--" stands in when the entry has no display aspect ratio; the text is kept until
            // setMediaItem.
            aspectRatioString = (ratio == null) ? "--" : ratio.toDisplayString();
        }
        return aspectRatioString;
    }

    public FrameRate getInputInfo() {
        // Returns the entry's frame rate.
        return entry.getFrameRate();
    }

    public FrameRate getOutputInfo() {
        // Returns the entry's average frame rate.
        return entry.getAvgFrameRate();
    }

    public ScanType getStreamInfo() {
        // Returns the entry's scan type.
        return entry.getScanType();
    }

    public Rating getRating() {
        return entry.getRating();
    }

    public FsPath getPath() {
        if (path == null) {
            // Built once from the volume-relative folder and the file name; equals and hashCode
            // depend on it.
            path = FsPath.of(entry.getVolumeRelativePath(), entry.getName());
        }
        return path;
    }

    public String getTitle() {
        return entry.getTitle();
    }

    public String getDescription() {
        return entry.getDescription();
    }

    public String getScene() {
        return entry.getScene();
    }

    public String getShot() {
        return entry.getShot();
    }

    public String getTake() {
        return entry.getTake();
    }

    public String getAngle() {
        return entry.getAngle();
    }

    public String getReel() {
        return entry.getReel();
    }

    public String getCamera() {
        return entry.getCamera();
    }

    public String getNotes() {
        // Returns the entry's slate text.
        return entry.getSlate();
    }

    public String getCredits() {
        // Returns the entry's clip name.
        return entry.getClipName();
    }

    public ContentType2 getFormat() {
        return entry.getContentType();
    }

    public StreamCodec getAudioStream() {
        return entry.getAudioCodec();
    }

    public VideoCodec getVideoStream() {
        return entry.getVideoCodec();
    }

    public PixelFormat getFrameInfo() {
        return entry.getPixelFormat();
    }

    public TimeValue getDuration() {
        return entry.getDuration();
    }

    public double getFrameRate() {
        // Returns the entry's container start time, or 0 when it has none.
        Double containerStartTime = entry.getContainerStartTime();
        return containerStartTime == null ? 0d : containerStartTime;
    }

    public String getDurationText() {

        // For example, 3,725,000 ms is 1 h 2 min 5 s and gives "01:02:05"; minutes and seconds are
        // remainders within the larger unit, hours do not wrap, and getSeconds drops fractions.
        if (durationString == null) {
            TimeValue duration = getDuration();
            if (duration == null) {
                // "--" stands in for a missing duration and is cached like any other text.
                durationString = "--";
            } else {
                Duration d = Duration.ofMillis(duration.toMillis());
                durationString = timeFormat.format(d.toHours()) + ":" + timeFormat.format(d.minusHours(d.toHours()).toMinutes()) + ":" + timeFormat.format(d.minusMinutes(d.toMinutes()).getSeconds());
            }
        }

        return durationString;
    }

    public int getWidth() {
        Integer n = entry.getDisplayWidth();
        return n == null ? 0 : n;
    }

    public int getHeight() {
        Integer n = entry.getDisplayHeight();
        return n == null ? 0 : n;
    }

    public String getDisplaySize() {
        if (displaySizeString == null) {
            int width = getWidth();
            int height = getHeight();

            // A missing width or height reaches this point as 0 through getWidth and getHeight and
            // gives "--"; otherwise the result is, for example, "1920x1080".
            if (width == 0 || height == 0) {
                displaySizeString = "--";
            } else {
                displaySizeString = width + "x" + height;
            }
        }
        return displaySizeString;
    }

    public Set<MediaItemId> getTags() {
        if (tags == null) {
            // An unmodifiable view over the entry's tag set, created once per entry; the entry's
            // later changes to that set show through it.
            tags = Collections.unmodifiableSet(entry.getTags());
        }
        return tags;
    }

    public boolean hasTags() {
        return !getTags().isEmpty();
    }

    public Set<String> getMarkerTypes() {
        if (markerTypes == null) {
            markerTypes = Collections.unmodifiableSet(entry.getMarkerTypes());
        }
        return markerTypes;
    }

    public Set<String> getMarkerTitles() {
        if (markerTitles == null) {
            // Marker titles come from the entry's keywords.
            markerTitles = Collections.unmodifiableSet(entry.getKeywords());
        }
        return markerTitles;
    }

    public Set<String> getMarkerDescriptions() {
        if (markerDescriptions == null) {
            // Marker descriptions come from the entry's categories.
            markerDescriptions = Collections.unmodifiableSet(entry.getCategories());
        }
        return markerDescriptions;
    }

    public boolean hasMarkerTypes() {
        return !getMarkerTypes().isEmpty();
    }

    public boolean hasDescriptiveMetadata() {
        // True when any of the eight descriptive text fields is neither null nor empty.
        return !Strings.isNullOrEmpty(getTitle()) ||
                !Strings.isNullOrEmpty(getDescription()) ||
                !Strings.isNullOrEmpty(getScene()) ||
                !Strings.isNullOrEmpty(getShot()) ||
                !Strings.isNullOrEmpty(getTake()) ||
                !Strings.isNullOrEmpty(getAngle()) ||
                !Strings.isNullOrEmpty(getReel()) ||
                !Strings.isNullOrEmpty(getCamera());
    }

    public boolean isIndexed() {
        // Reports the entry's in-or-out-set flag.
        return entry.isHasInOrOutSet();
    }

    public MediaFormat getAccessInfo() {
        return entry.getContainerType();
    }

    public String getLabel() {
        return entry.getContainerShotName();
    }

    public EssenceRole getSource() {
        return entry.getContainerRole();
    }

    public boolean isOffline() {
        // Reports the entry's container-shot-spanned flag.
        return entry.isContainerShotSpanned();
    }

    public boolean isFavorite() {
        // Reports the entry's container-proxy-spanned flag.
        return entry.isContainerProxySpanned();
    }

    public Timecode getTimeSpan() {
        return entry.getTimeCode();
    }

    public TimeBase getTimeBase() {
        return entry.getTimeCodeTimeBase();
    }

    public String getFormatName() {
        return entry.getVolumeRelativePath();
    }

    public boolean isMarked() {
        // Reports the entry's fcpx-compatible flag.
        return entry.isFcpxCompatible();
    }

    public BufferedImage getCachedImage() {
        // Null before any setImage, after setImage(null), or once the garbage collector has
        // cleared the soft reference.
        if (imageRef == null) {
            return null;
        }
        return imageRef.get();
    }

    // Without a cached image, falls back to a type icon or a blank image.
    @Nullable
    public Image getThumbnail(int width, int height) {
        Image result = getCachedImage();
        if (result == null) {
            ContentType2 mt = getMediaType();
            // With no content type the method returns null.
            if (mt != null) {
                mt.getMediaType();
                String icon = getIconName();
                if (icon == null) {
                    // When the type has no icon, the result is a blank, fully transparent ARGB
                    // image of the requested size.
                    result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
                } else {
                    // The icon is requested with width 0 and height / DpiScaler.scale(2), drawn in
                    // dark grey; the requested width is not used on this path.
                    result = SwingResources.getScaledImage(icon, new Dimension(0, height / DpiScaler.scale(2)), new Color(40, 40, 40));
                }
            }
        }

        return result;
    }

    private String getIconName() {
        ContentType2 mt = getMediaType();
        // Assumes a non-null content type, which getThumbnail checks before calling.
        MediaType type = mt.getMediaType();

        if (type != null) {
            // Video, audio and image use the type's own string as the icon name; text and
            // application files choose an icon by extension; any other type or an unmatched
            // extension falls through to null.
            switch (type) {
                case VIDEO:
                case AUDIO:
                case IMAGE:
                    return type.toString();
                case TEXT:
                case APPLICATION: {
                    String extension = FileUtils.getExtension(getFileName());
                    if ("xls".equals(extension) || "xlsx".equals(extension)) {
                        return IconName.EXCEL.onHoverStart();
                    } else if ("xml".equals(extension) || "fcpxml".equals(extension)) {
                        return IconName.FILE_CODE.onHoverStart();
                    } else if ("txt".equals(extension)) {
                        return IconName.FILE_TEXT.onHoverStart();
                    }
                }
            }
        }

        return null;
    }

    public void setImage(BufferedImage image, boolean notifyListener, URI imageUri) {
        // The listener runs before the image fields change, so during the call it still sees the
        // previous image.
        if (notifyListener && listener != null) {
            listener.onItemSelected(this);
        }
        if (image == null) {
            // A null image clears the soft reference, the strong reference and the URI together.
            imageRef = null;
            this.image = null;
            this.imageUri = null;
        } else {
            // Kept both strongly and softly; after clearImage only the soft reference keeps it
            // reachable.
            imageRef = new SoftReference<>(image);
            this.image = image;
            this.imageUri = imageUri;
        }
    }

    public void clearImage() {
        // imageRef and imageUri stay in place, so getCachedImage can still return the image until
        // the garbage collector clears it.
        image = null;
    }

    @Override
    public String toString() {
        return getFileName();
    }

    public String toDebugString() {
        // Lists only the caches that are filled; path prints as null until getPath has run, and
        // each part goes on its own line.
        List<String> l = new ArrayList<>();
        l.add("ViewItem");
        l.add("path: " + path);
        if (imageUri != null) {
            l.add("imageURI: " + imageUri);
        }
        if (image != null) {
            l.add("image: " + image);
        }
        if (imageRef != null) {
            l.add("imageRef: " + imageRef);
        }
        l.add("hasTechnicalError: " + hasTechnicalError);
        if (displaySizeString != null) {
            l.add("displaySize: " + displaySizeString);
        }
        if (sizeString != null) {
            l.add("sizeString: " + sizeString);
        }
        if (durationString != null) {
            l.add("durationString: " + durationString);
        }
        if (aspectRatioString != null) {
            l.add("aspectRatioString: " + aspectRatioString);
        }
        if (modifiedDates != null && !modifiedDates.isEmpty()) {
            l.add("lmDates: " + modifiedDates);
        }
        if (createdDates != null && !createdDates.isEmpty()) {
            l.add("createdDates: " + createdDates);
        }
        if (tags != null && !tags.isEmpty()) {
            l.add("tags: " + tags);
        }
        if (markerTypes != null && !markerTypes.isEmpty()) {
            l.add("markerTypes: " + markerTypes);
        }
        if (markerTitles != null && !markerTitles.isEmpty()) {
            l.add("markerTitles: " + markerTitles);
        }
        if (markerDescriptions != null && !markerDescriptions.isEmpty()) {
            l.add("markerDescriptions: " + markerDescriptions);
        }
        l.add("indexEntry: " + entry.describe());
        return Joiner.on(System.lineSeparator()).join(l);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null.
        if (!(o instanceof ViewItem)) {
            return false;
        }
        ViewItem item = (ViewItem) o;
        // Two items are equal when volume id and path match, whatever their other metadata.
        return item.getKey().equals(getKey()) && item.getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        // Uses the same two values that equals compares, so equal items always share a hash code.
        return getKey().hashCode() + 31 * getPath().hashCode();
    }

    static {
        // Runs during class initialisation, before any instance can call getDurationText; the
        // two-digit minimum pads single digits, so 5 becomes "05".
        timeFormat = NumberFormat.getIntegerInstance();
        timeFormat.setMinimumIntegerDigits(2);
    }

}
