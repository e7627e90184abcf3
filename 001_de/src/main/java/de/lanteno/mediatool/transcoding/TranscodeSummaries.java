/*
 * Builds localized one-line summaries of a preset's video, audio and container settings as
 * comma-separated text. The video and audio builders each take one of three branches: stream copy,
 * discard, or encode. The encode branch appends the codec, the size or sample rate, the quality or
 * bitrate, and the frame rate or speed handling. Like-source options are resolved against
 * InputAnalysisResults when the source value is known; when it is not, a localized option label is
 * shown instead. All text comes from Resources keys, some of them built from enum names, and
 * separators are added by checking either the builder's length or how it ends.
 */
package de.lanteno.mediatool.transcoding;

import com.google.common.collect.Sets;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioStream;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.MediaFormats;
import de.lanteno.media.components.transcode.ChannelMapping;
import de.lanteno.media.components.transcode.FrameConversionMode;
import de.lanteno.media.components.transcode.FrameRateOption;
import de.lanteno.media.components.transcode.InputAnalysisResults;
import de.lanteno.media.components.transcode.LimitMode;
import de.lanteno.media.components.transcode.OutputResolver;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.media.components.transcode.ResolutionOption;
import de.lanteno.media.components.transcode.SampleRateOption;
import de.lanteno.media.components.transcode.ScanTypeOption;
import de.lanteno.media.components.transcode.VideoQualityMode;
import de.lanteno.mediatool.Resources;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TranscodeSummaries {

    /**
     * Used only to warn when a resolution option resolves to no size.
     */
    private static Logger log = LoggerFactory.getLogger(TranscodeSummaries.class);

    /**
     * Copy is checked before discard, so when both flags are set only the copy text appears. In
     * the encode branch the parts follow a fixed order: codec, size and aspect ratio, quality or
     * bitrate, frame rate, scan type.
     */
    static String videoSummary(Preset preset, InputAnalysisResults analysis) {
        StringBuilder b = new StringBuilder();
        if (preset.copyVideo().getValue()) {
            b.append(Resources.getText("TranscodingDialog.VideoSummary.CopyVideoStream"));
            // With conform, the copied stream is still described with its target rate, resolved
            // against the source rate, for example the copy text followed by the conform text, 25
            // and the fps unit.
            if (preset.frameConversionMode().getValue() == FrameConversionMode.CONFORM) {
                b.append(", ");
                b.append(Resources.getText("TranscodingDialog.VideoSummary.ConformTo"));
                b.append(" ");
                b.append(MediaFormats.formatNumber(preset.frameRateOption().resolve(analysis.getSourceFrameRate())));
                b.append(" ");
                b.append(Resources.getText("Units.Fps"));
            }
        } else if (preset.discardVideo().getValue()) {
            b.append(Resources.getText("TranscodingDialog.VideoSummary.DiscardVideo"));
        } else {
            if (preset.videoEncoder().getValue() != null) {
                b.append(preset.videoEncoder().getValue().getCodec().getName());
            }
            // A null resolution option leaves size and aspect ratio out completely.
            ResolutionOption ro = preset.resolutionOption().getValue();
            if (ro != null) {
                appendSeparator(b);
                Resolution sourceResolution = analysis.getSourceResolution();
                if (ResolutionOption.LIKE_SOURCE == ro) {
                    if (sourceResolution == null) {
                        b.append(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.Size") + " " + Resources.getText("SizeOption_LIKE_SOURCE"));
                    } else {
                        // A display resolution or clean aperture is passed only when exactly one
                        // exists; with none or several, null is passed.
                        b.append(OutputResolver.outputFrameSize(sourceResolution,
                                analysis.getDisplayResolutions().size() == 1 ? analysis.getDisplayResolutions().iterator().next() : null,
                                analysis.getCleanApertures().size() == 1 ? analysis.getCleanApertures().iterator().next() : null,
                                preset));
                    }
                } else if (Sets.newHashSet(
                        ResolutionOption.SCALED_50_PERCENT,
                        ResolutionOption.SCALED_25_PERCENT)
                        .contains(ro) && sourceResolution == null) {
                    // relative sizes cannot be resolved without a known source size
                    b.append(Resources.getText("TranscodingDialog.VideoSettings.Encoding.Labels.Size")).append(" ")
                            .append(Resources.getText("SizeOption_" + ro));
                } else {
                    // Fixed sizes, and percentage sizes whose source size is known, are resolved
                    // here against the source resolution; the aspect ratio is appended only when
                    // it also resolves.
                    Resolution r = preset.resolutionOption().resolve(sourceResolution);
                    if (r != null) {
                        b.append(r);
                        AspectRatio resolved = preset.aspectRatioOption().resolve(analysis.getSourceDisplayAspectRatio());
                        if (resolved != null) {
                            b.append(", " + MediaFormats.formatAspectRatio(resolved));
                        }
                    } else {
                        log.warn("no resolution found for " + preset.resolutionOption());
                    }
                }
            }

            // Only the quality-based and bitrate-based modes add text; a null mode adds nothing.
            VideoQualityMode videoQualityMode = preset.videoQualityMode().getValue();
            if (videoQualityMode != null)
                switch (videoQualityMode) {
                    case QUALITY_BASED:
                        appendSeparator(b);
                        b.append(Resources.getText("TranscodingDialog.VideoSummary.Quality") + " ");
                        b.append(preset.quality().getValue());
                        b.append("%");
                        break;
                    case BITRATE_BASED:
                        appendSeparator(b);
                        // With a null bitrate the separator has already been written and no value
                        // follows it. Bits per second are divided by 1000 and printed without
                        // grouping, so 2500000 shows as 2500 followed by the kilobit unit.
                        if (preset.bitrate().getValue() != null) {
                            b.append(MediaFormats.getNoGroupingFormat().format(preset.bitrate().getValue() / 1000f) + " " + Resources.getText("Units.KilobitPerSecond"));
                        }
                        break;
                }

            if (preset.frameRateOption().getValue() != null) {
                // Unlike appendSeparator, this checks only that the builder is non-empty, so the
                // frame rate has no leading comma when nothing came before it.
                if (b.length() > 0) {
                    b.append(", ");
                }
                if (preset.frameConversionMode().getValue() == FrameConversionMode.CONFORM) {
                    b.append(Resources.getText("TranscodingDialog.VideoSummary.ConformTo"));
                    b.append(" ");
                }
                // Custom and fixed options resolve without a source rate (null). Like-source needs
                // the analysed rate and falls back to a label when it is unknown.
                if (FrameRateOption.CUSTOM == preset.frameRateOption().getValue()) {
                    b.append(MediaFormats.formatNumber(preset.frameRateOption().resolve(null)) + " " + Resources.getText("Units.Fps"));
                } else if (FrameRateOption.LIKE_SOURCE == preset.frameRateOption().getValue()) {
                    if (analysis.getSourceFrameRate() != null) {
                        b.append(MediaFormats.formatNumber(analysis.getSourceFrameRate()) + " " + Resources.getText("Units.Fps"));
                    } else {
                        b.append(Resources.getText("TranscodingDialog.Settings.Video.Labels.FrameRate") + " " + Resources.getText("FrameRateOption_LIKE_SOURCE"));
                    }
                } else {
                    b.append(MediaFormats.formatNumber(preset.frameRateOption().getValue().resolve(null)) + " " + Resources.getText("Units.Fps"));
                }
            }
            // The scan type is joined with a space rather than a comma, and only when it differs
            // from like-source; the option must hold a value here because its scan type name is
            // read.
            if (ScanTypeOption.LIKE_SOURCE != preset.scanTypeOption().getValue()) {
                b.append(" " + Resources.getText("ScanTypeOption_" + preset.scanTypeOption().getValue().getScanType().name()));
            }
        }
        return b.toString();
    }

    /**
     * Uses the same copy, discard or encode branching as videoSummary, with the sample rate,
     * bitrate, speed handling and channel mapping in the encode branch.
     */
    static String audioSummary(Preset preset, InputAnalysisResults analysis) {
        StringBuilder b = new StringBuilder();
        if (preset.copyAudio().getValue()) {
            b.append(Resources.getText("TranscodingDialog.AudioSummary.CopyAudioStream"));
            // Conforming a copied stream changes its speed, so the chosen speed-change handling is
            // named through a key built from the enum value.
            if (preset.frameConversionMode().getValue() == FrameConversionMode.CONFORM) {
                b.append(", ");
                b.append(Resources.getText("AudioSpeedChangeHandlingOption." + preset.speedChangeHandling().getValue()));
            }
        } else if (preset.discardAudio().getValue()) {
            b.append(Resources.getText("TranscodingDialog.AudioSummary.DiscardAudio"));
        } else {
            AudioStream audioEncoder = preset.audioEncoder().getValue();
            if (audioEncoder != null) {
                b.append(audioEncoder.getCodec().getName());
            }
            SampleRateOption sampleRateOption = preset.sampleRateOption().getValue();
            if (sampleRateOption != null) {
                if (b.length() > 0) {
                    b.append(", ");
                }
                if (sampleRateOption == SampleRateOption.LIKE_SOURCE) {
                    // A sample rate of 0 or less counts as unknown. Known rates are shown in kHz,
                    // so 48000 is divided to 48 and 44100 to 44.1 before formatting.
                    if (analysis.getSourceSampleRate() > 0) {
                        b.append(MediaFormats.getMinFractionFormat().format(analysis.getSourceSampleRate() / 1000.0d));
                        b.append(" ");
                        b.append(Resources.getText("Units.KHz"));
                    } else {
                        b.append(Resources.getText("TranscodingDialog.Settings.Audio.Labels.SampleRate"));
                        b.append(" ");
                        b.append(Resources.getText("SampleRateOption_LIKE_SOURCE"));
                    }
                } else {
                    // Fixed sample-rate options are resolved with -1 as the source rate, so no
                    // analysed value takes part.
                    b.append(
                            MediaFormats.getMinFractionFormat().format(
                                    preset.sampleRateOption().getValue().resolve(-1) / 1000.0d));
                    b.append(" ");
                    b.append(Resources.getText("Units.KHz"));
                }
            }

            // The bitrate appears only when the codec reports 0 bits per sample (a compressed codec) and a bitrate is set.
            // 128000 shows as "128".
            if (audioEncoder != null
                    && audioEncoder.getCodec().getBitsPerSample() == 0
                    && preset.audioBitrate().getValue() != null) {
                if (b.length() > 0) {
                    b.append(", ");
                }
                b.append(MediaFormats.getNoGroupingFormat().format(preset.audioBitrate().getValue() / 1000f) + " " + Resources.getText("Units.KilobitPerSecond"));
            }
            // This separator is appended even when the builder is still empty.
            if (preset.frameConversionMode().getValue() == FrameConversionMode.CONFORM) {
                b.append(", ");
                b.append(Resources.getText("AudioSpeedChangeHandlingOption." + preset.speedChangeHandling().getValue()));
            }

            // Any mapping other than keep-layout is named through a key built from the enum value.
            if (preset.audioMappingOption().getValue() != ChannelMapping.KEEP_LAYOUT) {
                b.append(", ");
                b.append(Resources.getText("AudioMappingOption." + preset.audioMappingOption().getValue()));
            }
        }
        return b.toString();
    }

    /**
     * Unlike the other two summaries, this one collects tokens and joins them, so separators never
     * double. The timecode token is always added, so the result is never empty; the timecode mode
     * must be non-null because its name is read.
     */
    static String containerSummary(Preset preset) {
        List<String> tokens = new ArrayList<>();
        if (preset.streamable().getValue()) {
            tokens.add(Resources.getText("TranscodingDialog.ContainerSummary.Streamable"));
        }
        if (preset.keepTimestamps().getValue()) {
            tokens.add(Resources.getText("TranscodingDialog.ContainerSummary.KeepTimestamps"));
        }
        tokens.add(Resources.formatText(
                "TranscodingDialog.ContainerSummary.Timecode." + preset.timecodeMode().getValue().name(),
                preset.timecode().getValue()));
        TimeValue handles = preset.handles().getValue();
        if (handles != null && preset.handlesMode().getValue() != LimitMode.NONE) {
            // The seconds are cut to whole seconds, so handles shorter than one second give 0 and
            // are left out of the summary.
            int s = (int) handles.getSeconds();
            if (s > 0) {
                tokens.add(Resources.formatText("TranscodingDialog.ContainerSummary.Handles", s));
            }
        }

        return String.join(", ", tokens);
    }

    // appends a separator unless the text already ends with one
    private static void appendSeparator(StringBuilder b) {
        if (!b.toString().endsWith(", ")) {
            b.append(", ");
        }
    }
}
