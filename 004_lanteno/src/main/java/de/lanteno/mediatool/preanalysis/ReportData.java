/*
 * Mutable result holder that one ReportWorker fills while walking the selection and then passes to
 * the report dialog. Plain fields hold per-kind counts, byte totals, durations in seconds and
 * derived averages. Each ReportSection field tallies how often each distinct value occurs among
 * analyzed files. formatCounts tallies container and codec pairs, and the worker updates it
 * directly.
 */
package de.lanteno.mediatool.preanalysis;

import de.lanteno.base.Pair;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.streams.AvMetadataHolder;
import de.lanteno.mediatool.Resources;

import java.util.HashMap;
import java.util.Map;

class ReportData {

    // Result
    double totalDuration = 0l;
    /**
     * analyzedCount covers video and audio files, errorCount those whose extraction threw, and
     * clipCount and subclipCount the markers found in descriptive metadata.
     */
    int fileCount = 0, videoCount = 0, audioCount = 0, imageCount = 0, analyzedCount= 0, errorCount = 0, subclipCount = 0, clipCount = 0;
    /**
     * Set only after the loop, and only when duration is checked and at least one file was
     * analyzed; otherwise it stays 0.
     */
    double averageDuration = 0l;
    double totalSubclipDuration = 0l;
    /**
     * Sum of clip durations in seconds, taken from descriptive metadata.
     */
    double totalLength = 0;
    long totalBytes = 0L;
    /**
     * totalBytes divided by the number of selected items, images included.
     */
    double averageSize = 0l;
    double averageBitrate = 0l;

    /**
     * Keyed by container format plus primary-stream codec; the worker adds one for each analyzed
     * file that has a primary stream.
     */
    Map<Pair<ContainerFormat,MediaFormats>, Integer> formatCounts = new HashMap<>();

    /**
     * Each section gets this holder and a localized heading; the class built here decides which
     * value is extracted, whatever the field is called.
     */
    ReportSection<AvMetadataHolder,PixelFormat> pixelFormats =
        new PixelFormatSection(this, Resources.getString("ReportDialog.Labels.PixelFormat"));

    ReportSection<AvMetadataHolder,ImageSize> resolutions =
        new RatioGetter(this, Resources.getString("ReportDialog.Labels.Resolution"));

    ReportSection<AvMetadataHolder,AspectRatio> aspectRatios =
        new DimensionGetter(this, Resources.getString("ReportDialog.Labels.AspectRatio"));

    ReportSection<AvMetadataHolder,FrameRate> frameRates =
        new MetadataGetter(this, Resources.getString("ReportDialog.Labels.FrameRate"));

    ReportSection<AvMetadataHolder,Pair<ContainerFormat, MediaFormats>> videoFormats =
        new VideoFormatGetter(this, Resources.getString("ReportDialog.Labels.VideoFormat"));

    ReportSection<AvMetadataHolder,Pair<MediaFormats, PixelFormat>> videoPixelFormats =
        new VideoPixelFormatGetter(this, Resources.getString("ReportDialog.Labels.VideoPixelFormat"));

    ReportSection<AvMetadataHolder,MediaFormats> videoCodecs =
        new PrimaryStreamGetter(this, Resources.getString("ReportDialog.Labels.VideoCodec"));

    ReportSection<AvMetadataHolder,AudioCodec> audioCodecs =
        new FrameGetter(this, Resources.getString("ReportDialog.Labels.AudioCodec"));

    ReportSection<AvMetadataHolder,ChannelLayout> channelLayouts =
        new TimingGetter(this, Resources.getString("ReportDialog.Labels.ChannelLayout"));

    ReportSection<AvMetadataHolder,CodecIds> otherCodecs =
        new OtherStreamGetter(this, Resources.getString("ReportDialog.Labels.OtherCodecs"));
}
