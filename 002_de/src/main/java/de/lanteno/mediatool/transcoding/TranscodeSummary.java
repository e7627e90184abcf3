/*
 * Builds one-line descriptions of the video and audio settings of a set of transcode options,
 * filling in source-dependent values from the input analysis. Each summary returns early for
 * stream copy or discard. Otherwise it appends its parts in a fixed order, mostly joined by ", ".
 * Words come from Resources keys and numbers from MediaFormat formatters.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodecProfile;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.components.metadata.MediaFormat;
import de.lanteno.media.components.options.ChannelMappingMode;
import de.lanteno.media.components.options.FrameConversionMode;
import de.lanteno.media.components.options.FrameRateOption;
import de.lanteno.media.components.options.InputAnalysis;
import de.lanteno.media.components.options.RateControlMode;
import de.lanteno.media.components.options.SampleRateOption;
import de.lanteno.media.components.options.ScanType2;
import de.lanteno.media.components.options.SizeMode;
import de.lanteno.media.components.options.TranscodeOptions;
import de.lanteno.mediatool.Resources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TranscodeSummary {
    private static Logger log = LoggerFactory.getLogger(TranscodeSummary.class);

    /**
     * The parts come in this order: codec name, size, rate control, frame rate and scan type. Each
     * of the first four is skipped when its option value is null.
     */
    static String videoSummary(
            TranscodeOptions options,
            InputAnalysis sourceInfo) {

        StringBuilder builder = new StringBuilder();

        // Stream copy ignores the encoding settings; only a CONFORM conversion adds the target
        // frame rate, resolved against the source frame rate.
        if (options.copyVideo().get()) {
            builder.append(Resources.getString("TranscodingDialog.VideoSummary.CopyVideoStream"));

            if (options.conversionMode().get() == FrameConversionMode.CONFORM) {
                builder.append(", ");
                builder.append(Resources.getString("TranscodingDialog.VideoSummary.ConformTo"));
                builder.append(" ");
                builder.append(MediaFormat.formatLineCount(
                        options
                            .frameRateOption()
                            .resolve(sourceInfo.getSourceFrameRate())));
                builder.append(" ");
                builder.append(Resources.getString("Units.Fps"));
            }

            return builder.toString();
        }

        // Checked after copy, so copy wins when both flags are set.
        if (options.discardVideo().get()) {
            return Resources.getString("TranscodingDialog.VideoSummary.DiscardVideo");
        }

        if (options.videoEncoder().get() != null) {
            builder.append(
                    options
                        .videoEncoder()
                        .get()
                        .getCodec()
                        .getName());
        }

        SizeMode sizeMode = options.scalingMode().get();
        if (sizeMode != null) {
            appendSeparator(builder);

            // LIKE_SOURCE shows the analysed source size, for example 1920x1080, or the Size label
            // plus the LIKE_SOURCE option text when the analysis has no resolution.
            if (SizeMode.LIKE_SOURCE == sizeMode) {
                if (sourceInfo.getSourceResolution() == null) {
                    builder.append(
                            Resources.getString(
                                    "TranscodingDialog.VideoSettings.Encoding.Labels.Size") + " "
                                    + Resources.getString("SizeOption_LIKE_SOURCE"));
                } else {
                    builder.append(
                            sourceInfo.getSourceResolution().getWidth() + "x"
                            + sourceInfo.getSourceResolution().getHeight());
                }
            } else {
                // Other modes are resolved against the source resolution, and the aspect ratio is
                // appended only here, only when it resolves. A null resolution logs a warning and
                // appends nothing.
                Resolution resolution =
                        options
                            .scalingMode()
                            .resolve(sourceInfo.getSourceResolution());

                if (resolution != null) {
                    builder.append(resolution.getWidth()
                                 + "x"
                                 + resolution.getHeight());

                    AspectRatio aspectRatio = options.aspectRatio().resolve(
                            sourceInfo.getSourceDisplayAspectRatio());
                    if (aspectRatio != null) {
                        builder.append(", " + MediaFormat.formatAspectRatio(aspectRatio));
                    }
                } else {
                    log.warn("no resolution found for " + options.scalingMode());
                }
            }
        }

        // Only QUALITY_BASED and BITRATE_BASED add text, and any other mode adds nothing. A
        // quality of 80 gives the quality resource text, a space, then "80%".
        RateControlMode rateControlMode = options.rateControlMode().get();
        if (rateControlMode != null) {
            switch (rateControlMode) {
                case QUALITY_BASED: {
                    appendSeparator(builder);
                    builder.append(Resources.getString("TranscodingDialog.VideoSummary.Quality") + " ");
                    builder.append(options.quality().get());
                    builder.append("%");
                    break;
                }

                case BITRATE_BASED: {
                    appendSeparator(builder);
                    if (options.bitrate().get() != null) {
                        // Converts bits per second to kilobits: a bitrate of 5000000 becomes 5000F
                        // before the ungrouped format and the kilobit unit text are applied.
                        builder.append(MediaFormat.getUngroupedFormat().format(options.bitrate().get() / 1000F) +
                                " " + Resources.getString("Units.KilobitPerSecond"));
                    }
                    break;
                }
            }
        }

        // Joined with ", " only when earlier parts wrote something; CONFORM puts the conform-to
        // resource text before the rate.
        if (options.frameRateOption().get() != null) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            if (options.conversionMode().get() == FrameConversionMode.CONFORM) {
                builder.append(Resources.getString("TranscodingDialog.VideoSummary.ConformTo"));
                builder.append(" ");
            }

            // CUSTOM is resolved through the options accessor and the other fixed constants by the
            // enum value itself, both with a null source rate. LIKE_SOURCE uses the analysed rate
            // or, if absent, the frame-rate label plus the LIKE_SOURCE text.
            if (FrameRateOption.CUSTOM == options.frameRateOption().get()) {
                builder.append(MediaFormat.formatLineCount(options.frameRateOption().resolve(null)) +
                        " " + Resources.getString("Units.Fps"));
            } else if (FrameRateOption.LIKE_SOURCE == options.frameRateOption().get()) {
                if (sourceInfo.getSourceFrameRate() != null) {
                    builder.append(MediaFormat.formatLineCount(sourceInfo.getSourceFrameRate()) +
                    " " + Resources.getString("Units.Fps"));
                } else {
                    builder.append(Resources.getString(
                            "TranscodingDialog.Settings.Video.Labels.FrameRate") + " " +
                            Resources.getString("FrameRateOption_LIKE_SOURCE"));
                }
            } else {
                builder.append(MediaFormat.formatLineCount(options.frameRateOption().get().resolve(null)) +
                        " " + Resources.getString("Units.Fps"));
            }
        }

        // The scan type follows a space rather than a comma, and its Resources key is built from
        // the option's type name.
        if (ScanType2.LIKE_SOURCE != options.scanType().get()) {
            builder.append(" " + Resources.getString(
                "ScanTypeOption_" + options.scanType().get().getType().name()));
        }

        return builder.toString();
    }

    /**
     * Follows the shape of videoSummary: copy and discard return early, then codec name, sample
     * rate, bitrate, speed handling and channel mapping follow in that order.
     */
    static String audioSummary(
            TranscodeOptions options,
            InputAnalysis sourceInfo) {

        StringBuilder builder = new StringBuilder();

        // When copying, only CONFORM adds text: the speed-change handling looked up by
        // "AudioSpeedChangeHandlingOption." plus the option's string form.
        if (options.copyAudio().get()) {
            builder.append(Resources.getString("TranscodingDialog.AudioSummary.CopyAudioStream"));

            if (options.conversionMode().get() == FrameConversionMode.CONFORM) {
                builder.append(", ");
                builder.append(
                        Resources.getString(
                                "AudioSpeedChangeHandlingOption." +
                                options.audioSpeedHandling().get()));
            }

            return builder.toString();
        }

        if (options.discardAudio().get()) {
            return Resources.getString("TranscodingDialog.AudioSummary.DiscardAudio");
        }

        AudioCodecProfile audioCodec = options.audioCodec().get();
        if (audioCodec != null) {
            builder.append(
                    audioCodec
                        .getCodec()
                        .getName());
        }

        if (options.sampleRate().get() != null) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            // LIKE_SOURCE with a positive analysed rate prints it in kHz; 44100 / 1000d = 44.1
            // before the plain format. A zero or negative rate prints the sample-rate label plus
            // the LIKE_SOURCE text.
            if (options.sampleRate().get() == SampleRateOption.LIKE_SOURCE) {
                if (sourceInfo.getSourceSampleRate() > 0) {
                    builder
                        .append(
                            MediaFormat
                                .getPlainFormat()
                                .format(sourceInfo.getSourceSampleRate() / 1000d))
                        .append(" ")
                        .append(Resources.getString("Units.KHz"));
                } else {
                    builder
                        .append(Resources.getString(
                                "TranscodingDialog.Settings.Audio.Labels.SampleRate"))
                        .append(" ")
                        .append(Resources.getString("SampleRateOption_LIKE_SOURCE"));
                }
            } else {
                // Fixed options are resolved with -1 as the source value; 48000 becomes 48.0
                // before formatting.
                builder
                    .append(MediaFormat
                        .getPlainFormat()
                        .format(
                            options
                                .sampleRate()
                                .get()
                                .resolve(-1) / 1000d))
                    .append(" ")
                    .append(Resources.getString("Units.KHz"));
            }
        }

        // The bitrate appears only for a chosen codec whose mode is 0 with a bitrate set; 192000
        // becomes 192 followed by the kilobit unit text.
        if (audioCodec != null
         && audioCodec.getCodec().getMode() == 0
         && options.audioBitrate().get() != null) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder
                .append(MediaFormat
                    .getUngroupedFormat()
                    .format(options.audioBitrate().get() / 1000F) +
                        " " + Resources.getString("Units.KilobitPerSecond"));
        }

        // Unlike the parts above, this part and the mapping part append ", " without checking what
        // came before.
        if (options.conversionMode().get() == FrameConversionMode.CONFORM) {
            builder.append(", ");
            builder.append(
                    Resources.getString(
                            "AudioSpeedChangeHandlingOption." +
                            options.audioSpeedHandling().get()));
        }

        // Any mode other than KEEP_LAYOUT is named through an "AudioMappingOption." key.
        if (options.channelMappingMode().get() != ChannelMappingMode.KEEP_LAYOUT) {
            builder.append(", ");
            builder.append(
                    Resources.getString(
                            "AudioMappingOption." +
                            options.channelMappingMode().get()));
        }

        return builder.toString();
    }

    /**
     * Adds ", " unless the text already ends with it, so two back-to-back calls add only one
     * separator.
     */
    private static void appendSeparator(StringBuilder builder) {
        if (!builder.toString().endsWith(", ")) {
            builder.append(", ");
        }
    }
}
