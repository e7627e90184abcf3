/*
 * Builds a Final Cut Pro XML project from media records and writes it to the export file.
 * onItemsChanged must run first, because it creates the Project and the event group that every
 * clip is attached to. For each item, handleRecord (through onLoaded or onFailed) or onEvent
 * creates a clip and keeps per-item state in fields. onTrackChanged then turns markers into
 * markers, keywords and ratings, and onStart adds descriptive metadata, folder keywords and a
 * whole-clip or in/out rating before reset clears that state. getResult serializes the accumulated
 * Project, and onFinish deletes the output file if it exists.
 */
package de.lanteno.media.components.export.fcpxml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.lanteno.apple.clip.AudioTrack;
import de.lanteno.apple.clip.ChannelRole;
import de.lanteno.apple.clip.ClipFactory;
import de.lanteno.apple.fcpxml.SequenceGroup;
import de.lanteno.apple.fcpxml.Project;
import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.clip.FcpxmlCodec;
import de.lanteno.apple.fcpxml.SettingEntry;
import de.lanteno.apple.fcpxml.SettingKey;
import de.lanteno.apple.clip.KeywordClip;
import de.lanteno.apple.clip.PlainRange;
import de.lanteno.apple.clip.RatedRange;
import de.lanteno.base.Version;
import de.lanteno.content.FsPath;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.media.components.metadata.ContainerResult;
import de.lanteno.media.components.metadata.ContentRecord;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.components.metadata.PictureRecord;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.export.ExportProvider;
import de.lanteno.media.components.export.UriPaths;
import de.lanteno.media.isom.BoxQuery;
import de.lanteno.media.isom.MovieFile;
import de.lanteno.media.isom.boxes.HandlerTypes;
import de.lanteno.media.isom.boxes.TRAK;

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

/**
 * Per-item fields stay valid only from clip creation until reset(), while document and eventGroup
 * persist across items.
 */
public class FcpXmlExporter extends ExportProvider {

    private Project document;
    /**
     * Read only when onItemsChanged builds the Project, so changing it afterwards does not reach
     * an already built Project.
     */
    private boolean copyAssets = false;
    private SequenceGroup eventGroup;
    private ContentRecord contentRecord;
    private boolean hasMetadata;
    /**
     * True when an MP4 or QuickTime file has a timecode track holding an rtmd box; timestamps are
     * then converted to the timeline directly instead of through ClipFactory.offsetOf.
     */
    private boolean hasRtmdTimecode;
    /**
     * Clip for the current item; it is null before a clip is created and after reset(), which
     * onStart checks.
     */
    private Clip eventWriter;

    private Logger logger = LoggerFactory.getLogger(FcpXmlExporter.class);

    public void setCopyAssets(boolean copyAssets) {
		this.copyAssets = copyAssets;
	}

	public Project getDocument() {
		return document;
	}

	@Override
    public void onItemsChanged(List added, List removed) {
        List<SettingEntry> importOptions = Lists.newArrayList();
        // COPY_ASSETS is only added for format version 1.5 or later, and its value is "1" or "0"
        // taken from the include-markers option.
        if (((ExportOptions) getItem()).getFormatVersion().get().getVersion().isAtLeast(Version.parse("1.5"))) {
        	importOptions.add(new SettingEntry(SettingKey.COPY_ASSETS, ((ExportOptions) getItem()).getIncludeMarkers().get() ? "1" : "0"));
		}
        if (((ExportOptions) getItem()).getOutputFile().get() != null) {
            // The library location is the output file as an ASCII URI string and is left out when
            // no output file is set.
            importOptions.add(new SettingEntry(SettingKey.LIBRARY_LOCATION, ((ExportOptions) getItem()).getOutputFile().get().toURI().toASCIIString()));
        }
        // Each call replaces the Project and event group, so clips created earlier do not appear
        // in the written XML.
        document = new Project(((ExportOptions) getItem()).getFormatVersion().get(), importOptions.toArray(new SettingEntry[0]));
        document.setCopyAssets(copyAssets);
        // Event named by the title option; every clip created by ClipFactory.createClip is
        // attached to this group.
        eventGroup = document.getEvent(((ExportOptions) getItem()).getTitle().get());
    }

    @Override
    public void onLoaded(ContainerResult result) {
        handleRecord(result);
    }

    @Override
    public void onFailed(ContainerResult result) {
        handleRecord(result);
    }

    @Override
    public void onEvent(PictureRecord record) {
        DescriptiveMetaData metaData = record.getDescriptiveMetaData();
        // An item is kept when it has no descriptive metadata, when the ignore-subclips option is
        // set, or when its rating is anything but REJECTED.
        boolean isIncluded =
                metaData == null
                        || ((ExportOptions) getItem()).getIgnoreSubclips().get() || !metaData.getRating().equals(Rating.REJECTED);

        if (isIncluded) {
            contentRecord = record;
            StreamPair streamPair = record.getMetaData();
            if (streamPair != null) {
                // The URI comes from the destination root plus, when flatten-bins is set, the
                // output file's parent directory (otherwise null). This path always passes false
                // for rtmd timecode, adds no audio tracks, and does not touch hasMetadata.
                eventWriter = ClipFactory.createClip(contentRecord.getContent(), streamPair, eventGroup,
                        UriPaths.resolveUri(((ExportOptions) getItem()).getDestinationRoot().get(), ((ExportOptions) getItem()).getFlattenBins().get() ? getFile().getParentFile().toURI() : null, record.getContent()), false);
            } else {
                logger.warn( "No meta data found for current content record {}", contentRecord);
            }
        }
    }

    @Override
    public void onTrackChanged(Marker marker, MediaBuffer from, MediaBuffer to) {
        // Returns early when no item is current or its container had no metadata, because the
        // conversions below need the container.
        if (contentRecord == null || !hasMetadata) return;

        MediaContainer container = (MediaContainer) contentRecord.getMetaData();
        // With rtmd timecode the marker timestamp goes straight to timeline units; otherwise it is
        // first made relative to the container with offsetOf.
        TimeValue markerOffset = ClipFactory.toTimeline(hasRtmdTimecode ? marker.getTimestamp() : ClipFactory.offsetOf(marker.getTimestamp(), container), container);
        TimeValue assetStart = ClipFactory.containerStart(container);
        TimeValue markerDuration = ClipFactory.toTimeline(marker.getDuration(), container);
        String markerTitle = Strings.nullToEmpty(marker.getTitle());
        String markerNote = marker.getDescription();
        // Types other than "default" and "subclip" add nothing. A default marker's length is the
        // larger of its converted duration and the container start.
        if (marker.getType().equals("default")) {
        	// A default marker lasts at least one frame, both in timeline units.
        	eventWriter.addMarker(new PlainRange(markerOffset, TimeValue.max(markerDuration, assetStart), markerTitle, markerNote));
        } else if (marker.getType().equals("subclip")) {
            if (((ExportOptions) getItem()).getIncludeRates().get()) {
                // An empty or null title falls back to the localized "Media.Subclip" text, so the
                // keyword always has a name.
                String clipName = Strings.isNullOrEmpty(markerTitle) ? Localizer.translate("Media.Subclip") : markerTitle;
                eventWriter.addKeyword(new KeywordClip(markerOffset, markerDuration, clipName, markerNote));
            }
            // Each subclip marker also becomes a FAVORITE range unless the whole item is rejected.
            if (!isRejected() && hasSubclip()) {
                RatedRange ratedRange = new RatedRange(markerOffset, markerDuration, de.lanteno.apple.clip.Rating.FAVORITE, markerNote);
                ratedRange.setTitle(markerTitle);
                eventWriter.addRating(ratedRange);
            }
        }
    }


    @Override
    public void onStart() {
    	// Without a current item or clip there is nothing to finish; reset still runs so that
    	// stale per-item state is cleared.
    	if (contentRecord == null || eventWriter == null) {
    		reset(); // avoid npe
    		return;
    	}
        DescriptiveMetaData metaData = contentRecord.getDescriptiveMetaData();
        if (metaData != null) {
            // A null or empty title leaves the clip's existing name unchanged.
            if (!Strings.isNullOrEmpty(metaData.getTitle())) {
                eventWriter.setName(metaData.getTitle());
            }
            eventWriter.setAngle(metaData.getAngle());
            eventWriter.setReel(metaData.getReel());
            eventWriter.setScene(metaData.getScene());
            eventWriter.setShot(metaData.getTake());
            eventWriter.setAngle(metaData.getAngle());
            eventWriter.setNote(metaData.getDescription());
            eventWriter.getAssetResource().setCameraName(metaData.getCamera());
        }
        // With metadata the length is the end of the video range, or the clip duration when there
        // is no video range; without metadata it is ClipFactory.DEFAULT_DURATION.
        TimeValue assetDuration = hasMetadata ? (eventWriter.getVideoRange() != null ? eventWriter.getVideoRange().getEnd() : eventWriter.getDuration()) : ClipFactory.DEFAULT_DURATION;
        TimeValue plainStart = ClipFactory.assetStart(eventWriter);
        // Each descriptive metadata item becomes a keyword that spans the whole asset.
        if (metaData != null && ((ExportOptions) getItem()).getIncludeAudio().get()) {
                metaData.getItems().forEach(item -> eventWriter.addKeyword(new KeywordClip(plainStart, assetDuration, item.getValue(), null)));
        }

        if (((ExportOptions) getItem()).getIncludeSources().get()) {
            FsPath folder = contentRecord.getContent().getPath().getParent();
            // Without a bin root, only the name of the item's parent folder becomes a keyword.
            if (((ExportOptions) getItem()).getBinRoot().get() == null) {
                eventWriter.addKeyword(new KeywordClip(plainStart, assetDuration, folder.getFileName(), null));
            } else {
                // Throws IllegalArgumentException when the parent folder is neither the bin root
                // nor inside it.
                Preconditions.checkArgument(((ExportOptions) getItem()).getBinRoot().get().isAncestorOf(folder)
                                || ((ExportOptions) getItem()).getBinRoot().get().equals(folder),
                        "Folder keyword root " + ((ExportOptions) getItem()).getBinRoot().get() + " is no ancestor of item " + contentRecord
                                .getContent());

                // An empty bin root adds the file system name and then one keyword for each
                // element of the folder path.
                if (((ExportOptions) getItem()).getBinRoot().get().size() == 0) {
                    String directoryName = contentRecord.getContent().getFileSystem().getName();
                    eventWriter.addKeyword(new KeywordClip(plainStart, assetDuration, directoryName, null));
                    folder.forEach(path -> eventWriter.addKeyword(new KeywordClip(plainStart, assetDuration, path, null)));
                } else {
                    // Starts one element before the root's end, so the root's last element is
                    // kept: a 2-element root under a 4-element folder gives subpath(1, 4), which
                    // yields three keywords.
                    folder.subpath(((ExportOptions) getItem()).getBinRoot().get().size() - 1, folder.size())
                            .forEach(path -> eventWriter.addKeyword(new KeywordClip(plainStart, assetDuration, path, null)));
                }
            }
        }

        // Only one whole-item rating is written. A rejection wins; then in/out points (when there
        // are no subclips and there is metadata); then the star threshold.
        if (isRejected()) {
            eventWriter.addRating(new RatedRange(plainStart, assetDuration, de.lanteno.apple.clip.Rating.REJECT, null));
        } else if (!hasSubclip() && hasFavoriteCandidate() && hasMetadata) {
            TimeValue inPoint = TimeValue.of(metaData.getInPoint().ticks, metaData.getInPoint().timebase);
            // The duration is the out point minus the in point in the metadata timebase, for
            // example an in point of 10 and an out point of 40 ticks give 30 ticks.
            TimeValue duration = TimeValue.of(metaData.getOutPoint().ticks, metaData.getOutPoint().timebase).minus(inPoint);
            MediaContainer container = (MediaContainer) contentRecord.getMetaData();
            if (eventWriter.getVideoRange() != null) {
                // With a video range, the container start is added before converting, so the
                // duration is measured on the clip timeline.
                duration = ClipFactory.toTimeline(duration.plus(ClipFactory.containerStart(container)), container);
            }
            // The in point is converted the same way as marker timestamps: directly with rtmd
            // timecode, otherwise through offsetOf first.
            eventWriter.addRating(new RatedRange(ClipFactory.toTimeline(hasRtmdTimecode ? inPoint : ClipFactory.offsetOf(inPoint, container), container), duration, de.lanteno.apple.clip.Rating.FAVORITE, null));
        } else if (!hasSubclip() && meetsRating()) {
            eventWriter.addRating(new RatedRange(plainStart, assetDuration, de.lanteno.apple.clip.Rating.FAVORITE, null));
        }
        // Clears the per-item state so the next item cannot write into this clip.
        reset();
    }


    @Override
    public void onFinish() {
        // Removes any file left at the output location; writeXml writes it again from the Project.
        if (getFile() != null && getFile().exists()) {
            getFile().delete();
        }
    }

    @Override
    public Object getResult() {
        return writeXml();
    }

    @SneakyThrows
    public Void  writeXml() {
        if (getFile() != null) {
        	FcpxmlCodec codec = new FcpxmlCodec();
        	try (FileOutputStream outputStream = new FileOutputStream(getFile())) {
            	XMLOutputter xmlOutput = new XMLOutputter();
                Format prettyFormat = Format.getPrettyFormat();
				prettyFormat.setOmitDeclaration(true);
				xmlOutput.setFormat(prettyFormat);
				xmlOutput.output(codec.buildDocument(document), new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")));
			}
        }
        return null;
    }

    /**
     * Shared by onLoaded and onFailed. It applies the same inclusion rule as onEvent, then records
     * whether container metadata exists, because onTrackChanged and onStart depend on it.
     */
    private void handleRecord(ContainerResult result) {
        DescriptiveMetaData metaData = result.getDescriptiveMetaData();
        boolean isIncluded =
                metaData == null
                        || ((ExportOptions) getItem()).getIgnoreSubclips().get() || !metaData.getRating().equals(Rating.REJECTED);

        if (isIncluded) {
            contentRecord = result;
            MediaContainer container = result.getMetaData();
            hasMetadata = container != null;
            if (hasMetadata) {
            	// Only MPEG-4 and QuickTime files are parsed for rtmd timecode; for other formats
            	// the flag keeps its current value, which is false after reset.
            	if (Sets.newHashSet(ContainerFormat.MPEG4, ContainerFormat.QUICKTIME).contains(container.getFormat())) {
                	try (ReadableByteChannel channel = result.getContent().openChannel()) {
						MovieFile file = new MovieFile();
						// Any exception here, including a channel that cannot be cast to
						// SeekableByteChannel, is only logged, and the flag is left as it was.
						file.read((SeekableByteChannel) channel);
						// Finds the first track whose handler is timecode, then checks whether
						// that track contains an rtmd box.
						TRAK traktype2 = (TRAK) file.findFirst2(BoxQuery.trackHandler(HandlerTypes.TIMECODE));
						hasRtmdTimecode = traktype2 != null && traktype2.findFirst(BoxQuery.pathOf("rtmd")) != null;
					} catch (Exception e) {
						logger.warn("Failed to check for rtmd-type timecode", e);
					}
				}
                eventWriter = ClipFactory.createClip(result.getContent(), container, eventGroup,
                        UriPaths.resolveUri(((ExportOptions) getItem()).getDestinationRoot().get(), ((ExportOptions) getItem()).getFlattenBins().get() ? getFile().getParentFile().toURI() : null, result.getContent()),
                        hasRtmdTimecode);
               // Audio tracks are added only on this path, after the clip exists, because they are
               // attached to eventWriter.
               addAudioTracks(container, hasRtmdTimecode);
            } else {
            	logger.warn( "No meta data found for current content record {}", result);
            }
        }
    }

    /**
     * Adds one audio range to the current clip for each audio stream of the container; a null
     * stream list adds none.
     */
    private void addAudioTracks(MediaContainer container, boolean hasRtmdTimecode) {
        List<AudioStream> audioStreams = container.getAudioStreams();
        if (audioStreams != null) {
            audioStreams.forEach(audioStream -> {
                TimeValue start = audioStream.getStartTime();
                // Starts below 0.0001 seconds, negative ones included, are treated as exactly
                // zero.
                if (start.getSeconds() < 0.0001) {
                    start = TimeValue.ZERO;
                }
                AudioTrack audioTrack = new AudioTrack(ClipFactory.toTrackTime(hasRtmdTimecode ? start : ClipFactory.offsetOf(start, container), container), audioStream.getDuration());
                ChannelLayout channelLayout = audioStream.getChannelLayout();
                audioTrack.setLayout(toXmlLayout(channelLayout));
                // Channels are numbered from 1 in layout order, so a stereo layout puts LEFT at 1
                // and RIGHT at 2.
                for (int i = 0; i < channelLayout.getChannelTypes().size(); i++) {
                    audioTrack.putChannel(i + 1, toXmlChannel(channelLayout.getChannelTypes().get(i)));
                }
                eventWriter.addAudioRange(audioTrack);
            });
        }
    }

    /**
     * Maps the six front, back and LFE channel types to roles; every other type becomes OTHERS.
     */
    private  ChannelRole toXmlChannel(ChannelType channelType) {
        switch (channelType) {
            case FRONT_LEFT: return ChannelRole.LEFT;
            case FRONT_RIGHT: return ChannelRole.RIGHT;
            case FRONT_CENTER: return ChannelRole.CENTER;
            case LOW_FREQUENCY: return ChannelRole.LOW_FREQUENCY_EFFECTS;
            case BACK_LEFT: return ChannelRole.LEFT_SURROUND;
            case BACK_RIGHT: return ChannelRole.RIGHT_SURROUND;
            default: return ChannelRole.OTHERS;
        }
    }

    /**
     * Both 5.1 layouts map to SURROUND; any layout other than mono, stereo or 5.1 becomes
     * UNSPECIFIED.
     */
    private de.lanteno.apple.clip.ChannelLayout toXmlLayout(ChannelLayout sampleFormat) {
        if (sampleFormat.equals(ChannelLayouts.MONO_1_0)) {
            return de.lanteno.apple.clip.ChannelLayout.MONO;
        } else if (sampleFormat.equals(ChannelLayouts.STEREO_2_0)) {
            return de.lanteno.apple.clip.ChannelLayout.STEREO;
        } else if (sampleFormat.equals(ChannelLayouts.SURROUND_5_1) || sampleFormat.equals(ChannelLayouts.SIDE_5_1)) {
            return de.lanteno.apple.clip.ChannelLayout.SURROUND;
        } else {
            return de.lanteno.apple.clip.ChannelLayout.UNSPECIFIED;
        }
    }

	/**
	 * Requires a current contentRecord; it is true only when the item's descriptive rating is
	 * REJECTED.
	 */
	private boolean isRejected() {
		DescriptiveMetaData metaData = contentRecord.getDescriptiveMetaData();
		return metaData != null && Rating.REJECTED.equals(metaData.getRating());
	}

	private boolean hasSubclip() {
		DescriptiveMetaData metaData = contentRecord.getDescriptiveMetaData();
		// True only when the copy-media option is set and the item has at least one marker of type
		// "subclip".
		return ((ExportOptions) getItem()).getCopyMedia().get() == true && metaData != null && metaData.findMarkers(MarkerPredicates.byType("subclip")).size() > 0;
	}

	private boolean hasFavoriteCandidate() {
		DescriptiveMetaData metaData = contentRecord.getDescriptiveMetaData();
		// True only when the rebase-media option is set and both the in point and the out point
		// are present.
		return ((ExportOptions) getItem()).getRebaseMedia().get() == true && metaData != null && metaData.getInPoint() != null && metaData.getOutPoint() != null;
	}

	private boolean meetsRating() {
		DescriptiveMetaData metaData = contentRecord.getDescriptiveMetaData();
		// True only when the write-xml option is set and the item's star count is at least the
		// minimum-rating option's stars.
		return ((ExportOptions) getItem()).getWriteXml().get() == true && metaData != null && metaData.getRating().getStars() >= ((ExportOptions) getItem()).getMinimumRating().get().getStars();
	}

	/**
	 * Clears only per-item state; document, eventGroup and copyAssets are kept for the next item.
	 */
	private void reset() {
		contentRecord = null;
		hasMetadata = false;
		hasRtmdTimecode = false;
		eventWriter = null;
	}

}
