/*
 * Moves descriptive clip metadata between DescriptiveMetaData objects and XMP packets, and stores
 * those packets either inside the media file or in a sidecar file beside it. Writing loads the
 * existing packet (embedded first, then the sidecar, else a fresh one), merges the descriptive
 * fields and markers into a clone through applyClipInfo, then tries an in-place update and falls
 * back to the sidecar. Reading goes the other way through readClipInfo, which fills a new object
 * built from a base. Markers live under the first entry of the DynamicMedia Tracks array. Their
 * times are stored as tick counts in a timebase that is encoded in that track's frameRate field.
 */
package de.lanteno.media.components.xmp;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPPathFactory;
import com.adobe.xmp.XMPUtils;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.properties.XMPProperty;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import de.lanteno.base.Pair;
import de.lanteno.content.ChannelSource;
import de.lanteno.content.Entry;
import de.lanteno.file.FileHelper;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.stream.Extensible;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.xmp.FileFormat;
import de.lanteno.xmp.OpenFileOptions;
import de.lanteno.xmp.XMPFiles;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmpMetadataHandler {

      // XMP Namespace keys

      private static final String cameraAngleKey = "cameraAngle";
      private static final String cameraLabelKey = "cameraLabel";
      private static final String cuePointParamsKey = "xmpDM:cuePointParams";
      private static final String descriptionKey = "description";
      private static final String identifierKey = "Identifier";
      private static final String markersKey = "xmpDM:markers";
      private static final String pathSeparator = "/";
      private static final String ratingKey = "Rating";
      private static final String sceneKey = "scene";
      private static final String shotNameKey = "shotName";
      private static final String subjectKey = "subject";
      private static final String tapeNameKey = "tapeName";
      private static final String titleKey = "title";
      private static final String tracksKey = "xmpDM:Tracks";
      private static final String frameRateKey = "frameRate";
      private static final String nameKey = "name";
      private static final String commentKey = "comment";
      private static final String startTimeKey = "startTime";
      private static final String durationKey = "duration";
      private static final String guidKey = "guid";
      private static final String pairKey = "key";
      private static final String valueKey = "value";

      /**
       * Written as the key half of the single key/value pair under each marker's cuePointParams,
       * with the marker's guid as the value.
       */
      private static final String markerGuidKey = "marker_guid";
      

      /**
       * Shared option objects: arrayOptions creates the Tracks array, orderedArrayOptions the
       * markers and cuePointParams arrays, and structOptions makes each appended item a struct.
       */
      private static final PropertyOptions arrayOptions = new PropertyOptions().setArray(true);
      private static final PropertyOptions orderedArrayOptions = new PropertyOptions().setArrayOrdered(true);
      private static final PropertyOptions structOptions = new PropertyOptions().setStruct(true);

      protected static Logger logger = LoggerFactory.getLogger(XmpMetadataHandler.class);

      /**
       * Returns the result of writeMetadataToFile: true for an in-file update or a written
       * sidecar, false when both fail. An XMPException from merging propagates before anything is
       * written.
       */
      public static boolean writeMetadata(@Nonnull Entry entry, @Nonnull DescriptiveMetaData info, @Nullable Extensible media) throws XMPException {
         // Existing embedded or sidecar metadata is loaded first and merged into, so properties
         // not covered by the descriptive data survive. An entry that is not a ChannelSource throws.
         File f = FileHelper.contentToFile((ChannelSource) entry);
         return  writeMetadataToFile(f, applyClipInfo(getMetadataOrNew(f), info, media));
      }

      @Nonnull
      private static XMPMeta getMetadataOrNew(File entry) {
         return loadMetadata(entry, false);
      }

      @Nonnull
      private static XMPMeta loadMetadata(File f, boolean loadFromSidecarFileFirst) {
         XMPMeta meta = loadFromSidecarFileFirst ? readSidecar(f) : readMetadataFromFile(f);
         if (meta != null) return meta;
         logger.trace("No XMP metadata found for item {}, creating new.", ObjectLabels.label((Object) f));
         return XMPMetaFactory.create();
      }

      @Deprecated
      public static XMPMeta buildMetadata(Entry file, DescriptiveMetaData info, Extensible extensible) throws XMPException {
         return applyClipInfo(XMPMetaFactory.create(), info, extensible);
      }

      /**
       * Writes the XMP metadata into the file.
       * If that is not possible, the metadata is written to a sidecar file instead.
       */
      public static boolean writeMetadataToFile(@Nonnull File f, @Nonnull XMPMeta data) {
         // Every failure path leads to writeSidecar: open returning null, canPutMetadata refusing
         // the packet, or any exception during open, put or close. True is returned directly only
         // after putMetadata. The file is opened for update with an unknown format and the smart
         // handler, so the library chooses a handler from the file itself.
         try {
            try (XMPFiles xmpFile = XMPFiles.open(f, FileFormat.kXMP_UnknownFile, OpenFileOptions.kXMPFiles_OpenForUpdate, OpenFileOptions.kXMPFiles_OpenUseSmartHandler)) {
               if (xmpFile != null) {
                  if (xmpFile.canPutMetadata(data)) {
                     xmpFile.putMetadata(data);
                     return true;
                  } else {
                     logger.debug("Cannot put XMP metadata to {}", ObjectLabels.label((Object) f));
                  }
               } else {
                  logger.debug("Could not open XMPFiles for {}", ObjectLabels.label((Object) f));
               }
            }
         } catch (Exception e) {
            logger.debug("Error writing xmp metadata to {}. Trying to use sidecar file. next", ObjectLabels.label((Object) f),  e);
         }
         return writeSidecar(f, data);
      }

      /**
       * The sidecar path is the item path plus ".xmp". Returns false without touching the disk
       * when serialization yields null or empty text. Otherwise Files.writeString creates or
       * overwrites the sidecar as UTF-8, and an IOException is logged and reported as false.
       */
      public static boolean writeSidecar (@Nonnull File file, @Nonnull XMPMeta xmpMeta) {
         Path path = sidecarPath(file);
         String xmp = serializeXmp(xmpMeta);
         if (Strings.isNullOrEmpty(xmp)) {
            return false;
         } else {
            try {
               Files.writeString(path, xmp);
               logger.debug("XMP Sidecar file written to {}", ObjectLabels.label((Object) path));
               return true;
            } catch (IOException e) {
               logger.error("Error writing XMP sidecar metadata to {}.", ObjectLabels.label((Object) file), e);
               return false;
            }
         }
      }

      @Nullable
      public static XMPMeta readMetadataFromFile(File f) {
         XMPMeta xmp = null;
         try {

            try (XMPFiles xmpFile = XMPFiles.open(f, FileFormat.kXMP_UnknownFile, OpenFileOptions.kXMPFiles_OpenForRead, OpenFileOptions.kXMPFiles_OpenUseSmartHandler)) {
               if (xmpFile != null) {
                  xmp = xmpFile.getMetadata();
                  if (xmp != null) {
                     return xmp;
                  } else {
                     logger.debug("No XMP metadata found for {}", ObjectLabels.label((Object) f));
                  }
               } else {
                  logger.debug("Could not open XMPFiles for {}", ObjectLabels.label((Object) f));
               }
            }
         } catch (Exception e) {
            logger.error("Error reading xmp metadata for {}.", ObjectLabels.label((Object) f), e);
         }
         return readSidecar(f);
      }

      @Nullable
      private static XMPMeta readSidecar(File file) {
         // A missing or unreadable sidecar, and any I/O or parse failure, is logged and yields
         // null rather than an exception.
         Path sidecar = sidecarPath(file);
         if (Files.exists(sidecar) && Files.isReadable(sidecar)) {
            try (InputStream in = Files.newInputStream(sidecar)) {
               return XMPMetaFactory.parse(in);
            } catch (IOException ioexc) {
               logger.error("Could not open input stream for {}.", ObjectLabels.label((Object) sidecar), ioexc);
            } catch (XMPException xmpexc) {
               logger.error("Could not parse XMPMeta for {}.", ObjectLabels.label((Object) sidecar), xmpexc);
            }
         } else {
            if (!Files.exists(sidecar)) {
               logger.debug("XMP sidecar file {} does not exist", ObjectLabels.label((Object) sidecar));
            } else {
               logger.debug("XMP sidecar file {} not readable", ObjectLabels.label((Object) sidecar));
            }
         }
         return null;
      }

      /**
       * Creates new XMP metadata from the given descriptive metadata.
       *
       * @param descriptive the descriptive metadata for the clip
       * @param extensible  a reference to the media info for the clip or null if not available
       * @return the xmp meta info
       */
      public static XMPMeta createMetadata(@Nonnull DescriptiveMetaData descriptive, @Nullable Extensible extensible) throws XMPException {
         return applyClipInfo(XMPMetaFactory.create(), descriptive, extensible);
      }
      
      public static XMPMeta applyClipInfo(@Nonnull XMPMeta initial, @Nonnull DescriptiveMetaData descriptive, @Nullable Extensible extensible) throws XMPException {

         // Works on a clone, so setting properties here does not touch the passed-in packet. Every
         // property not set below keeps its value from initial.
         XMPMeta meta = (XMPMeta) initial.clone();
         // UNRATED writes nothing and leaves any rating already present in initial. Other ratings
         // are written as their star count under the xap namespace.
         if (!Rating.UNRATED.equals(descriptive.getRating()))
            meta.setPropertyInteger("http://ns.adobe.com/xap/1.0/", ratingKey, descriptive.getRating().getStars());
         
         // The media id goes into both the xap and the Dublin Core Identifier. This and each
         // following string field is written only when non-empty, so an empty field never clears
         // an existing value.
         if (!Strings.isNullOrEmpty(descriptive.getMediaId())) {
            meta.setProperty("http://ns.adobe.com/xap/1.0/", identifierKey, descriptive.getMediaId());
            meta.setProperty("http://purl.org/dc/elements/1.1/", identifierKey, descriptive.getMediaId());
         }
         if (!Strings.isNullOrEmpty(descriptive.getAngle()))
            meta.setProperty("http://ns.adobe.com/xmp/1.0/DynamicMedia/", cameraAngleKey, descriptive.getAngle());

         if (!Strings.isNullOrEmpty(descriptive.getCamera()))
            meta.setProperty("http://ns.adobe.com/xmp/1.0/DynamicMedia/", cameraLabelKey, descriptive.getCamera());

         if (!Strings.isNullOrEmpty(descriptive.getScene()))
            meta.setProperty("http://ns.adobe.com/xmp/1.0/DynamicMedia/", sceneKey, descriptive.getScene());

         if (!Strings.isNullOrEmpty(descriptive.getShot()))
            meta.setProperty("http://ns.adobe.com/xmp/1.0/DynamicMedia/", shotNameKey, descriptive.getShot());

         if (!Strings.isNullOrEmpty(descriptive.getReel()))
            meta.setProperty("http://ns.adobe.com/xmp/1.0/DynamicMedia/", tapeNameKey, descriptive.getReel());

         // Title and description are stored as x-default language alternatives in the Dublin Core
         // namespace.
         if (!Strings.isNullOrEmpty(descriptive.getTitle()))
            meta.setLocalizedText("http://purl.org/dc/elements/1.1/", titleKey, "x-default", "x-default", descriptive.getTitle());
         
         if (!Strings.isNullOrEmpty(descriptive.getDescription()))
            meta.setLocalizedText("http://purl.org/dc/elements/1.1/", descriptionKey, "x-default", "x-default", descriptive.getDescription());
         
         // For each item, the current subject entries are joined again and checked with contains,
         // so names appended earlier in this loop are seen too. Only names not found in that text
         // are appended to the unordered dc subject array.
         for (MediaItemId mediaId : descriptive.getItems()) {
            String subjects = XMPUtils.catenateArrayItems(meta, "http://purl.org/dc/elements/1.1/", subjectKey, null, null, true);
            if (!subjects.contains(mediaId.getName())) {
               meta.appendArrayItem("http://purl.org/dc/elements/1.1/", subjectKey, new PropertyOptions(PropertyOptions.ARRAY), mediaId.getName(), null);
            }
         }

         // Markers are written only for a MediaFile, because timebase resolution needs its tracks.
         // Other or null media leave the markers in the packet untouched.
         if (extensible != null) {
            if (extensible instanceof MediaFile) {
               writeTrackMarkers(meta, descriptive,(MediaFile) extensible);
            }
         }
         return meta;
      }

      public static DescriptiveMetaData fromXmp(@Nonnull XMPMeta xmp) throws XMPException {
         // Reads into a new, empty DescriptiveMetaData.
         return readClipInfo(new DescriptiveMetaData(), xmp);
      }

      public static DescriptiveMetaData readClipInfo(@Nonnull DescriptiveMetaData base, @Nonnull XMPMeta xmp) throws XMPException {
         // Setters below go to a new object built from base, not to base itself.
         DescriptiveMetaData meta = new DescriptiveMetaData(base);

         XMPProperty xTitle = xmp.getLocalizedText("http://purl.org/dc/elements/1.1/", titleKey, "x-default", "x-default");
         // A missing title, description or rating resets to empty text or UNRATED. The
         // DynamicMedia strings below replace the base value only when they are present and
         // non-empty.
         meta.setTitle(xTitle != null ? xTitle.getValue() : "");

         XMPProperty xDescription = xmp.getLocalizedText("http://purl.org/dc/elements/1.1/", descriptionKey, "x-default", "x-default");
         meta.setDescription(xDescription != null ? xDescription.getValue() : "");

         Integer xRating = xmp.getPropertyInteger("http://ns.adobe.com/xap/1.0/", ratingKey);
         meta.setRating(xRating != null ? Rating.fromValue(xRating) : Rating.UNRATED);

         String xAngle = xmp.getPropertyString("http://ns.adobe.com/xmp/1.0/DynamicMedia/", cameraAngleKey);
         if (!Strings.isNullOrEmpty(xAngle))
            meta.setAngle(xAngle);

         String xCam = xmp.getPropertyString("http://ns.adobe.com/xmp/1.0/DynamicMedia/", cameraLabelKey);
         if (!Strings.isNullOrEmpty(xCam))
            meta.setCamera(xCam);

         String xScene = xmp.getPropertyString("http://ns.adobe.com/xmp/1.0/DynamicMedia/", sceneKey);
         if (!Strings.isNullOrEmpty(xScene))
            meta.setScene(xScene);

         String xShot = xmp.getPropertyString("http://ns.adobe.com/xmp/1.0/DynamicMedia/", shotNameKey);
         if (!Strings.isNullOrEmpty(xShot))
            meta.setShot(xShot);

         String xReel = xmp.getPropertyString("http://ns.adobe.com/xmp/1.0/DynamicMedia/", tapeNameKey);
         if (!Strings.isNullOrEmpty(xReel))
            meta.setReel(xReel);

         // XMP arrays are 1-based, hence i + 1. Each subject item's toString becomes a
         // MediaItemId.
         int xSubjectArrayLength = xmp.countArrayItems("http://purl.org/dc/elements/1.1/", subjectKey);
         for (int i = 0; i < xSubjectArrayLength; i++) {
            XMPProperty xSubject = xmp.getArrayItem("http://purl.org/dc/elements/1.1/", subjectKey, i + 1);
            meta.addAll(new MediaItemId(xSubject.toString()));
         }

         // Any markers found in the first track are added to meta through addMarker.
         readMarkers(xmp, meta);

         return meta;
      }

// - < Marker metadata > ---------------------------------------------------------------------------------------------------------------------------------------------------------

      private static void writeTrackMarkers(XMPMeta xmp, DescriptiveMetaData descriptive, MediaFile subject) throws XMPException {
         // Only markers of type "default" are written. With none, neither a Tracks item nor a
         // frameRate field is created.
         List<Marker> markers = descriptive.findMarkers(MarkerPredicates.byType("default"));
         if (!markers.isEmpty()) {
            Pair<String, TimeBase> entry = resolveTimeBase(subject, xmp);
            writeMarkerList(xmp, entry.first, markers, entry.second);
         }
      }

      private static Pair<String, TimeBase> resolveTimeBase(MediaFile subject, XMPMeta xmp) throws XMPException {

         // Throws a RuntimeException when the file has neither a video track nor a primary
         // picture, before xmp is changed.
         VideoTrack video = subject.getVideoTrack();
         TimeBase timeBase = null;
         if (video != null) {
            FrameRate frameRate = video.getFrameRate();
            // A timebase comes from video only when it has a fixed frame rate and a frame rate;
            // otherwise it stays null and no frameRate field is written.
            if (video.isFixedFrameRate() && frameRate != null)
               timeBase = TimeBase.of(frameRate);
         } else {
            Picture audioPicture = subject.getPrimaryPicture();
            if (audioPicture != null) {
               logger.debug("No video stream found, using audio stream sample rate as time base");
               // With no video track, the primary audio track's sample rate is used as the rate,
               // giving a timebase of 1/sampleRate.
               timeBase = TimeBase.of(audioPicture.getSampleRate(), 1);
            } else {
               throw new RuntimeException("Time base could not be specified. No video stream or audio stream found");
            }
         }
         // Appends an empty struct to the Tracks array, creating the array if needed. The returned
         // path always names item 1, the only item readMarkers looks at.
         xmp.appendArrayItem("http://ns.adobe.com/xmp/1.0/DynamicMedia/", tracksKey, arrayOptions, null, structOptions);
         String trackPath = XMPPathFactory.composeArrayItemPath(tracksKey, 1);
         if (timeBase != null)
            writeFrameRate(xmp, timeBase, trackPath);
         return Pair.of(trackPath, timeBase);
      }

      private static void writeMarkerList(XMPMeta meta, String trackPath, List<Marker> markers, TimeBase timeBase) throws XMPException {
         // Markers go into the markers array inside the first track struct, for example
         // "xmpDM:Tracks[1]/xmpDM:markers".
         String markersPath = trackPath+pathSeparator+markersKey;
         for (Marker marker : markers) {
            writeMarker(meta, markersPath, marker, timeBase);
         }
      }

      private static void writeMarker(XMPMeta meta, String markersPath, Marker marker, TimeBase timeBase) throws XMPException {
         // Equality tests for finding an existing marker. Timestamps and durations match if either
         // side, converted into the other's timebase, equals it. Titles match case-insensitively,
         // or when both are null or empty. Description and guid are not compared.
         BiPredicate<Marker, Marker> sameTimeStamp = (n2, n3) -> n2.getTimestamp().equals(n3.getTimestamp().convertTo(n2.getTimestamp().timebase)) || n2.getTimestamp().convertTo(n3.getTimestamp().timebase).equals((n3.getTimestamp()));
         BiPredicate<Marker, Marker> sameDuration = (n2, n3) -> n2.getDuration().equals(n3.getDuration().convertTo(n2.getDuration().timebase)) || n2.getDuration().convertTo(n3.getDuration().timebase).equals((n3.getDuration()));
         BiPredicate<Marker, Marker> sameTitle = (n2, n3) -> Strings.isNullOrEmpty(n2.getTitle()) && Strings.isNullOrEmpty(n3.getTitle()) || (n2.getTitle() != null && n2.getTitle().equalsIgnoreCase(n3.getTitle()));
         BiPredicate<Marker, Marker> sameMarker = (n2, n3) -> sameTimeStamp.test(n2, n3) && sameDuration.test(n2, n3) && sameTitle.test(n2, n3);
         // Reads the existing markers in the same timebase and reuses the 1-based index of a
         // match, so rewriting a marker updates it in place. Otherwise a new struct is appended
         // and the new item count is its index; for example, two existing markers give index 3.
         int idx = readMarkerMap(meta, markersPath, timeBase).entrySet().stream().filter(n -> sameMarker.test(n.getValue(), marker)).mapToInt(Map.Entry::getKey).findFirst().orElseGet(() -> {
            int count = -1;
            try {
               meta.appendArrayItem("http://ns.adobe.com/xmp/1.0/DynamicMedia/", markersPath, orderedArrayOptions, null, structOptions);
               count = 0;
               count = meta.countArrayItems("http://ns.adobe.com/xmp/1.0/DynamicMedia/", markersPath);
            } catch (XMPException e) {
               logger.debug("Error appending array item to XMPMeta instance.", e);
            }
            return count;
         });
         // A negative index means the append threw, so the marker is skipped after logging.
         if (idx < 0) {
            logger.error("Could not append marker to XMPMeta Instance at index {}", idx);
            return;
         }

         String markerPath = XMPPathFactory.composeArrayItemPath(markersPath, idx);
         // Name and comment are set only when non-empty, so a value already stored at a reused
         // index stays. startTime is always written as ticks in the track timebase, and duration
         // only when it is greater than zero.
         if (!Strings.isNullOrEmpty(marker.getTitle())) {
            setStructString(meta, markerPath, nameKey, marker.getTitle());
         }
         if (!Strings.isNullOrEmpty(marker.getDescription())) {
            setStructString(meta, markerPath, commentKey, marker.getDescription());
         }
         setStructString(meta, markerPath, startTimeKey, toTimeUnits(marker.getTimestamp(), timeBase));
         if (marker.getDuration().isGreaterThan(TimeValue.ZERO))
            setStructString(meta, markerPath, durationKey, toTimeUnits(marker.getDuration(), timeBase));
         // A fresh random guid is written on every call, including for a reused marker.
         writeMarkerGuid(meta, markerPath);
      }

      private static void writeMarkerGuid(XMPMeta meta, String markerPath) throws XMPException {
         // The same guid is stored twice: as the marker's guid field and as the value of a
         // key/value pair in item 1 of its cuePointParams array.
         String guid = UUID.randomUUID().toString();
         setStructString(meta, markerPath, guidKey, guid);
         String markerCuePointPath = markerPath + pathSeparator + cuePointParamsKey;
         meta.appendArrayItem("http://ns.adobe.com/xmp/1.0/DynamicMedia/", markerCuePointPath, orderedArrayOptions, null, structOptions);
         String cuePointParamPath = XMPPathFactory.composeArrayItemPath(markerCuePointPath, 1);
         setStructString(meta, cuePointParamPath, pairKey, markerGuidKey);
         setStructString(meta, cuePointParamPath, valueKey, guid);
      }

      private static void setStructString(XMPMeta meta, String markerPath, String field, Object value) throws XMPException {
         // Both the struct and the field use the DynamicMedia namespace. The value goes through
         // String.valueOf, so long tick counts become decimal text.
         meta.setStructField("http://ns.adobe.com/xmp/1.0/DynamicMedia/", markerPath, "http://ns.adobe.com/xmp/1.0/DynamicMedia/", field, String.valueOf(value));
      }

      private static void readMarkers(XMPMeta meta, DescriptiveMetaData parent) throws XMPException {
         // Needs item 1 of Tracks and its frameRate field. Without either, no markers are added
         // and only a debug line is logged.
         if (meta.doesArrayItemExist("http://ns.adobe.com/xmp/1.0/DynamicMedia/", tracksKey, 1)) {
            String trackPath = XMPPathFactory.composeArrayItemPath(tracksKey, 1); // currently only supported in first track entry!
            String markersPath = trackPath + pathSeparator + markersKey;
            XMPProperty frameRateProperty = meta.getStructField("http://ns.adobe.com/xmp/1.0/DynamicMedia/", trackPath, "http://ns.adobe.com/xmp/1.0/DynamicMedia/", frameRateKey);
            if (frameRateProperty != null) {
               TimeBase timeBase = parseFrameRate(frameRateProperty);
               HashMap<Integer, Marker> markers = readMarkerMap(meta, markersPath, timeBase);
               // Markers are added in the HashMap's iteration order, which is not necessarily
               // their array order.
               markers.values().forEach(parent::addMarker);
            } else {
               logger.debug("No frame rate property found! Cannot deserialize markers");
            }
         } else {
            logger.debug("No Tracks array found. Can not deserialize.");
         }
      }

      private static HashMap<Integer, Marker> readMarkerMap(XMPMeta meta, String markersPath, TimeBase timeBase) throws XMPException {
         // Keys are 1-based array indexes. Items without startTime are left out, so keys can have
         // gaps: three items, the second lacking startTime, give keys 1 and 3.
         HashMap<Integer, Marker> idxMap = Maps.newHashMap();
         final int count = meta.countArrayItems("http://ns.adobe.com/xmp/1.0/DynamicMedia/", markersPath);
         for (int i = 1; i <= count; i++) {
            Marker marker = readMarkerAt(meta, markersPath, i, timeBase);
            if (marker != null)
               idxMap.put(i, marker);
         }
         return idxMap;
      }

      private static Marker readMarkerAt(XMPMeta meta, String markersPath, int index, TimeBase timeBase) throws XMPException {
         // startTime is required, while duration, name and comment are optional. A non-numeric
         // time string makes Long.parseLong throw NumberFormatException, which propagates.
         String markerPath = XMPPathFactory.composeArrayItemPath(markersPath, index);
         XMPProperty startTimeProperty = meta.getStructField("http://ns.adobe.com/xmp/1.0/DynamicMedia/", markerPath, "http://ns.adobe.com/xmp/1.0/DynamicMedia/", startTimeKey);
         if (startTimeProperty != null) {
            TimeValue startTime = parseTime(startTimeProperty.getValue(), timeBase);
            MarkerBuilder markerBuilder = new MarkerBuilder(startTime);
            XMPProperty durationProperty = meta.getStructField("http://ns.adobe.com/xmp/1.0/DynamicMedia/", markerPath, "http://ns.adobe.com/xmp/1.0/DynamicMedia/", durationKey);
            if (durationProperty != null) {
               markerBuilder.setDuration(parseTime(durationProperty.getValue(), timeBase));
            }
            XMPProperty nameProperty = meta.getStructField("http://ns.adobe.com/xmp/1.0/DynamicMedia/", markerPath, "http://ns.adobe.com/xmp/1.0/DynamicMedia/", nameKey);
            if (nameProperty != null) {
               markerBuilder.setTitle(nameProperty.getValue());
            }
            XMPProperty commentProperty = meta.getStructField("http://ns.adobe.com/xmp/1.0/DynamicMedia/", markerPath, "http://ns.adobe.com/xmp/1.0/DynamicMedia/", commentKey);
            if (commentProperty != null) {
               markerBuilder.setDescription(commentProperty.getValue());
            }
            return markerBuilder.build();
         } else {
            logger.debug("No start time struct field found! Cannot deserialize marker at index {}", index);
         }
         return null;
      }

//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------

      private static void writeFrameRate(XMPMeta meta, TimeBase timeBase, String trackPath) throws XMPException {
         // Encodes the timebase as "f" plus the numerator, adding "s" plus the denominator only
         // when the denominator is above 1. So 25/1 gives "f25" and 30000/1001 gives
         // "f30000s1001".
         long rate = timeBase.getNumerator();
         long scale = timeBase.getDenominator();
         String seg = "f" + rate;
         if (scale > 1) {
            seg += "s" + scale;
         }
         String value = seg;
         meta.setStructField("http://ns.adobe.com/xmp/1.0/DynamicMedia/", trackPath, "http://ns.adobe.com/xmp/1.0/DynamicMedia/", frameRateKey, value);
      }

      private static TimeBase parseFrameRate(XMPProperty property) {
         // Inverse of writeFrameRate: "f25" gives rate 25 and scale 1, and "f30000s1001" gives
         // 30000 and 1001, both passed to TimeBase.of(rate, scale). Without an "f", indexOf
         // returns -1 and the whole string is parsed. Non-numeric parts throw
         // NumberFormatException.
         String rateString = property.getValue();
         int rate = 1;
         int scale = 1;
         if (!rateString.contains("s"))
            rate = Integer.parseInt(rateString.substring(rateString.indexOf("f") + 1));
         else {
            rate = Integer.parseInt(rateString.substring(rateString.indexOf("f") + 1, rateString.indexOf("s")));
            scale = Integer.parseInt(rateString.substring(rateString.indexOf("s") + 1));
         }
         return TimeBase.of(rate, scale);
      }

      private static long toTimeUnits(TimeValue time, TimeBase timeBase) {
         // Returns the tick count after converting into the track timebase. These integers are
         // what the startTime and duration fields hold.
         return time.convertTo(timeBase).ticks;
      }

      private static TimeValue parseTime(String value, TimeBase timebase) {
         // Reads a tick count back as a TimeValue in the given timebase, the reverse of
         // toTimeUnits when the frameRate field is unchanged.
         return TimeValue.of(Long.parseLong(value), timebase);
      }

      private static Path sidecarPath(File itemFile) {
         // The sidecar sits in the same directory and is named after the full file name plus
         // ".xmp", so "clip.mov" becomes "clip.mov.xmp".
         final Path path = itemFile.toPath();
         return path.resolveSibling(path.getFileName()+".xmp");
      }

      @Nullable
      public static String serializeXmp(@Nullable XMPMeta xmp) {
         if (xmp == null) return null;
         try {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
               XMPMetaFactory.serialize(xmp, out);
               return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
         } catch (IOException ioExc) {
            logger.error("Error creating ByteOutputStream for XMP Metadata");
         } catch (XMPException XmpExc) {
            logger.error("Error serializing XMP Metadata to ByteOutputStream");
         }
         return null;
      }
   }
