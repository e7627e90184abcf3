/*
 * Adapts the generic export pipeline to Excel. startExport picks a layout writer from the settings
 * and prepares it with the whole item list, and every later callback forwards to that writer. Per
 * item, a video, still or other record arrives, then its markers as tracks, then finishItem or
 * discardItem; getResult asks the writer to save. The static formatItemType turns media metadata
 * into the short format text written by the info rows.
 */
package de.lanteno.media.components.excel;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.content.RegularFile;
import de.lanteno.assets.store.IndexStore;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.metadata.AudioStreamInfo;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.MediaMetadata;
import de.lanteno.media.av.metadata.MediaStream;
import de.lanteno.media.av.metadata.VideoStreamHolder;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.export.MediaFormatter;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.export.output.ExportComponent;
import de.lanteno.media.components.processing.PictureRecord;
import de.lanteno.media.components.processing.VideoRecord;
import de.lanteno.media.components.i18n.Translations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelExportComponent extends ExportComponent {

    @Inject
    private MetaDataCache exportContext;
    /**
     * Created in startExport; every other callback dereferences it, so startExport must be called
     * first.
     */
    private AbstractExcelExport layoutWriter;

    private static Logger logger = LoggerFactory.getLogger(ExcelExportComponent.class);

    @Override
    public void startExport(List items, List itemObjects) {
        // The settings are cast to ExportSettings, so the component must be configured with that
        // type, and a null layout throws NullPointerException at the switch. The defaults
        // (SHOTLIST, markerMode false) select ClipListWriter; SHOTLIST with markerMode selects
        // ShotListWriter, which makes one sheet per item.
        switch (((ExportSettings) getSettings()).getLayout()) {
            case SHOTLIST:
                if (((ExportSettings) getSettings()).isMarkerMode()) {
                    layoutWriter = new ShotListWriter(IndexStore.inputFor(getDestination()), ((ExportSettings) getSettings()), exportContext);
                } else {
                    layoutWriter = new ClipListWriter(IndexStore.inputFor(getDestination()), ((ExportSettings) getSettings()), exportContext);
                }
                break;
            case CLIPLIST:
                layoutWriter = new ClipListExcelExport(IndexStore.inputFor(getDestination()), ((ExportSettings) getSettings()), exportContext);
                break;
            default:
                throw new RuntimeException("Layout not supported");
        }
        // Runs once before any item, so the writer can see the whole list, for example to count
        // assets on the shared sheet.
        layoutWriter.prepareFor(items);
    }

    @Override
    public void exportVideo(VideoRecord video) {
        layoutWriter.addVideoItem(video);
    }

    @Override
    public void exportStill(VideoRecord video) {
        layoutWriter.addStillItem(video);
    }

    @Override
    public void exportOther(PictureRecord picture) {
        layoutWriter.addOtherItem(picture);
    }

    @Override
    public void exportMarker(Marker marker, MediaBuffer profile, MediaBuffer altProfile) {
        layoutWriter.addTrack(marker, profile, altProfile);
    }

    @Override
    public void finishItem() {
        layoutWriter.finishSheet();
    }

    @Override
    public void discardItem() {
        layoutWriter.discard();
    }

    @Override
    public Void getResult() {
        // The workbook is written by save; nothing earlier in this component writes it.
        return layoutWriter.save();
    }

    /*
     * Describes the format of an item, falling back to the item's type
     * when the metadata gives no description.
     */
    static String formatItemType(RegularFile item, MediaMetadata metadata) {
        // Null metadata goes straight to the item-type fallback. AvMetadataHolder is tested first,
        // so metadata implementing both interfaces gets the stream-based description.
        if (metadata != null) {
            String formatDescription = null;
            if (metadata instanceof AvMetadataHolder) {
                formatDescription = describeMedia((AvMetadataHolder) metadata);
            } else if (metadata instanceof VideoStreamHolder) {
                formatDescription = describeClip((VideoStreamHolder) metadata);
            }
            // An empty description, for example from metadata with neither a video nor an audio
            // stream, also falls back to the item type.
            if (!Strings.isNullOrEmpty(formatDescription)) {
                return formatDescription;
            }
        }
        try {
            return item.getType().getName();
        } catch (IOException ex) {
            logger.warn("Cannot get type of item {} for format string.", item, ex);
            return "-";
        }
    }

    /**
     * Builds a comma separated description of the video and audio streams.
     *
     * @param metadata The metadata to derive a description from. This instance must not be *null*.
     * @return The description.
     */
    private static String describeMedia(@Nonnull AvMetadataHolder metadata) {
        // Up to four parts: codec, dimensions and rate with scan type from video, then the audio
        // codec. A missing codec is replaced by a translated unknown label rather than dropped, so
        // a file with both streams always yields four parts.
        Preconditions.checkNotNull(metadata, "metadata cannot be null");

        MediaStream video = metadata.getVideoStream();
        AudioStreamInfo audio = metadata.getAudioStream();

        List<String> components = new ArrayList<>();

        if (video != null) {
            components.add((video.getCodec() != null)
                    ? video.getCodec().getDisplayName() : Translations.translate("MarkerExcelExport.UnknownVideoCodec"));
            components.add(MediaFormatter.format(video.getDimensions()));
            components.add(MediaFormatter.format(video.getFrameRate(), video.getScanType()));
        }
        if (audio != null) {
            components.add((audio.getCodec() != null)
                    ? audio.getCodec().getDisplayName() : Translations.translate("MarkerExcelExport.UnknownAudioCodec"));
        }
        return Joiner.on(", ").join(components);
    }

    /**
     * Builds a comma separated description of the format and the video stream.
     *
     * @param clip The metadata to derive a description from. This instance must not be *null*.
     * @return The description.
     */
    private static String describeClip(@Nonnull VideoStreamHolder clip) {
        Preconditions.checkNotNull(clip, "metadata cannot be null");

        List<String> components = new ArrayList<>();

        MediaStream video = clip.getVideoStream();

        if (video != null) {
            // Format name and dimensions are added together and only when a video stream exists;
            // otherwise the result is empty and formatItemType falls back.
            components.add(clip.getFormat().getName());
            components.add(MediaFormatter.format(video.getDimensions()));
        }
        return Joiner.on(", ").join(components);
    }
}
