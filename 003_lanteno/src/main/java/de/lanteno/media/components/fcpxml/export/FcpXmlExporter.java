/*
 * Builds one fcpxml document from a stream of processing callbacks and writes it to the source
 * file when the result is requested. onStart must run first: it creates the document and the
 * single event that every clip goes into. Each item then passes through a record callback, which
 * creates the clip (plus audio tracks for AV and audio records), then onKeyFrame for each marker,
 * then onItemProcessed, which adds item-wide metadata, keywords and ratings and clears the
 * per-item fields. getResult encodes the whole document at the end.
 */
package de.lanteno.media.components.fcpxml.export;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.apple.fcpxml.Clip2;
import de.lanteno.apple.fcpxml.Event;
import de.lanteno.apple.fcpxml.FcpxmlCodec;
import de.lanteno.apple.fcpxml.FcpxmlDocument;
import de.lanteno.apple.fcpxml.ImportOption;
import de.lanteno.apple.fcpxml.Keyword;
import de.lanteno.apple.finalcut.fcpxml.Marker2;
import de.lanteno.apple.finalcut.fcpxml.Rating;
import de.lanteno.apple.fcpxml.TimeCodec;
import de.lanteno.apple.fcpxml.TimeRange;
import de.lanteno.base.Version;
import de.lanteno.content.Folder;
import de.lanteno.content.Path2;
import de.lanteno.media.av.ChannelLayout2;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.stream.AudioStream;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.MediaInfo;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.i18n.Translator;
import de.lanteno.media.components.metadata.ClipRating;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.components.metadata.MediaMarker;
import de.lanteno.media.components.extraction.ProcessingListener.ContentRecord;
import de.lanteno.media.components.metadata.extraction.records.MediaContentRecord;
import de.lanteno.media.components.extraction.ProcessingListener.PictureContentRecord;
import de.lanteno.media.components.sources.MetadataSource;
import de.lanteno.media.components.sources.RelativeUris;
import de.lanteno.media.components.index.VolumeService;
import de.lanteno.media.isom.boxes.HDLR;
import de.lanteno.media.isom.boxes.TRAK;
import de.lanteno.media.isom.BoxMatchers;
import de.lanteno.media.isom.IsomFile;

import jakarta.inject.Inject;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.util.List;

import lombok.SneakyThrows;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcpXmlExporter extends MetadataSource<FcpXmlExportOptions> {

    /**
     * Document created in onStart and encoded by writeXml; it stays null until onStart has run.
     */
    private FcpxmlDocument builder;
    /**
     * Copied into the document only in onStart, so it must be set before onStart to have any
     * effect.
     */
    private boolean includeAssets = false;
    /**
     * Event created in onStart; every clip of the run is added to it.
     */
    private Event event;
    /**
     * Record of the item being processed; it is null between items and stays null when the record
     * was skipped as rejected, which turns the later per-item callbacks into no-ops.
     */
    private ContentRecord currentRecord;
    /**
     * True only after an AV or audio record with media info; picture records never set it, so they
     * get no markers and use the default duration.
     */
    private boolean hasMeta;
    /**
     * True when an MP4 or MOV file has an rtmd box in its meta track; marker, favorite and audio
     * times are then used without adding the file's start timecode.
     */
    private boolean rtmdTimecode;
    /**
     * Clip being filled for the current item; cleared by reset after every item.
     */
    private Clip2 clipWriter;
    private final VolumeService volumeService;
    private Logger log = LoggerFactory.getLogger(FcpXmlExporter.class);

    @Inject
    public FcpXmlExporter(VolumeService volumeService) {
        this.volumeService = volumeService;
    }

    public void setIncludeAssets(boolean includeAssets) {
        this.includeAssets = includeAssets;
    }

    public FcpxmlDocument getBuilder() {
        return builder;
    }

    /**
     * Builds the import options first: the copy-assets flag is added only for fcpxml version 1.5
     * or later (a 1.4 document gets none), and the library location only when one is set, as an
     * ASCII URI.
     */
    @Override
    public void onStart(List assets, List clips) {

        List<ImportOption> options = Lists.newArrayList();
        if (getOptions().getFcpxmlVersion().getVersion().isAtLeast(Version.parse("1.5"))) {
            options.add(new ImportOption(ImportOption.Key.COPY_ASSETS, getOptions().isCopyAssets() ? "1" : "0"));
        }
        if (getOptions().getLibraryLocation() != null) {
            options.add(new ImportOption(ImportOption.Key.LIBRARY_LOCATION, getOptions().getLibraryLocation().toURI().toASCIIString()));
        }

        builder = new FcpxmlDocument(getOptions().getFcpxmlVersion(), options.toArray(new ImportOption[0]));
        builder.setIncludeAssets(includeAssets);
        event = builder.addEvent(getOptions().getEventName());
    }

    @Override
    public void onAVRecord(MediaContentRecord contentRecord) {
        loadRecord(contentRecord);
    }

    @Override
    public void onAudioRecord(MediaContentRecord contentRecord) {
        loadRecord(contentRecord);
    }

    @Override
    public void onPictureRecord(PictureContentRecord contentRecord) {
        DescriptiveMetaData metaData = contentRecord.getMetaData();
        // A record without metadata is never ignored; one rated REJECTED is dropped unless
        // rejected items are included.
        boolean ignore = metaData != null && !getOptions().isIncludeRejected() && metaData.getRating().equals(ClipRating.REJECTED);
        if (!ignore) {
            currentRecord = contentRecord;
            MediaInfo mediaInfo = contentRecord.getMediaInfo();

            if (mediaInfo != null) {
                // Media URIs are resolved against the output file's folder when relative-to-output
                // is set, otherwise with a null base.
                clipWriter = TimeCodec.createClip(currentRecord.getItem(), mediaInfo, event, RelativeUris.resolve(
                        getOptions().getUriMode(), getOptions().isRelativeToOutput() ? getSourceFile().getParentFile().toURI() : null, contentRecord.getItem()), false);
            } else {
                log.warn("No meta data found for current content record {}", this.currentRecord);
            }
        }
    }

    @Override
    public void onKeyFrame(MediaMarker marker, MediaBuffer currentFrame, MediaBuffer nextFrame) {

        if (currentRecord != null && hasMeta) {
            MediaFile meta = (MediaFile) currentRecord.getMediaInfo();
            RationalTime frameTs = rtmdTimecode ? marker.getStart() : TimeCodec.applyStartTimecode(marker.getStart(), meta);
            frameTs = TimeCodec.toFrameTime(frameTs, meta);

            RationalTime duration = TimeCodec.getFrameDuration(meta);

            RationalTime markerDuration = TimeCodec.toFrameTime(marker.getDuration(), meta);
            String markerName = Strings.nullToEmpty(marker.getName());
            String markerDescription = marker.getDescription();

            if (marker.getType().equals("default")) {
                // Taking the maximum with one frame's duration keeps markers visible: a marker of
                // zero duration is written one frame long.
                clipWriter.addMarker(new Marker2(frameTs, RationalTime.max(markerDuration, duration), markerName, markerDescription));
            } else if (marker.getType().equals("subclip")) {
                if (getOptions().isSubclipsAsKeywords()) {
                    // An empty or missing marker name falls back to the translated "Media.Subclip"
                    // label.
                    String keywordName = Strings.isNullOrEmpty(markerName) ? Translator.translate("Media.Subclip") : markerName;
                    clipWriter.addKeyword(new Keyword(frameTs, markerDuration, keywordName, markerDescription));
                }
                // Subclip favorites are written only for clips that are not rejected and only when
                // subclips-as-favorites is on; rejected clips instead get one reject rating over
                // the whole range in onItemProcessed.
                if (!isRejected() && hasSubclip()) {
                    Rating rating = new Rating(frameTs, markerDuration, Rating.RatingKind.FAVORITE, markerDescription);
                    rating.setName(markerName);
                    clipWriter.addRating(rating);
                }
            }
        }
    }

    @Override
    public void onItemProcessed() {
        if (currentRecord != null && clipWriter != null) {

            DescriptiveMetaData metaData = currentRecord.getMetaData();
            if (metaData != null) {

                // The title replaces the clip name only when it is non-empty; otherwise the name
                // createClip gave stays.
                if (!Strings.isNullOrEmpty(metaData.getTitle())) {
                    clipWriter.setName(metaData.getTitle());
                }
                clipWriter.setDescription(metaData.getDescription());
                clipWriter.setReel(metaData.getReel());
                clipWriter.setScene(metaData.getScene());
                clipWriter.setTake(metaData.getTake());
                clipWriter.setCameraName(metaData.getCamera());
                clipWriter.setDescription(metaData.getDescription());
                clipWriter.setCameraAngle(metaData.getAngle());
                // The scene is written to the asset as well as to the clip.
                clipWriter.getAsset().setScene(metaData.getScene());
            }

            RationalTime rangeDuration;
            // Item-wide keywords and ratings span the trim range if one exists, else the whole
            // clip; items without media info use the default duration.
            if (hasMeta) {
                if (clipWriter.getTrimRange() != null) {
                    rangeDuration = clipWriter.getTrimRange().getDuration();
                } else {
                    rangeDuration = clipWriter.getDuration();
                }
            } else {
                rangeDuration = TimeCodec.DEFAULT_DURATION;
            }
            RationalTime rangeOffset = TimeCodec.getStart(clipWriter);

            if (metaData != null && getOptions().isExportKeywords()) {
                metaData.getKeywords().forEach((keyword) -> {
                    clipWriter.addKeyword(new Keyword(rangeOffset, rangeDuration, keyword.getValue(), null));
                });
            }

            // Without a root, one keyword is added: the name of the item folder's parent as
            // returned by the volume service. With a root, the item path must equal the root or
            // lie below it, otherwise an IllegalArgumentException is thrown.
            if (getOptions().isFolderKeywords()) {

                Folder folder = currentRecord.getItem().getFolder();
                Path2 folderPathKeywords = currentRecord.getItem().getLocation().getPath();

                if (getOptions().getFolderKeywordRoot() == null) {
                    String parentFolderKeyword = volumeService.getParentFolder(folder).getName();
                    clipWriter.addKeyword(new Keyword(rangeOffset, rangeDuration, parentFolderKeyword, null));
                } else {
                    Preconditions.checkArgument(getOptions().getFolderKeywordRoot().isAncestorOf(folderPathKeywords)
                            || getOptions().getFolderKeywordRoot().equals(folderPathKeywords), "Folder keyword root " + getOptions().getFolderKeywordRoot() + " is no ancestor of item " + currentRecord.getItem());
                    // An empty root adds the item root's name and then every path segment as
                    // keywords.
                    if (getOptions().getFolderKeywordRoot().getLength() == 0) {
                        String rootName = currentRecord.getItem().getRoot().getName();
                        clipWriter.addKeyword(new Keyword(rangeOffset, rangeDuration, rootName, null));
                        folderPathKeywords.forEach((keyword) -> {
                            clipWriter.addKeyword(new Keyword(rangeOffset, rangeDuration, keyword, null));
                        });
                    } else {
                        // The sub-path starts one index before the root's length and ends at the
                        // path length; a root of length 2 with a path of length 4 gives subPath(1,
                        // 4).
                        folderPathKeywords.subPath(getOptions().getFolderKeywordRoot().getLength() - 1, folderPathKeywords.getLength()).forEach((keyword) -> {
                            clipWriter.addKeyword(new Keyword(rangeOffset, rangeDuration, keyword, null));
                        });
                    }
                }
            }

            // At most one item-wide rating is written, in priority order: reject, then the
            // favorite range, then the rating threshold. Subclip favorites from onKeyFrame
            // suppress the last two.
            if (isRejected()) {
                clipWriter.addRating(new Rating(rangeOffset, rangeDuration, Rating.RatingKind.REJECT, null));
            } else if (!hasSubclip() && hasFavoriteRange() && hasMeta) {

                // metaData is non-null here because hasFavoriteRange returned true.
                RationalTime favoriteStart = metaData.getFavoriteStart();
                RationalTime favoriteDuration = metaData.getFavoriteEnd().subtract(favoriteStart);
                MediaFile meta = (MediaFile) currentRecord.getMediaInfo();

                // With a trim range, one frame's duration is added to the favorite length before
                // it is snapped to frame time.
                if (clipWriter.getTrimRange() != null) {
                    favoriteDuration = TimeCodec.toFrameTime(favoriteDuration.add(TimeCodec.getFrameDuration(meta)), meta);
                }

                // The favorite start is shifted by the start timecode unless rtmd timecode was
                // found, then snapped to frame time.
                clipWriter.addRating(new Rating(TimeCodec.toFrameTime(rtmdTimecode ? favoriteStart : TimeCodec.applyStartTimecode(favoriteStart, meta), meta), favoriteDuration, Rating.RatingKind.FAVORITE, null));

            } else if (!hasSubclip() && meetsRatingThreshold()) {
                clipWriter.addRating(new Rating(rangeOffset, rangeDuration, Rating.RatingKind.FAVORITE, null));
            }
        }

        reset();
    }

    @Override
    public void onCancel() {
        if (getSourceFile() != null && getSourceFile().exists()) {
            getSourceFile().delete();
        }
    }

    @Override
    public Object getResult() {
        return writeXml();
    }

    @SneakyThrows
    public Void writeXml() {

        if (getSourceFile() != null) {

            FcpxmlCodec xmlCodec = new FcpxmlCodec();
            try (FileOutputStream outputStream = new FileOutputStream(getSourceFile())) {

                Format format = Format.getPrettyFormat();
                format.setOmitDeclaration(true);
                XMLOutputter outputter = new XMLOutputter(format);
                outputter.output(xmlCodec.encode(builder), new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")));
            }
        }

        return null;
    }

    private void loadRecord(MediaContentRecord contentRecord) {

        // skip rejected items unless rejected items are to be included
        DescriptiveMetaData metaData = contentRecord.getMetaData();
        boolean ignore = metaData != null && !getOptions().isIncludeRejected() && metaData.getRating().equals(ClipRating.REJECTED);
        if (!ignore) {
            currentRecord = contentRecord;

            MediaFile meta = contentRecord.getMediaInfo();
            hasMeta = meta != null;
            if (hasMeta) {

                // rtmd detection is tried only for MP4 and MOV containers; other formats keep
                // rtmdTimecode false.
                boolean supportsRtmdTimecode = Sets.newHashSet(ContainerFormat.MP4, ContainerFormat.MOV).contains(meta.getContainerFormat());
                if (supportsRtmdTimecode) {
                    // Parses the item as an ISO media file, finds a track whose handler type is
                    // META and looks for an rtmd box inside it; any failure is logged and leaves
                    // rtmdTimecode false.
                    try (ReadableByteChannel byteChannel = contentRecord.getItem().openChannel()) {
                        IsomFile isomFile = new IsomFile();
                        isomFile.read((SeekableByteChannel) byteChannel);
                        TRAK metaTrack = (TRAK) isomFile.findBox(BoxMatchers.typeSequenceMatcher(HDLR.HandlerTypes.META));
                        rtmdTimecode = metaTrack != null && metaTrack.find((Predicate) BoxMatchers.pathMatcher(new String[]{"rtmd"})) != null;
                    } catch (Exception ex) {
                        log.warn("Failed to check for rtmd-type timecode", ex);
                    }
                }

                clipWriter = TimeCodec.createClip(contentRecord.getItem(), meta, event, RelativeUris.resolve(
                        getOptions().getUriMode(), getOptions().isRelativeToOutput() ? getSourceFile().getParentFile().toURI() : null, contentRecord.getItem()), rtmdTimecode);
                // Audio tracks are added after createClip because addTracks writes into
                // clipWriter.
                addTracks(meta, rtmdTimecode);
            } else {
                log.warn("No meta data found for current content record {}", contentRecord);
            }
        }
    }

    private void addTracks(MediaFile mediaFile, boolean rtmdTimecode) {
        // Adds one audio track per stream, tagged with the stream index. Its start is the stream
        // start minus the file start, shifted by the start timecode unless rtmd timecode was
        // found, and converted to audio time.
        List<AudioStream> audioStreams = mediaFile.getAudioStreams();
        if (audioStreams != null) {

            audioStreams.forEach((stream) -> {
                // The audio offset is the stream start minus the file start, in seconds.
                RationalTime startPtsOfStream = stream.getStartTime().subtract(mediaFile.getStartTime());
                // A stream starting 0.00005 s after the file, or 0.02 s before it, is given offset
                // zero.
                if (startPtsOfStream.toSeconds() < 0.0001d) {
                    // negligible or negative offsets count as zero
                    startPtsOfStream = RationalTime.ZERO;
                }
                TimeRange trackTimeRange = new TimeRange(TimeCodec.toAudioTime(rtmdTimecode ? startPtsOfStream
                        : TimeCodec.applyStartTimecode(startPtsOfStream, mediaFile), mediaFile), stream.getStreamIndex());
                MediaFormat audioFormat = stream.getFormat();
                trackTimeRange.setLayout(toAudioLayout(audioFormat));
                for (int i = 0; i < audioFormat.getChannels().size(); i++) {
                    // Channel roles are numbered from 1, so the channel at list index 0 sets role
                    // 1.
                    trackTimeRange.setChannelRole(i + 1, toAudioChannel((ChannelType) audioFormat.getChannels().get(i)));
                }
                clipWriter.addAudioTrack(trackTimeRange);
            });
        }
    }

    private TimeRange.ChannelRole toAudioChannel(ChannelType audioChannel) {
        // Back channels map to the surround roles; every channel type not listed, side channels
        // included, maps to OTHERS.
        switch (audioChannel) {
            case FRONT_LEFT:
                return TimeRange.ChannelRole.LEFT;
            case FRONT_RIGHT:
                return TimeRange.ChannelRole.RIGHT;
            case FRONT_CENTER:
                return TimeRange.ChannelRole.CENTER;
            case LOW_FREQUENCY:
                return TimeRange.ChannelRole.LOW_FREQUENCY_EFFECTS;
            case BACK_LEFT:
                return TimeRange.ChannelRole.LEFT_SURROUND;
            case BACK_RIGHT:
                return TimeRange.ChannelRole.RIGHT_SURROUND;
            default:
                return TimeRange.ChannelRole.OTHERS;
        }
    }

    private TimeRange.ChannelLayout toAudioLayout(MediaFormat audioFormat) {
        // The stream format is compared with layout constants. Both 5.1 variants give SURROUND,
        // and anything else, such as a quad layout, gives UNSPECIFIED.
        if (audioFormat.equals(ChannelLayout2.MONO_1_0)) {
            return TimeRange.ChannelLayout.MONO;
        } else if (audioFormat.equals(ChannelLayout2.STEREO_2_0)) {
            return TimeRange.ChannelLayout.STEREO;
        } else if (audioFormat.equals(ChannelLayout2.SURROUND_5_1) || audioFormat.equals(ChannelLayout2.SIDE_5_1)) {
            return TimeRange.ChannelLayout.SURROUND;
        } else {
            return TimeRange.ChannelLayout.UNSPECIFIED;
        }
    }

    private boolean isRejected() {
        DescriptiveMetaData metaData = currentRecord.getMetaData();
        // Comparing from the constant side means a null rating counts as not rejected instead of
        // failing.
        return metaData != null && ClipRating.REJECTED.equals(metaData.getRating());
    }

    private boolean hasSubclip() {
        DescriptiveMetaData metaData = currentRecord.getMetaData();
        // True only when subclips-as-favorites is on and at least one subclip marker exists; this
        // makes subclip ratings replace any item-wide favorite.
        return getOptions().isSubclipsAsFavorites() && metaData != null && metaData.getMarkers(MarkerPredicates.byType("subclip")).size() > 0;
    }

    private boolean hasFavoriteRange() {
        DescriptiveMetaData metaData = currentRecord.getMetaData();
        // Both favorite bounds must be present; a start without an end yields no favorite-range
        // rating.
        return getOptions().isFavoriteRange() && metaData != null && metaData.getFavoriteStart() != null
                && metaData.getFavoriteEnd() != null;
    }

    private boolean meetsRatingThreshold() {
        DescriptiveMetaData metaData = currentRecord.getMetaData();
        // The comparison is inclusive: with a threshold value of 3, a rating of value 3 qualifies.
        return getOptions().isRatingAsFavorite() && metaData != null && metaData.getRating().getValue() >= getOptions().getFavoriteRatingThreshold().getValue();

    }

    /**
     * Clears only per-item state; builder and event persist for the rest of the run.
     */
    private void reset() {
        currentRecord = null;
        hasMeta = false;
        rtmdTimecode = false;
        clipWriter = null;
    }
}
