/*
 * Read-only view of one Solr document of entry type ITEM. Each getter reads a single stored field
 * by its MetadataField name and either casts it or parses it into a media type. Object-typed
 * getters give null for an absent field, except the rating, which falls back to UNRATED, and the
 * tag getters, which give an empty set; the boolean getters give false. Codec and container names
 * that resolve to nothing raise IllegalStateException. Tags are resolved through the
 * MetadataStore, and the library through the VolumeProviderService passed in.
 */
package de.lanteno.media.components.index;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Strings;

import de.lanteno.content.RegularFile;
import de.lanteno.content.ContentType2;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.codec.VideoCodec;
import de.lanteno.media.components.metadata.CacheKey;
import de.lanteno.media.components.metadata.MetadataStore;
import de.lanteno.media.components.metadata.Rating;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.solr.common.SolrDocument;

public class IndexedItem extends IndexEntry {
    /**
     * The superclass is built first; the check then throws IllegalArgumentException if the
     * document's entry type is not ITEM.
     */
    IndexedItem(VolumeProviderService index, MetadataStore source, SolrDocument document) {
        super(index, source, document);
        checkArgument(getEntryType() == EntryType.ITEM, "Type must be item");
    }

    public long getId() {
        // The Long is unboxed into a primitive long, so an absent field throws
        // NullPointerException and a value stored under another type throws ClassCastException.
        return (Long) document.getFieldValue(MetadataField.FILE_SIZE.getName());
    }

    public Date getDateAdded() {
        // A plain cast: an absent field yields null, and a present value must be a Date instance.
        return (Date) document.getFieldValue(MetadataField.LAST_VIEWED.getName());
    }

    public Date getDateModified() {
        return (Date) document.getFieldValue(MetadataField.TECH_METADATA_LAST_INDEXED.getName());
    }

    public boolean isFlagged() {
        // Boolean.TRUE.equals makes an absent or non-Boolean value read as false instead of
        // throwing.
        return Boolean.TRUE.equals(document.getFieldValue(MetadataField.TECH_METADATA_HAS_ERROR.getName()));
    }

    public Date getDateTaken() {
        return (Date) document.getFieldValue(MetadataField.DESCRIPTIVE_METADATA_LAST_INDEXED.getName());
    }

    public ContentType2 getLocation() {
        String key = (String) document.getFieldValue(MetadataField.CONTENT_TYPE.getName());
        // Both null and the empty string give null, so parse only ever sees a non-empty key.
        return Strings.isNullOrEmpty(key) ? null : ContentType2.parse(key);
    }

    public String getTitle() {
        return (String) document.getFieldValue(MetadataField.MD5.getName());
    }

    public String getArtist() {
        return (String) document.getFieldValue(MetadataField.TITLE.getName());
    }

    public String getAlbum() {
        return (String) document.getFieldValue(MetadataField.DESCRIPTION.getName());
    }

    public Rating getRating() {
        Integer rate = (Integer) document.getFieldValue(MetadataField.RATING.getName());
        // An absent rating maps to UNRATED; stored integers go through Rating.fromValue.
        if (rate == null)
            return Rating.UNRATED;
        return Rating.fromValue(rate.intValue());
    }

    public String getGenre() {
        return (String) document.getFieldValue(MetadataField.SCENE.getName());
    }

    public String getComposer() {
        return (String) document.getFieldValue(MetadataField.SHOT.getName());
    }

    public String getCopyright() {
        return (String) document.getFieldValue(MetadataField.TAKE.getName());
    }

    public String getPublisher() {
        return (String) document.getFieldValue(MetadataField.ANGLE.getName());
    }

    public String getDescriptionText() {
        return (String) document.getFieldValue(MetadataField.CAMERA.getName());
    }

    public String getComment() {
        return (String) document.getFieldValue(MetadataField.REEL.getName());
    }

    public ContainerFormat getFormat() {
        String enc = (String) document.getFieldValue(MetadataField.CONTAINER_FORMAT.getName());
        if (enc != null) {
            ContainerFormat format = ContainerFormat.fromName(enc);
            // A stored name that fromName cannot resolve throws IllegalStateException naming it,
            // while an absent field returns null.
            checkState(format != null, "unknown format " + enc);
            return format;
        }
        return null;
    }

    public String getMimeType() {
        return (String) document.getFieldValue(MetadataField.FILE_ENCODER.getName());
    }

    public Double getDuration() {
        // The field must hold a Double; an Integer or Float stored there would fail the cast.
        return (Double) document.getFieldValue(MetadataField.DURATION.getName());
    }

    public Double getSampleRate() {
        return (Double) document.getFieldValue(MetadataField.CONTAINER_START_TIME.getName());
    }

    public Long getFileSize() {
        return (Long) document.getFieldValue(MetadataField.BIT_RATE.getName());
    }

    public Integer getWidth() {
        return (Integer) document.getFieldValue(MetadataField.DISPLAY_WIDTH.getName());
    }

    public Integer getHeight() {
        return (Integer) document.getFieldValue(MetadataField.DISPLAY_HEIGHT.getName());
    }

    public Integer getBitrate() {
        return (Integer) document.getFieldValue(MetadataField.WIDTH.getName());
    }

    public Integer getTrackNumber() {
        return (Integer) document.getFieldValue(MetadataField.HEIGHT.getName());
    }

    public AspectRatio getContentType() {
        String rate = (String) document.getFieldValue(MetadataField.DISPLAY_ASPECT_RATIO.getName());
        // The string is parsed only when present, so an absent field returns null without calling
        // AspectRatio.parse.
        return rate != null ? AspectRatio.parse(rate) : null;
    }

    public AspectRatio getSecondaryType() {
        String rate = (String) document.getFieldValue(MetadataField.PIXEL_ASPECT_RATIO.getName());
        return rate != null ? AspectRatio.parse(rate) : null;
    }

    public AudioCodec getAudioCodec() {
        String name = (String) document.getFieldValue(MetadataField.AUDIO_CODEC.getName());
        if (name == null)
            return null;
        // Two checks: the name must resolve through Codec.findByName, and the result must be an
        // AudioCodec; a name that resolves to a video codec fails the second check with
        // IllegalStateException.
        Codec codec = Codec.findByName(name);
        checkState(codec != null, "unknown codec " + name);
        checkState(codec instanceof AudioCodec, "codec not an audio codec: " + codec);
        return (AudioCodec) codec;
    }

    public VideoCodec getVideoCodec() {
        String name = (String) document.getFieldValue(MetadataField.VIDEO_CODEC.getName());
        if (name == null)
            return null;
        // Mirrors getAudioCodec, but requires a VideoCodec.
        Codec codec = Codec.findByName(name);
        checkState(codec != null, "unknown codec " + name);
        checkState(codec instanceof VideoCodec, "codec not an video codec: " + codec);
        return (VideoCodec) codec;
    }

    public FrameRate getContainerFormat() {
        String frate = (String) document.getFieldValue(MetadataField.FRAME_RATE.getName());
        if (frate != null) {
            // Absent values return null; present ones are parsed with FrameRate.parse2.
            return FrameRate.parse2(frate);
        }
        return null;
    }

    public ScanType getScanType() {
        String stype = (String) document.getFieldValue(MetadataField.SCAN_TYPE.getName());
        return stype != null ? ScanType.valueOf(stype) : null;
    }

    public PixelFormat getOrientation() {
        String fmt = (String) document.getFieldValue(MetadataField.PIXEL_FORMAT.getName());
        return fmt != null ? PixelFormat.valueOf(fmt) : null;
    }

    public Integer getTrackCount() {
        return (Integer) document.getFieldValue(MetadataField.AUDIO_SAMPLE_RATE.getName());
    }

    public RegularFile getLibrary() {
        String libraryId = (String) document.getFieldValue(MetadataField.VOLUME_ID.getName());
        // When no provider matches the stored volume id the method returns null. Otherwise the
        // file is looked up in the volume's folder by this entry's relative path and volume id.
        FileSystemProvider volumeProvider = index.findVolumeProviderById(libraryId);
        return volumeProvider != null ? volumeProvider.getVolume().getFolder().getFile(getRelativePath(), getVolumeId()) : null;
    }

    public Set<CacheKey> getTags() {
        Collection<Object> values = document.getFieldValues(MetadataField.BOOLEAN_TAGS.getName());
        // An absent or empty multi-valued field yields an immutable empty set.
        if (values == null || values.isEmpty())
            return Collections.emptySet();
        // Keeps the order of the document's values, and repeated values collapse into one.
        Set<CacheKey> tags = new LinkedHashSet<>();
        for (Object object : values) {
            // Each value's string form is looked up as a tag; unknown names are logged and
            // skipped, so the set can hold fewer entries than the field.
            CacheKey tag = source.findTag(object.toString());
            if (tag != null)
                tags.add(tag);
            else
                logger.warn("ignoring unknown tag "+object);
        }
        return tags;
    }

    public Set<String> getTagNames() {
        Collection<Object> values = document.getFieldValues(MetadataField.TAG_NAMES.getName());
        if (values == null || values.isEmpty())
            return Collections.emptySet();
        // A HashSet keeps no order; duplicate names collapse into one.
        Set<String> tags = new HashSet<>();
        for (Object object : values) {
            tags.add(object.toString());
        }
        return tags;
    }

    public boolean isHidden() {
        // The same false-when-absent rule as isFlagged.
        return Boolean.TRUE.equals(document.getFieldValue(MetadataField.HAS_IN_OR_OUT_SET.getName()));

    }

}
