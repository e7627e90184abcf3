/*
 * Builds tab-separated ALE text documents from exported media. begin creates a clip document, plus
 * a marker document when subclips are enabled, and the process methods turn each video, picture or
 * marker into a row. call and writeDocuments then write both documents to disk and reset the
 * state. Marker rows are positioned relative to the video record held in currentItem, so a marker
 * must arrive after its item's processItem and before clearItem. All written timecodes are rebuilt
 * at the export frame rate through convertTimecode, which depends on the timecodeRate set in
 * begin.
 */
package de.lanteno.media.components.ale;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.lanteno.content.RegularFile;
import de.lanteno.core.store.IndexStore;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.metadata.MediaStream;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.timecode.AvMetadata;
import de.lanteno.media.av.timecode.Timebase;
import de.lanteno.media.av.timecode.Timecode;
import de.lanteno.media.av.timecode.TimecodeOption;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.cache.export.BaseExporter;
import de.lanteno.media.components.processing.PictureRecord;
import de.lanteno.media.components.processing.VideoRecord;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AleExporter extends BaseExporter {
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * The private keys name the ALE header and section labels, but writeDocument and
     * writeDocuments write the same words as literals, so changing a constant alone does not
     * change the output.
     */
    public static final String FORMAT_NAME = "ALE";
    public static final String SUBCLIPS_SUFFIX = "Subclips";
    private static final String AUDIO_FORMAT_KEY = "AUDIO_FORMAT";
    private static final String COLUMN_KEY = "Column";
    private static final String DATA_KEY = "Data";
    private static final String FIELD_DELIM_KEY = "FIELD_DELIM";
    private static final String FPS_KEY = "FPS";
    private static final String HEADING_KEY = "Heading";
    private static final String VIDEO_FORMAT_KEY = "VIDEO_FORMAT";
    /**
     * Timebase built from the export frame rate in begin and set to null by reset, so
     * convertTimecode and the Mark OUT column only work between begin and the end of writing.
     */
    private Timebase timecodeRate;
    /**
     * Null until begin runs and null again after reset; while it is null every process method only
     * logs and returns.
     */
    private Document2<ClipEntry> clipDocument;
    /**
     * Created only when the subclips setting is on; otherwise processMarker drops every marker.
     */
    private Document2<MarkerEntry> markerDocument;
    /**
     * Per-item number of subclip names formatted so far; it grows while the Name column of the
     * marker document is evaluated during writing, not while markers are added.
     */
    private final HashMap<RegularFile, Integer> clipCounts = Maps.newHashMap();
    /**
     * Last video record accepted by processItem or processItemUnchecked; markers are attached to
     * it, and only clearItem sets it back to null, because reset leaves it alone.
     */
    private VideoRecord currentItem = null;

    @Override
    public void begin(final List firstList, final List secondList) {
        // Both list arguments are ignored; the timebase comes only from the settings, which must
        // be an ExportSettings instance or the cast fails.
        this.timecodeRate = Timebase.of(((ExportSettings) this.getSettings()).getFrameRate().getValue());
        this.clipDocument = this.createClipDocument();
        if (((ExportSettings) this.getSettings()).getSubclips()) {
            this.log.trace("Subclip document will be created.");
            this.markerDocument = this.createMarkerDocument();
        }
    }

    /**
     * Adds one clip row for a video record, skipping records whose video stream frame rate differs
     * from the export frame rate; a skipped record does not become currentItem.
     */
    @Override
    public void processItem(final VideoRecord record) {
        if (this.clipDocument == null) {
            this.log.trace("Media document not defined. Cannot process item {}", (Object) LogFormatter.describe(record.getItem()));
            return;
        }
        final AvMetadataHolder metadata = record.getMetadata();
        // With no metadata or no video stream the frame-rate check is skipped and the record is
        // accepted.
        if (metadata != null) {
            final MediaStream videoStream = metadata.getVideoStream();
            if (videoStream != null && !videoStream.getFrameRate().matches(((ExportSettings) this.getSettings()).getFrameRate())) {
                this.log.info("Ignoring item not matching export project frame rate {}.", (Object) LogFormatter.describe(record.getItem()));
                return;
            }
        }
        // currentItem is set before the row is added, so markers still attach to this record even
        // when addRow rejects it as a duplicate.
        this.currentItem = record;
        // Missing timecodes fall back to Entry.ZERO for the start and Entry.THIRTY for the end.
        final Timecode startTimecode = this.getStartTimecode(metadata);
        final Timecode endTimecode = this.getEndTimecode(metadata);
        final ClipEntry clipEntry = new ClipEntry(record.getItem(), startTimecode, endTimecode, record.getDescriptiveMetadata(), metadata);
        // addRow returns false when a row for the same item already exists, because ClipEntry
        // equality compares only the item.
        if (this.clipDocument.addRow(clipEntry)) {
            this.log.debug("Added entry to media document {}", (Object) clipEntry);
            return;
        }
        this.log.info("Could not add entry to media document {}", (Object) clipEntry);
    }

    @Override
    public void processItemUnchecked(final VideoRecord record) {
        if (this.clipDocument == null) {
            this.log.trace("Media document not defined. Cannot process item {}", (Object) LogFormatter.describe(record.getItem()));
            return;
        }
        this.currentItem = record;
        final Timecode startTimecode = this.getStartTimecode(record.getMetadata());
        final Timecode endTimecode = this.getEndTimecode(record.getMetadata());
        final ClipEntry clipEntry = new ClipEntry(record.getItem(), startTimecode, endTimecode, record.getDescriptiveMetadata(), record.getMetadata());
        if (this.clipDocument.addRow(clipEntry)) {
            this.log.debug("Added entry to media document {}", (Object) clipEntry);
            return;
        }
        this.log.info("Could not add entry to media document {}", (Object) clipEntry);
    }

    @Override
    public void processPicture(final PictureRecord pictureRecord) {
        if (this.clipDocument == null) {
            this.log.trace("Media document not defined. Cannot process item {}", (Object) LogFormatter.describe(pictureRecord.getItem()));
            return;
        }
        final ClipEntry clipEntry = new ClipEntry(pictureRecord.getItem(), pictureRecord.getDescriptiveMetadata(), pictureRecord.getMetadata());
        if (this.clipDocument.addRow(clipEntry)) {
            this.log.debug("Added entry to media document {}", (Object) clipEntry);
            return;
        }
        this.log.info("Could not add entry to media document {}", (Object) clipEntry);
    }

    @Override
    public void processMarker(final Marker marker, final MediaBuffer avProfiler, final MediaBuffer avProfiler2) {
        if (this.markerDocument == null) {
            this.log.trace("Marker document not defined. Cannot process marker {}", (Object) marker);
            return;
        }
        if (this.currentItem == null) {
            this.log.trace("Current AVContent record not defined. Cannot process marker {}", (Object) marker);
            return;
        }
        final Timecode startTimecode = this.getStartTimecode(this.currentItem.getMetadata());
        final Timecode markerStart = startTimecode.plus(marker.getStart());
        final Timecode markerEnd = startTimecode.plus(marker.getEnd());
        final MarkerEntry markerEntry = new MarkerEntry(this.currentItem.getItem(), markerStart, markerEnd, marker, this.currentItem.getDescriptiveMetadata());
        // A marker is rejected as a duplicate when a row with the same item and marker id already
        // exists.
        if (this.markerDocument.addRow(markerEntry)) {
            this.log.debug("Added entry to marker document {}", (Object) markerEntry);
            return;
        }
        this.log.info("Could not add entry to marker document {}", (Object) markerEntry);
    }

    @Override
    public void clearItem() {
        this.currentItem = null;
    }

    @Override
    public void cancel() {
        this.log.debug("ALE export canceled.");
        this.reset();
    }

    @SneakyThrows
    public Void writeDocuments() {
        final Path path = this.getOutputFile().toPath();
        if (this.clipDocument != null) {
            this.log.debug("Writing ALE media document to {}", (Object) LogFormatter.describe(path));
            try (final BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                writeDocument(this.clipDocument, writer);
            }
        }
        if (this.markerDocument != null) {
            final Path subclipPath = path.resolveSibling(String.format("%s.%s.%s", IndexStore.getBaseName(path.getFileName().toString()), "Subclips", "ALE"));
            this.log.debug("Writing ALE subclip document to {}", (Object) LogFormatter.describe(subclipPath));
            try (final BufferedWriter subclipWriter = Files.newBufferedWriter(subclipPath, StandardCharsets.UTF_8)) {
                writeDocument(this.markerDocument, subclipWriter);
            }
        }
        // Resetting afterwards means a repeated call writes no files until begin runs again.
        this.reset();
        return null;
    }

    /**
     * Leaves currentItem untouched; only clearItem clears it.
     */
    private void reset() {
        this.timecodeRate = null;
        this.clipDocument = null;
        this.markerDocument = null;
        this.clipCounts.clear();
    }

    @Nonnull
    private Timecode getStartTimecode(final AvMetadataHolder avMetadataHolder) {
        if (avMetadataHolder != null) {
            final Timecode start = avMetadataHolder.getStartTimecode();
            if (start != null) {
                return start;
            }
        }
        return Entry.ZERO;
    }

    @Nonnull
    private Timecode getEndTimecode(final AvMetadataHolder avMetadataHolder) {
        if (avMetadataHolder != null) {
            final AvMetadata duration = avMetadataHolder.getDuration();
            if (duration != null) {
                return this.getStartTimecode(avMetadataHolder).plus(duration);
            }
        }
        return Entry.THIRTY;
    }

    @Nonnull
    private String getItemName(final RegularFile mediaItem, final DescriptiveMetaData clip) {
        if (clip != null) {
            final String name = clip.getName();
            if (!Strings.isNullOrEmpty(name)) {
                return name;
            }
        }
        return mediaItem.getName();
    }

    /**
     * Names a subclip row as item name, .Sub., a two-digit running number and an optional marker
     * name; for example, the third marker named Wave on an item named Beach gives
     * Beach.Sub.03.Wave. Numbers follow row order at write time, and values from 100 upward print
     * three digits.
     */
    private String formatSubclipName(final MarkerEntry markerEntry) {
        final String itemName = this.getItemName(markerEntry.getItem(), markerEntry.getClip());
        final Integer count = this.clipCounts.get(markerEntry.getItem());
        // A missing or non-positive count starts the numbering at 1; otherwise the stored count is
        // increased by one.
        final int counter = ((count == null || count < 1) ? 1 : (count + 1));
        this.clipCounts.put(markerEntry.getItem(), counter);
        final String markerName = markerEntry.getMarker().getName();
        if (!Strings.isNullOrEmpty(markerName)) {
            return String.format("%s.Sub.%02d.%s", itemName, counter, markerName);
        }
        return String.format("%s.Sub.%02d", itemName, counter);
    }

    /**
     * The descriptive columns are appended after the three base columns, and insertion order is
     * the order of both the header and each row.
     */
    private Document2<ClipEntry> createClipDocument() {
        final Document2<ClipEntry> base = this.createDocumentBase();
        base.addColumn("Name", (Function<ClipEntry, String>) (entry -> this.getItemName(entry.getItem(), entry.getClip()))).addColumn("Mark IN", (Function<ClipEntry, String>) (entry -> {
            final DescriptiveMetaData clip = entry.getClip();
            if (clip != null) {
                final AvMetadata markIn = clip.getMarkIn();
                if (markIn != null) {
                    // Mark IN is the clip start plus the mark-in offset, re-expressed at the
                    // export frame rate.
                    return this.convertTimecode(entry.getStartTimeCode().plus(markIn)).format();
                }
            }
            return null;
        })).addColumn("Mark OUT", entry -> {
            final DescriptiveMetaData clip = entry.getClip();
            if (clip != null) {
                final AvMetadata markOut = clip.getMarkOut();
                if (markOut != null) {
                    // One frame at the export rate is added after conversion, so a mark-out at
                    // frame 10 is written as frame 11.
                    return this.convertTimecode(entry.getStartTimeCode().plus(markOut)).plus(AvMetadata.ofFrames(1L, this.timecodeRate)).format();
                }
            }
            return null;
        }).addColumn("Comments", entry -> (entry.getClip() != null) ? entry.getClip().getComments() : null).addColumn("Rating", entry -> (entry.getClip() != null) ? String.valueOf(entry.getClip().getRating().getValue()) : null).addColumn("Reel", entry -> (entry.getClip() != null) ? entry.getClip().getReel() : null).addColumn("Scene", entry -> (entry.getClip() != null) ? entry.getClip().getScene() : null).addColumn("Shot", entry -> (entry.getClip() != null) ? entry.getClip().getShot() : null).addColumn("Take", entry -> (entry.getClip() != null) ? entry.getClip().getTake() : null).addColumn("Angle", entry -> (entry.getClip() != null) ? entry.getClip().getAngle() : null).addColumn("Camera", entry -> (entry.getClip() != null) ? entry.getClip().getCamera() : null).addColumn("Tags", entry -> (entry.getClip() != null) ? Joiner.on(", ").join(entry.getClip().getTags()) : null);
        return base;
    }

    private Document2<MarkerEntry> createMarkerDocument() {
        // Subclip rows add only a formatted Name and the marker comment to the base columns.
        final Document2<MarkerEntry> base = this.createDocumentBase();
        base.addColumn("Name", (Function<MarkerEntry, String>) this::formatSubclipName).addColumn("Comments", markerEntry -> markerEntry.getMarker().getComment());
        return base;
    }

    private <T extends Entry> Document2<T> createDocumentBase() {
        // Every document uses tab separators, the video format and frame rate from the settings,
        // and no audio format, so the AUDIO_FORMAT line is never written for these documents. The
        // first three columns are Source File, Start and End.
        return new Document2<T>(Separator.TABS, ((ExportSettings) this.getSettings()).getVideoFormat(), null, ((ExportSettings) this.getSettings()).getFrameRate()).addColumn("Source File", entry -> entry.getItem().getName()).addColumn("Start", entry -> this.convertTimecode(entry.getStartTimeCode()).format()).addColumn("End", entry -> this.convertTimecode(entry.getEndTimeCode()).format());
    }

    @SneakyThrows
    private static <T extends Entry> void writeDocument(@Nonnull final Document2<T> document, @Nonnull final BufferedWriter writer) {
        writer.write("Heading");
        writer.newLine();
        final Separator format = document.getFormat();
        final String delimiter = format.toString();
        writer.write("FIELD_DELIM");
        writer.write(delimiter);
        // The FIELD_DELIM value is the enum name, such as TABS, while the delimiter text itself
        // separates each key from its value.
        writer.write(format.name());
        final VideoFormat videoFormat = document.getVideoFormat();
        writer.newLine();
        writer.write("VIDEO_FORMAT");
        writer.write(delimiter);
        writer.write(videoFormat.toString());
        final String audioFormat = document.getAudioFormat();
        if (!Strings.isNullOrEmpty(audioFormat)) {
            writer.newLine();
            writer.write("AUDIO_FORMAT");
            writer.write(delimiter);
            writer.write(audioFormat);
        }
        final FrameRate frameRate = document.getFrameRate();
        writer.newLine();
        writer.write("FPS");
        writer.write(delimiter);
        // US locale keeps a decimal point, and at most two fraction digits are written, so a rate
        // of 23.976 appears as 23.98.
        final NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.US);
        numberInstance.setMaximumFractionDigits(2);
        writer.write(numberInstance.format(frameRate));
        writer.newLine();
        writer.newLine();
        final LinkedHashMap<String, Function<T, String>> columns = document.getColumns();
        if (!columns.isEmpty()) {
            writer.write("Column");
            writer.newLine();
            writer.write(Joiner.on(delimiter).join((Iterable) columns.keySet()));
            writer.newLine();
            writer.newLine();
            final LinkedHashSet<T> rows = document.getRows();
            if (!rows.isEmpty()) {
                writer.write("Data");
                writer.newLine();
                final Iterator<T> iterator = rows.iterator();
                while (iterator.hasNext()) {
                    writer.write(document.formatRow(iterator.next()));
                    writer.newLine();
                }
            }
        }
    }

    private Timecode convertTimecode(final Timecode timecode) {
        // Keeps only the time in seconds and rebuilds the timecode at timecodeRate, so the frame
        // count follows the export rate rather than the source rate.
        return Timecode.of(this.timecodeRate, timecode.getTime().getSeconds(), new TimecodeOption[0]);
    }

    @Override
    public Object call() {
        return this.writeDocuments();
    }
}
