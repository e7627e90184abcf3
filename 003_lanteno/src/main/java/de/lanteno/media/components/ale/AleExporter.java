/*
 * Collects ALE rows during an export run and writes them as tab-delimited ALE text files.
 * onItemsChanged reads the ExportSettings from getItem() and builds the media document, plus a
 * subclip document when subclips are enabled. onLoaded, onFailed and onEvent then add clip rows,
 * and onTrackChanged adds marker rows timed relative to the current record. Column functions run
 * only when writeDocuments writes the files, and they read timecodeFormat and markerCounts, so
 * writing must happen before reset clears that state. writeDocuments, also reached through
 * getResult, writes and then resets; onFinish resets without writing.
 */
package de.lanteno.media.components.ale;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileHelper;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.export.ExportProvider;
import de.lanteno.media.components.metadata.ContainerResult;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.PictureRecord;

import jakarta.annotation.Nonnull;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AleExporter extends ExportProvider {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  public static final String ALE_FORMAT = "ALE";

  public static final String SUBCLIPS_SUFFIX = "Subclips";

  private static final String AUDIO_FORMAT_KEY = "AUDIO_FORMAT";
  private static final String COLUMN_KEY = "Column";
  private static final String DATA_KEY = "Data";
  private static final String FIELD_DELIM_KEY = "FIELD_DELIM";
  private static final String FPS_KEY = "FPS";
  private static final String HEADING_KEY = "Heading";
  private static final String VIDEO_FORMAT_KEY = "VIDEO_FORMAT";

  /**
   * Timebase taken from the export frame rate. Every Start, End and Mark column is converted into
   * it at write time. It is null before onItemsChanged and after reset.
   */
  private TimeBase timecodeFormat;

  /**
   * Null until onItemsChanged and again after reset, and the callbacks treat null as the signal to
   * ignore input. markerDocument also stays null when subclips are off, so onTrackChanged drops
   * every marker.
   */
  private AleDocument<ClipEntry> mediaDocument;
  private AleDocument<MarkerEntry> markerDocument;

  // Number of subclips already written per item, used to number subclip names
  private final HashMap<RegularFile, Integer> markerCounts = Maps.newHashMap();

  /**
   * The last AV or audio record. onTrackChanged attaches markers to it until onStart clears
   * it.
   */
  private ContainerResult currentItem = null;

  /**
   * Must run before the other callbacks, since they do nothing while mediaDocument is null.
   * Neither list is read; all configuration comes from casting getItem() to ExportSettings.
   */
  @Override
  public void onItemsChanged(final List items, final List results) {
    timecodeFormat = TimeBase.of(((ExportSettings) this.getItem()).getFrameRate().getTimeBase());
    mediaDocument = createMediaDocument();
    if (((ExportSettings) this.getItem()).getSubclips()) {
      logger.trace("Subclip document will be created.");
      markerDocument = createMarkerDocument();
    }
  }

  @Override
  public void onLoaded(final ContainerResult avRecord) {
    if (mediaDocument == null) {
      logger.trace("Media document not defined. Cannot process item {}", ObjectLabels.label(avRecord.getContent()));
      return;
    }
    final MediaContainer mediaFile = avRecord.getMetaData();
    if (mediaFile != null) {
      final VideoStream videoTrack = mediaFile.getMainVideoStream();
      if (videoTrack != null) {
        // Only a container with a main video stream is checked. On a rate mismatch the method
        // returns before currentItem is set, so later markers are not attached to this file.
        if (!videoTrack.getFrameRate().isSameRate(((ExportSettings) this.getItem()).getFrameRate())) {
          logger.info("Ignoring item not matching export project frame rate {}.", ObjectLabels.label(avRecord.getContent()));
          return;
        }
      }
    }
    // Set before the row is added, so markers still attach to this record even if its row is
    // rejected as a duplicate.
    currentItem = avRecord;
    final Timecode startTimecode = startTimecode(mediaFile);
    final Timecode endTimecode = endTimecode(mediaFile);
    final ClipEntry clipEntry = new ClipEntry(avRecord.getContent(), startTimecode, endTimecode, avRecord.getDescriptiveMetaData(), mediaFile);
    // Returns false when a row for the same file already exists, because ClipEntry equality
    // compares only the file; the earlier row is kept.
    if (mediaDocument.addRow(clipEntry)) {
      logger.debug("Added entry to media document {}", clipEntry);
    } else {
      logger.info("Could not add entry to media document {}", clipEntry);
    }
  }

  /**
   * Failed records still get a row and become currentItem, with no frame rate check. Missing
   * metadata makes the timecodes fall back to 0 and 30 seconds.
   */
  @Override
  public void onFailed(final ContainerResult avRecord) {
    if (mediaDocument == null) {
      logger.trace("Media document not defined. Cannot process item {}", ObjectLabels.label(avRecord.getContent()));
      return;
    }
    currentItem = avRecord;
    final Timecode startTimecode = startTimecode(avRecord.getMetaData());
    final Timecode endTimecode = endTimecode(avRecord.getMetaData());
    final ClipEntry clipEntry = new ClipEntry(avRecord.getContent(), startTimecode, endTimecode, avRecord.getDescriptiveMetaData(),
        avRecord.getMetaData());
    if (mediaDocument.addRow(clipEntry)) {
      logger.debug("Added entry to media document {}", clipEntry);
    } else {
      logger.info("Could not add entry to media document {}", clipEntry);
    }
  }

  /**
   * Pictures use the short ClipEntry constructor, so their Start is zero and their End is 30
   * seconds. currentItem is left unchanged, so following markers still go to the preceding record.
   */
  @Override
  public void onEvent(final PictureRecord avRecord) {
    if (mediaDocument == null) {
      logger.trace("Media document not defined. Cannot process item {}", ObjectLabels.label(avRecord.getContent()));
      return;
    }
    final ClipEntry clipEntry = new ClipEntry(avRecord.getContent(), avRecord.getDescriptiveMetaData(), avRecord.getMetaData());
    if (mediaDocument.addRow(clipEntry)) {
      logger.debug("Added entry to media document {}", clipEntry);
    } else {
      logger.info("Could not add entry to media document {}", clipEntry);
    }
  }

  /**
   * Ignored unless subclips are enabled and a record is current. The marker's timestamp and end
   * are added as offsets to the current record's start timecode. With no container timecode the
   * base is zero, so a marker from 5 to 8 seconds yields Start 5 s and End 8 s.
   */
  @Override
  public void onTrackChanged(final Marker marker, final MediaBuffer start, final MediaBuffer end) {
    if (markerDocument == null) {
      logger.trace("Marker document not defined. Cannot process marker {}", marker);
      return;
    }
    if (currentItem == null) {
      logger.trace("Current AVContent record not defined. Cannot process marker {}", marker);
      return;
    }
    final Timecode base = startTimecode(currentItem.getMetaData());
    final Timecode startTimecode = base.plus(RationalTime.of(marker.getTimestamp()));
    final Timecode endTimecode = base.plus(RationalTime.of(marker.getEnd()));
    final MarkerEntry markerEntry = new MarkerEntry(currentItem.getContent(), startTimecode, endTimecode, marker,
        currentItem.getDescriptiveMetaData());
    if (markerDocument.addRow(markerEntry)) {
      logger.debug("Added entry to marker document {}", markerEntry);
    } else {
      logger.info("Could not add entry to marker document {}", markerEntry);
    }
  }

  /**
   * Only this callback clears currentItem; reset leaves it alone.
   */
  @Override public void onStart() {
    currentItem = null;
  }

  /**
   * Discards all collected rows and settings without writing anything.
   */
  @Override public void onFinish() {
    logger.debug("ALE export canceled.");
    reset();
  }

  /**
   * IOExceptions from opening or writing the files are rethrown unchecked through SneakyThrows.
   * Files.newBufferedWriter creates or truncates each target.
   */
  @SneakyThrows
  public Void writeDocuments() {
    final Path path = getFile().toPath();
    if (mediaDocument != null) {
      logger.debug("Writing ALE media document to {}", ObjectLabels.label(path));
      try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
        writeDocument(mediaDocument, writer);
      }
    }
    if (markerDocument != null) {
      final String title = FileHelper.removeExtension(path.getFileName().toString());
      // The subclip file sits beside the media file and is named from the stem returned by
      // FileHelper.removeExtension, e.g. the stem project gives project.Subclips.ALE.
      final Path subclipsPath = path.resolveSibling(String.format("%s.%s.%s", title, SUBCLIPS_SUFFIX, ALE_FORMAT));
      logger.debug("Writing ALE subclip document to {}", ObjectLabels.label(subclipsPath));
      try (BufferedWriter writer = Files.newBufferedWriter(subclipsPath, StandardCharsets.UTF_8)) {
        writeDocument(markerDocument, writer);
      }
    }
    // Reset comes only after both writes, because the column functions evaluated inside
    // writeDocument still need timecodeFormat and markerCounts. If a write throws, reset is
    // skipped and the collected state remains.
    reset();
    return null;
  }

  /**
   * Clearing markerCounts restarts subclip numbering for the next export.
   */
  private void reset() {
    timecodeFormat = null;
    mediaDocument = null;
    markerDocument = null;
    markerCounts.clear();
  }

  /**
   * Uses the container's own timecode when present, and zero otherwise.
   */
  @Nonnull private Timecode startTimecode(final MediaContainer mediaFile) {
    if (mediaFile != null) {
      final Timecode timecode = mediaFile.getTimecode();
      if (timecode != null) {
        return timecode;
      }
    }
    return AleEntry.ZERO_TIMECODE;
  }

  /**
   * Without a media file or duration, the end falls back to 30 seconds.
   */
  @Nonnull private Timecode endTimecode(final MediaContainer mediaFile) {
    if (mediaFile != null) {
      final TimeValue duration = mediaFile.getDuration();
      if (duration != null) {
        // For example, a container timecode of 10 s and a duration of 12 s give an End of 22 s.
        return startTimecode(mediaFile).plus(RationalTime.of(duration));
      }
    }
    return AleEntry.THIRTY_TIMECODE;
  }

  /**
   * A non-empty metadata title wins; otherwise the file name is used.
   */
  @Nonnull private String clipName(final RegularFile item, final DescriptiveMetaData clip) {
    if (clip != null) {
      final String title = clip.getTitle();
      if (!Strings.isNullOrEmpty(title)) {
        return title;
      }
    }
    return item.getName();
  }

  /**
   * Called by the Name column while rows are formatted, so each call advances that file's counter
   * and numbering follows the order in which marker rows are written. In this class formatRow is
   * only reached from writeDocument.
   */
  private String markerName(final MarkerEntry markerEntry) {
    final String clipName = clipName(markerEntry.getItem(), markerEntry.getClip());
    final Integer previous = markerCounts.get(markerEntry.getItem());
    // A missing or non-positive count starts at 1; otherwise the count goes up by one. For
    // example, a third marker titled Laugh on clip Interview becomes Interview.Sub.03.Laugh. %02d
    // pads to two digits but does not cap, so a hundredth marker gets 100.
    final int markerIndex = previous == null || previous < 1 ? 1 : previous + 1;
    markerCounts.put(markerEntry.getItem(), markerIndex);
    final String title = markerEntry.getMarker().getTitle();
    if (!Strings.isNullOrEmpty(title)) {
      return String.format("%s.Sub.%02d.%s", clipName, markerIndex, title);
    }
    return String.format("%s.Sub.%02d", clipName, markerIndex);
  }

  /**
   * Clip columns follow the four template columns. Every metadata column yields null, written as
   * an empty field, when the entry has no DescriptiveMetaData.
   */
  private AleDocument<ClipEntry> createMediaDocument() {
    final AleDocument<ClipEntry> document = createDocumentTemplate();
    document.addColumn("Name", clipEntry -> clipName(clipEntry.getItem(), clipEntry.getClip()))
        .addColumn("Mark IN", clipEntry -> {
          // Mark IN is the in point added to the entry's start timecode, then converted into the
          // project timebase.
          final DescriptiveMetaData cm = clipEntry.getClip();
          if (cm != null) {
            final RationalTime inPoint = cm.getInPoint();
            if (inPoint != null) {
              return rebaseTimecode(clipEntry.getStartTimecode().plus(inPoint)).format();
            }
          }
          return null;
        }).addColumn("Mark OUT", clipEntry -> {
          final DescriptiveMetaData cm = clipEntry.getClip();
          if (cm != null) {
            final RationalTime outPoint = cm.getOutPoint();
            if (outPoint != null) {
              // One unit of the project timebase is added after conversion, so Mark OUT lies one
              // unit past the stored out point.
              return rebaseTimecode(clipEntry.getStartTimecode().plus(outPoint)).plus(RationalTime.of(1L, timecodeFormat)).format();
            }
          }
          return null;
        }).addColumn("Comments", clipEntry -> clipEntry.getClip() != null ? clipEntry.getClip().getDescription() : null)
        .addColumn("Rating", clipEntry -> clipEntry.getClip() != null ? String.valueOf(clipEntry.getClip().getRating().getStars()) : null)
        .addColumn("Reel", clipEntry -> clipEntry.getClip() != null ? clipEntry.getClip().getReel() : null)
        .addColumn("Scene", clipEntry -> clipEntry.getClip() != null ? clipEntry.getClip().getScene() : null)
        .addColumn("Shot", clipEntry -> clipEntry.getClip() != null ? clipEntry.getClip().getShot() : null)
        .addColumn("Take", clipEntry -> clipEntry.getClip() != null ? clipEntry.getClip().getTake() : null)
        .addColumn("Angle", clipEntry -> clipEntry.getClip() != null ? clipEntry.getClip().getAngle() : null)
        .addColumn("Camera", clipEntry -> clipEntry.getClip() != null ? clipEntry.getClip().getCamera() : null)
        .addColumn("Tags",
            clipEntry -> clipEntry.getClip() != null ? Joiner.on(", ").join(clipEntry.getClip().getItems()) : null);
    return document;
  }

  /**
   * Subclip rows carry the template columns, a generated name and the marker description.
   */
  private AleDocument<MarkerEntry> createMarkerDocument() {
    final AleDocument<MarkerEntry> document = createDocumentTemplate();
    document.addColumn("Name", this::markerName)
        .addColumn("Comments", markerEntry -> markerEntry.getMarker().getDescription());
    return document;
  }

  /**
   * Shared by both documents, so every file starts with the same four columns. The audio format is
   * passed as null, which makes writeDocument omit the AUDIO_FORMAT line.
   */
  private <T extends AleEntry> AleDocument<T> createDocumentTemplate() {
    final AleDocument<T> document = new AleDocument<>(
        FieldDelimiter.TABS,
        ((ExportSettings) this.getItem()).getVideoFormat(),
        null,
        ((ExportSettings) this.getItem()).getFrameRate()
    );
    document.addColumn("Source Path", aleEntry -> sourceDirectory(aleEntry.getItem()))
        .addColumn("Source File", aleEntry -> aleEntry.getItem().getName())
        .addColumn("Start", aleEntry -> rebaseTimecode(aleEntry.getStartTimecode()).format())
        .addColumn("End", aleEntry -> rebaseTimecode(aleEntry.getEndTimecode()).format());
    return document;
  }

  /**
   * Writes the Heading block of key, delimiter and value lines, then a blank line and the Column
   * section with the header row. After another blank line comes the Data section, with one
   * formatted line per row in insertion order. FIELD_DELIM is followed by the enum name TABS, not
   * by the tab itself. With no columns nothing follows the heading, and with no rows the Data
   * keyword is omitted.
   */
  @SneakyThrows
  private static <T extends AleEntry> void writeDocument(@Nonnull final AleDocument<T> document, @Nonnull final BufferedWriter writer) {
    writer.write(HEADING_KEY);
    writer.newLine();
    final FieldDelimiter format = document.getFormat();
    final String delimiter = format.toString();
    writer.write(FIELD_DELIM_KEY);
    writer.write(delimiter);
    writer.write(format.name());
    final VideoFormat videoFormat = document.getVideoFormat();
    writer.newLine();
    writer.write(VIDEO_FORMAT_KEY);
    writer.write(delimiter);
    writer.write(videoFormat.toString());
    final String audioFormat = document.getAudioFormat();
    if (!Strings.isNullOrEmpty(audioFormat)) {
      writer.newLine();
      writer.write(AUDIO_FORMAT_KEY);
      writer.write(delimiter);
      writer.write(audioFormat);
    }
    final FrameRate frameRate = document.getFrameRate();
    writer.newLine();
    writer.write(FPS_KEY);
    writer.write(delimiter);
    // The US locale with at most two fraction digits gives a dot decimal, e.g. a value of 23.976
    // is written as 23.98 and 25 as 25.
    final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    numberFormat.setMaximumFractionDigits(2);
    writer.write(numberFormat.format(frameRate));
    writer.newLine();
    writer.newLine();
    final LinkedHashMap<String, Function<T, String>> columns = document.getColumns();
    if (!columns.isEmpty()) {
      writer.write(COLUMN_KEY);
      writer.newLine();
      writer.write(Joiner.on(delimiter).join(columns.keySet()));
      writer.newLine();
      writer.newLine();
      final LinkedHashSet<T> rows = document.getRows();
      if (!rows.isEmpty()) {
        writer.write(DATA_KEY);
        writer.newLine();
        for (final T row : rows) {
          writer.write(document.formatRow(row));
          writer.newLine();
        }
      }
    }
  }

  // Converts the timecode to the export project's timebase
  private Timecode rebaseTimecode(@Nonnull final Timecode timecode) {
    // The conversion goes through seconds, so any input timebase works. It depends on
    // timecodeFormat, which is null outside an export run.
    return Timecode.ofSeconds(timecodeFormat, timecode.toRationalTime().toSeconds());
  }

  /**
   * Returns the parent directory as an absolute path ending in the separator, e.g.
   * /media/day1/A001.mov gives /media/day1/. Relative paths resolve against the working directory,
   * and a path without a parent yields just the separator.
   */
  private String sourceDirectory(final RegularFile item) {
    final Path path = Paths.get(item.getPath().toString());
    final Path parent = path.getParent();
    final String dirPath;
    if (parent == null) {
      dirPath = File.separator;
    } else {
      final String dirName = parent.toAbsolutePath().toString();
      dirPath = dirName.endsWith(File.separator) ? dirName : dirName + File.separator;
    }
    return dirPath;
  }

  /**
   * Asking for the result performs the write and resets the exporter, then returns null.
   */
  @Override public Object getResult() {
    return writeDocuments();
  }
}
