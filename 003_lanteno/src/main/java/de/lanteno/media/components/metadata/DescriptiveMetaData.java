/*
 * Holds the descriptive metadata of one media item: text fields, an in/out range, timecodes, a
 * rating, timestamped tag assignments, markers kept in sorted order and a sorted map of user data.
 * copyFrom replaces most fields with another instance's values, while merge copies only the fields
 * its MetadataOptions select, deciding each one through mergeFieldIf. Tags are also exposed as a
 * MediaItemId list through the CueCollection and TrackList interfaces. The list and map getters
 * return new collections, so callers cannot change the internal lists by editing what they get
 * back.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.lanteno.base.TextUtils;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.Timecode;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

public class DescriptiveMetaData implements CueCollection, TrackList {

   private String alias;

   private String label;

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

   private RationalTime inPoint;

   private RationalTime outPoint;

   private RationalTime displayFrameTimecode;

   private String cameraLut;

   private String creativeLut;

   /**
    * May hold several assignments for one tag when they come through addTagAssignment; addAll
    * keeps one per tag.
    */
   private List<TagAssignment> tagAssignments = new ArrayList<>();

   /**
    * addMarker re-sorts this list by Marker's natural order after each insertion, and removeMarker
    * keeps that order.
    */
   private List<Marker> markers = new ArrayList<>();

   /**
    * A TreeMap, so keys stay sorted and getUserData and toString list them in key order;
    * putUserValue rejects null keys, while null values are stored.
    */
   private Map<String, Object> userData = new TreeMap<>();

   /**
    * Changed only through the package-private incrementVersion and setVersion; isEmpty requires it
    * to be 0.
    */
   private long version = 0;

   private Timecode startTimecode;

   private Timecode endTimecode;

   private Date lastModified;

   /**
    * UNRATED counts as the empty rating in both isEmpty and merge.
    */
   private Rating rating = Rating.UNRATED;

   private ContextInfo contextInfo;

   public DescriptiveMetaData() {
   }

   /**
    * A null argument leaves a fresh, empty instance instead of failing.
    */
   public DescriptiveMetaData(final DescriptiveMetaData metaData) {
      if (metaData != null) {
         copyFrom(metaData);
      }
   }

   public Date getLastModified() {
      return lastModified;
   }

   protected void setLastModified(final Date lastModified) {
      this.lastModified = lastModified;
   }

   /**
    * Overwrites the scalar fields with other's values, including nulls, but leaves alias, label,
    * version, the start and end timecodes, lastModified and contextInfo untouched. Markers are
    * copied with Marker.copy, and tags are rebuilt with the current time instead of their old
    * timestamps. A null argument throws NullPointerException on the first getter.
    */
   public void copyFrom(final DescriptiveMetaData other) {
      mediaId = other.getMediaId();
      title = other.getTitle();
      description = other.getDescription();
      rating = other.getRating();
      scene = other.getScene();
      shot = other.getShot();
      take = other.getTake();
      angle = other.getAngle();
      camera = other.getCamera();
      reel = other.getReel();
      encoder = other.getEncoder();
      encodingRunInfo = other.getEncodingRunInfo();
      inPoint = other.getInPoint();
      outPoint = other.getOutPoint();
      displayFrameTimecode = other.getDisplayFrameTimecode();
      cameraLut = other.getCameraLut();
      creativeLut = other.getCreativeLut();
      markers.clear();
      for (Marker marker : other.getMarkers()) {
         markers.add(marker.copy());
      }
      // One clock reading is taken, so every copied tag gets the same timestamp.
      long time = System.currentTimeMillis();
      tagAssignments.clear();
      for (TagAssignment tag : other.getTagAssignments()) {
         tagAssignments.add(new TagAssignment(tag.getTag(), time));
      }
      // putAll merges into the existing map: keys that this instance has and other lacks are kept,
      // and shared keys take other's value.
      userData.putAll(other.getUserData());
   }

   public String getMediaId() {
      return mediaId;
   }

   public void setMediaId(final String opusId) {
      this.mediaId = opusId;
   }

   /**
    * Returns true only when no id was set and a random UUID string was created; any existing id,
    * even an empty string, is kept and false is returned.
    */
   public boolean ensureMediaId() {
      if (mediaId == null) {
         mediaId = UUID.randomUUID().toString();
         return true;
      }
      return false;
   }

   public String getAlias() {
      return alias;
   }

   public void setAlias(final String alias) {
      this.alias = alias;
   }

   public String getLabel() {
      return label;
   }

   public void setLabel(final String label) {
      this.label = label;
   }

   public long getVersion() {
      return version;
   }

   void incrementVersion() {
      this.version++;
   }

   void setVersion(final long version) {
      this.version = version;
   }

   public Rating getRating() {
      return rating;
   }

   public void setRating(final Rating rating) {
      this.rating = rating;
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(final String title) {
      this.title = title;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(final String description) {
      this.description = description;
   }

   public String getScene() {
      return scene;
   }

   public void setScene(final String scene) {
      this.scene = scene;
   }

   public String getShot() {
      return shot;
   }

   public void setShot(final String shot) {
      this.shot = shot;
   }

   public String getTake() {
      return take;
   }

   public void setTake(final String take) {
      this.take = take;
   }

   public String getAngle() {
      return angle;
   }

   public void setAngle(final String angle) {
      this.angle = angle;
   }

   public String getCamera() {
      return camera;
   }

   public void setCamera(final String camera) {
      this.camera = camera;
   }

   public String getReel() {
      return reel;
   }

   public void setReel(final String reel) {
      this.reel = reel;
   }

   public RationalTime getInPoint() {
      return inPoint;
   }

   public void setInPoint(final RationalTime inPoint) {
      this.inPoint = inPoint;
   }

   public RationalTime getOutPoint() {
      return outPoint;
   }

   public void setOutPoint(final RationalTime outPoint) {
      this.outPoint = outPoint;
   }

   /**
    * With both points set, the result is out minus in: in 2 s and out 10 s gives 8 s. With only an
    * out point after zero, the out point is the range, so out 5 s gives 5 s. In every other case,
    * such as no points, an out point of zero, or only an in point, the given videoDuration is
    * returned.
    */
   public RationalTime effectiveRange(final RationalTime videoDuration) {
      if (inPoint != null && outPoint != null) {
         return outPoint.minus(inPoint);
      }
      else if (inPoint == null && outPoint != null && outPoint.isAfter(RationalTime.ZERO)) {
         return outPoint;
      }
      return videoDuration;
   }

   public void clearRange() {
      inPoint = null;
      outPoint = null;
   }

   public Timecode getStartTimecode() {
      return startTimecode;
   }

   public void setStartTimecode(final Timecode startTimecode) {
      this.startTimecode = startTimecode;
   }

   public Timecode getEndTimecode() {
      return endTimecode;
   }

   public void setEndTimecode(final Timecode endTimecode) {
      this.endTimecode = endTimecode;
   }

   public void clearMarkers() {
      markers.clear();
   }

   public void clearTagAssignments() {
      tagAssignments.clear();
   }

   public RationalTime getDisplayFrameTimecode() {
      return displayFrameTimecode;
   }

   public void setDisplayFrameTimecode(final RationalTime displayFrameTimecode) {
      this.displayFrameTimecode = displayFrameTimecode;
   }

   public String getCameraLut() {
      return cameraLut;
   }

   public void setCameraLut(final String cameraLut) {
      this.cameraLut = cameraLut;
   }

   public String getCreativeLut() {
      return creativeLut;
   }

   public void setCreativeLut(final String creativeLut) {
      this.creativeLut = creativeLut;
   }

   public String getEncoder() {
      return encoder;
   }

   public void setEncoder(final String encoder) {
      this.encoder = encoder;
   }

   public String getEncodingRunInfo() {
      return encodingRunInfo;
   }

   public void setEncodingRunInfo(final String encodingRunInfo) {
      this.encodingRunInfo = encodingRunInfo;
   }

   /**
    * Appends as given without removing earlier assignments for the same tag, unlike addAll.
    */
   public void addTagAssignment(final TagAssignment tagAssignment) {
      tagAssignments.add(tagAssignment);
   }

   /**
    * For each tag, drops every existing assignment with an equal tag and appends a new one stamped
    * with the current time. The tag then appears once, at the end: with tags [a, b], addAll(a)
    * gives [b, a] and a gets a fresh timestamp.
    */
   @Override
   public void addAll(MediaItemId... tags) {
      for (MediaItemId tag : tags) {
         tagAssignments.removeAll(findTagAssignments(tag));
         tagAssignments.add(new TagAssignment(tag, System.currentTimeMillis()));
      }
   }

   @Override
   public void add(MediaItemId tag) {
      tagAssignments.removeAll(findTagAssignments(tag));
   }

   /**
    * The program's tag editor reaches the tags through TrackList: addItems adds as addAll does.
    */
   @Override
   public void addItems(MediaItemId... tags) {
      addAll(tags);
   }

   /**
    * TrackList's addItem is the tag editor's remove, as add is here.
    */
   @Override
   public void addItem(MediaItemId tag) {
      add(tag);
   }

   /**
    * TagAssignment has no setters, so the copied list cannot be used to change the stored
    * assignments.
    */
   public List<TagAssignment> getTagAssignments() {
      return new ArrayList<>(tagAssignments);
   }

   /**
    * Returns a new list of tags in assignment order; a tag appears twice if addTagAssignment
    * stored it twice.
    */
   @Override
   public List<MediaItemId> getItems() {
      return Lists.newArrayList(Iterables.transform(tagAssignments, new Function<TagAssignment, MediaItemId>() {
         @Override
         public MediaItemId apply(TagAssignment input) {
            return input.getTag();
         }
      }));
   }

   /**
    * Iterables.filter is a lazy view over tagAssignments, so the matches are copied into a list
    * before the callers' removeAll changes that same list. removeAll then matches by TagAssignment
    * identity, which works because the found objects are the stored ones.
    */
   private List<TagAssignment> findTagAssignments(final MediaItemId tag) {
      return Lists.newArrayList(Iterables.filter(tagAssignments, new Predicate<TagAssignment>() {

         @Override
         public boolean apply(final TagAssignment input) {
            return input.getTag().equals(tag);
         }
      }));
   }

   public List<Marker> getMarkers() {
      return new ArrayList<>(markers);
   }

   /**
    * Returns a new list with the matching markers in their sorted order; an empty list if none
    * match.
    */
   public List<Marker> findMarkers(final Predicate<? super Marker> predicate) {
      List<Marker> markers2 = new ArrayList<>();
      Iterables.addAll(markers2, Iterables.filter(markers, predicate));
      return markers2;
   }

   /**
    * Sorting the whole list after every insertion is what keeps markers ordered for getMarkers,
    * findMarkers and merge.
    */
   public void addMarker(final Marker marker) {
      markers.add(marker);
      Collections.sort(markers);
   }

   /**
    * Relies on Marker.equals and removes only the first match.
    */
   public void removeMarker(final Marker marker) {
      markers.remove(marker);
   }

   /**
    * Uses MetadataOptions.createDefault() for every field decision.
    */
   public void mergeFrom(final DescriptiveMetaData other) {
      merge(other, MetadataOptions.createDefault());
   }

   /**
    * Handles only the fields whose flags are set. Text fields treat null or "" as empty, rating
    * treats UNRATED as empty, and the display-frame timecode treats only null as empty; each goes
    * through mergeFieldIf. Markers, tags and user data follow their own rules below and ignore
    * copyEmptyValues and overwriteExisting.
    */
   public void merge(@Nonnull DescriptiveMetaData other, @Nonnull MetadataOptions flags) {
      if (flags.isMergeTitle()) {
         mergeField(other, flags, DescriptiveMetaData::getTitle, DescriptiveMetaData::setTitle);
      }

      if (flags.isMergeDescription()) {
         mergeField(other, flags, DescriptiveMetaData::getDescription, DescriptiveMetaData::setDescription);
      }

      if (flags.isMergeRating()) {
         mergeFieldIf(other, flags, Rating.UNRATED::equals, DescriptiveMetaData::getRating, DescriptiveMetaData::setRating);
      }

      if (flags.isMergeScene()) {
         mergeField(other, flags, DescriptiveMetaData::getScene, DescriptiveMetaData::setScene);
      }

      if (flags.isMergeShot()) {
         mergeField(other, flags, DescriptiveMetaData::getShot, DescriptiveMetaData::setShot);
      }

      if (flags.isMergeTake()) {
         mergeField(other, flags, DescriptiveMetaData::getTake, DescriptiveMetaData::setTake);
      }

      if (flags.isMergeAngle()) {
         mergeField(other, flags, DescriptiveMetaData::getAngle, DescriptiveMetaData::setAngle);
      }

      if (flags.isMergeCamera()) {
         mergeField(other, flags, DescriptiveMetaData::getCamera, DescriptiveMetaData::setCamera);
      }

      if (flags.isMergeReel()) {
         mergeField(other, flags, DescriptiveMetaData::getReel, DescriptiveMetaData::setReel);
      }

      if (flags.isMergeCameraLut()) {
         mergeField(other, flags, DescriptiveMetaData::getCameraLut, DescriptiveMetaData::setCameraLut);
      }

      if (flags.isMergeCreativeLut()) {
         mergeField(other, flags, DescriptiveMetaData::getCreativeLut, DescriptiveMetaData::setCreativeLut);
      }

      // In and out points move only as a pair, so a range is never half copied. Without
      // overwriteExisting this range must be empty, and without copyEmptyValues other must have a
      // point set.
      if (flags.isMergeInPoint() && flags.isMergeOutPoint()) {
         if (flags.isOverwriteExisting() || (getInPoint() == null && getOutPoint() == null)) {
            if (flags.isCopyEmptyValues() || other.getInPoint() != null || other.getOutPoint() != null) {
               this.setInPoint(other.getInPoint());
               this.setOutPoint(other.getOutPoint());
            }
         }
      }

      if (flags.isMergeMarkers()) {
         // copy markers
         BiPredicate<Marker, Marker> markerPredicate = (first, second) -> {
            return (first.getType().equals(second.getType())
                  && TextUtils.compareNullableIgnoreCase(first.getTitle(), second.getTitle(), false) == 0
                  && first.compareTimeline(second) == 0);
         };
         // Both loops iterate over getMarkers copies, so removeMarker and addMarker can change the
         // live list without breaking the iteration. Each matching marker here is replaced by one
         // built from it with other's description.
         other.getMarkers().forEach(otherMarker -> {
            getMarkers().stream().filter(thisMarker -> markerPredicate.test(thisMarker, otherMarker)).forEach(thisMarker -> {
               removeMarker(thisMarker);
               addMarker(new MarkerBuilder(thisMarker).setDescription(otherMarker.getDescription()).build());
            });
            // Only when nothing here matches after the replacement step is other's marker added,
            // as the same instance and not through copy().
            if (getMarkers().stream().filter(thisMarker -> markerPredicate.test(thisMarker, otherMarker)).count() == 0L) {
               addMarker(otherMarker);
            }
         });
      }

      if (flags.isMergeTags()) {
         // copy tags
         other.getItems().forEach(it -> { this.addAll(it); });
      }

      if (flags.isMergeMediaId()) {
         mergeField(other, flags, DescriptiveMetaData::getMediaId, DescriptiveMetaData::setMediaId);
      }

      if (flags.isMergeEncoder()) {
         mergeField(other, flags, DescriptiveMetaData::getEncoder, DescriptiveMetaData::setEncoder);
      }

      if (flags.isMergeEncodingRunInfo()) {
         mergeField(other, flags, DescriptiveMetaData::getEncodingRunInfo, DescriptiveMetaData::setEncodingRunInfo);
      }

      if (flags.isMergeDisplayFrameTimecode()) {
         mergeFieldIf(other, flags, Objects::isNull, DescriptiveMetaData::getDisplayFrameTimecode, DescriptiveMetaData::setDisplayFrameTimecode);
      }

      if (flags.isMergeUserData()) {
         // Keys present in both maps take other's value whether or not overwriteExisting is set.
         other.getUserData().forEach(this::putUserValue);
      }
   }

   /**
    * Covers the String fields, where null or "" counts as empty.
    */
   private boolean mergeField(DescriptiveMetaData other, MetadataOptions flags, Function<DescriptiveMetaData, String> getter,
         BiConsumer<DescriptiveMetaData, String> setter) {
      return mergeFieldIf(other, flags, Strings::isNullOrEmpty, getter, setter);
   }

   /**
    * The predicate decides what counts as empty. Other's value is copied when it is not empty, or
    * copyEmptyValues is set, and this value is empty, or overwriteExisting is set. For example,
    * this "A" and other "B" with no flags stays "A", while this null becomes "B". Returns true when
    * the value was set.
    */
   private <T> boolean mergeFieldIf(DescriptiveMetaData other, MetadataOptions flags, Predicate<T> predicate, Function<DescriptiveMetaData, T> getter,
         BiConsumer<DescriptiveMetaData, T> setter) {
      // source holds this instance's value and target the other's; the setter always writes target
      // into this.
      T source = getter.apply(this);
      T target = getter.apply(other);

      // With both copyEmptyValues and overwriteExisting set, this "A" and other "" gives "": every
      // selected field then mirrors other, including its empty values.
      if (flags.isCopyEmptyValues() || !predicate.apply(target)) {
         if (flags.isOverwriteExisting() || predicate.apply(source)) {
            setter.accept(this, target);
            return true;
         }
      }

      return false;
   }

   /**
    * Only the map is copied; the value objects are shared with this instance.
    */
   public Map<String, Object> getUserData() {
      return new TreeMap<>(userData);
   }

   /**
    * Lists every field except alias, label and userData, and adds contextInfo only when it is set.
    */
   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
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
      builder.append(", cameraLut=");
      builder.append(cameraLut);
      builder.append(", creativeLut=");
      builder.append(creativeLut);
      builder.append(", tagAssignments=");
      builder.append(tagAssignments);
      builder.append(", markers=");
      builder.append(markers);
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
      if (contextInfo != null) {
         builder.append(", contextInfo=");
         builder.append(contextInfo);
      }
      builder.append("]");
      return builder.toString();
   }

   public Object getUserValue(final String key) {
      // Throws NullPointerException for a null key before the map is read.
      Preconditions.checkNotNull(key);
      return userData.get(key);
   }

   public void putUserValue(String key, Object value) {
      Preconditions.checkNotNull(key);
      userData.put(key, value);
   }

   public ContextInfo getContextInfo() {
      return contextInfo;
   }

   public void setContextInfo(final ContextInfo contextInfo) {
      this.contextInfo = contextInfo;
   }

   /**
    * Checks fields only against null, so an empty-string title makes the object non-empty. alias,
    * label and contextInfo are not checked, so an instance with only those set still counts as
    * empty.
    */
   public boolean isEmpty() {
      return mediaId == null && title == null && description == null && scene == null && shot == null && take == null
            && angle == null && camera == null && reel == null && encoder == null && encodingRunInfo == null && inPoint == null
            && outPoint == null && displayFrameTimecode == null && cameraLut == null && creativeLut == null && tagAssignments.isEmpty()
            && markers.isEmpty() && userData.isEmpty() && version == 0L && startTimecode == null && endTimecode == null
            && lastModified == null && rating == Rating.UNRATED;
   }

   /**
    * Keeps a URL, a date that may be null, and a long encode time, all set once in the
    * constructor.
    */
   public static class ContextInfo {

      private final URL url;

      private final Date date;

      private final long encodeTime;

      public ContextInfo(final URL url, final Date date, final long encodeTime) {
         super();
         this.url = url;
         this.date = date;
         this.encodeTime = encodeTime;
      }

      public URL getUrl() {
         return url;
      }

      @Nullable
      public Date getDate() {
         return date;
      }

      public long getEncodeTime() {
         return encodeTime;
      }
   }

}
