package de.lanteno.apple.clip;

import de.lanteno.apple.fcpxml.SequenceGroup;
import de.lanteno.apple.fcpxml.Clip;
import de.lanteno.apple.fcpxml.MediaSource;
import de.lanteno.apple.fcpxml.Project;
import de.lanteno.apple.fcpxml.VideoFormat;
import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.MediaObject;
import de.lanteno.media.av.streams.StreamPair;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;

import java.math.BigDecimal;
import java.net.URI;

/**
 * FCPXML time values: rational seconds written as "n/ds", or "ns" for whole seconds. Also builds
 * the asset clip of a media file and maps media times onto its frame and sample grid.
 */
public final class ClipFactory {

    /**
     * Length of clips, keywords and ratings of media without a time line, such as still images.
     */
    public static final TimeValue DEFAULT_DURATION = TimeValue.of(10, TimeBase.SECONDS);

    private ClipFactory() {
    }

    /**
     * Adds a format and an asset resource for the file to the event's project and the new asset
     * clip to the event. A container gives the clip its duration, frame format, audio rate and
     * start timecode; stream pairs (stills) get the frame size and DEFAULT_DURATION. An equal format
     * already in the project is reused.
     */
    public static Clip createClip(RegularFile file, MediaObject meta, SequenceGroup event, URI uri,
                                             boolean rtmdTimecode) {
        Project project = event.getAsset();
        MediaContainer container = meta instanceof MediaContainer ? (MediaContainer) meta : null;
        VideoStream video = container != null ? container.getMainVideoStream()
                : meta instanceof StreamPair ? ((StreamPair) meta).getFirst() : null;

        TimeValue frameDuration = container != null && video != null && video.getFrameRate() != null
                ? TimeValue.of(1, video.getFrameRate().getTimeBase()) : null;
        VideoFormat format = createFormat(project.generateResourceName(), video, frameDuration);
        VideoFormat known = project.getFormats().stream().filter(f -> sameFormat(f, format)).findFirst().orElse(null);
        if (known == null) {
            project.addFormat(format);
        }
        VideoFormat clipFormat = known != null ? known : format;

        AudioStream audio = container != null ? container.getMainAudioStream() : null;
        String name = FileUtils.removeExtension(file.getName());
        MediaSource asset = new MediaSource(project.generateResourceName(), name, uri, clipFormat.getId(),
                audio != null ? audio.getSampleRate() : 0);
        TimeValue duration = container != null && container.getDuration() != null
                ? toTimeline(container.getDuration(), container) : DEFAULT_DURATION;
        asset.setStart(container != null ? offsetOf(TimeValue.ZERO, container) : TimeValue.ZERO);
        asset.setDuration(duration);
        project.addAsset(asset);

        Clip clip = new Clip(name, clipFormat, asset, duration, null);
        event.addClip(clip);
        return clip;
    }

    /**
     * The time shifted by the container's start timecode; unchanged without one.
     */
    public static TimeValue offsetOf(TimeValue time, MediaContainer container) {
        Timecode start = container.getTimecode();
        return start == null ? time : time.plus(TimeValue.of(start.getFrameCount(), start.getTimebase()));
    }

    /**
     * The time on the container's frame grid (its main video frame rate, else its audio sample
     * rate); unchanged when the container has neither.
     */
    public static TimeValue toTimeline(TimeValue time, MediaContainer container) {
        TimeBase grid = frameBase(container);
        return grid == null ? time : time.convertTo(grid);
    }

    /**
     * One step of the container's frame grid; zero when it has none.
     */
    public static TimeValue containerStart(MediaContainer container) {
        TimeBase grid = frameBase(container);
        return grid == null ? TimeValue.ZERO : TimeValue.of(1, grid);
    }

    /**
     * Where the clip's media begins: its asset's start, zero when not known.
     */
    public static TimeValue assetStart(Clip clip) {
        TimeValue start = clip.getAssetResource().getStart();
        return start != null ? start : TimeValue.ZERO;
    }

    /**
     * The time on the container's audio sample grid; unchanged without audio.
     */
    public static TimeValue toTrackTime(TimeValue time, MediaContainer container) {
        AudioStream audio = container.getMainAudioStream();
        return audio == null || audio.getSampleRate() <= 0 ? time : time.convertTo(TimeBase.of(1, audio.getSampleRate()));
    }

    private static TimeBase frameBase(MediaContainer container) {
        VideoStream video = container.getMainVideoStream();
        FrameRate rate = video != null ? video.getFrameRate() : null;
        if (rate != null && rate.getNumerator() > 0) {
            return rate.getTimeBase();
        }
        AudioStream audio = container.getMainAudioStream();
        return audio != null && audio.getSampleRate() > 0 ? TimeBase.of(1, audio.getSampleRate()) : null;
    }

    private static VideoFormat createFormat(String id, VideoStream video, TimeValue frameDuration) {
        if (video == null || video.getFrameSize() == null) {
            return new VideoFormat(id, "FFVideoFormatRateUndefined", null, null, 0, 0, 1, 1);
        }
        int width = video.getFrameSize().getWidth();
        int height = video.getFrameSize().getHeight();
        StringBuilder name = new StringBuilder("FFVideoFormat");
        if (frameDuration == null) {
            name.append("RateUndefined");
        } else {
            // e.g. 1080p25, 1080i50 (field rate) or 3840x2160p2997
            if (width != 1920 && width != 1280 && width != 720) {
                name.append(width).append('x');
            }
            double rate = frameDuration.timebase.getDenominator() / (double) frameDuration.timebase.getNumerator();
            name.append(height).append(video.isInterlaced() ? 'i' : 'p')
                    .append(new BigDecimal(video.isInterlaced() ? rate * 2 : rate).setScale(2, java.math.RoundingMode.HALF_UP)
                            .stripTrailingZeros().toPlainString().replace(".", ""));
        }
        return new VideoFormat(id, name.toString(), frameDuration, video.getScanType(), width, height, 1, 1);
    }

    private static boolean sameFormat(VideoFormat a, VideoFormat b) {
        return a.getName().equals(b.getName()) && a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight()
                && java.util.Objects.equals(a.getFrameDuration(), b.getFrameDuration());
    }

    /**
     * For example 5 ticks at 1001/30000 give "5005/30000s", and 50 ticks at 1/25 give "2s".
     */
    public static String formatTime(TimeValue time) {
        long numerator = time.ticks * time.timebase.getNumerator();
        long denominator = time.timebase.getDenominator();
        if (numerator % denominator == 0) {
            return (numerator / denominator) + "s";
        }
        return numerator + "/" + denominator + "s";
    }

    /**
     * Reads "n/ds", "ns" or decimal seconds such as "1.5s"; null gives null.
     */
    public static TimeValue parseTime(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.endsWith("s")) {
            value = value.substring(0, value.length() - 1);
        }
        int slash = value.indexOf('/');
        if (slash >= 0) {
            return TimeValue.of(Long.parseLong(value.substring(0, slash).trim()),
                    TimeBase.of(1L, Long.parseLong(value.substring(slash + 1).trim())));
        }
        BigDecimal seconds = new BigDecimal(value);
        if (seconds.scale() <= 0) {
            return TimeValue.ofTicks(seconds.longValueExact());
        }
        long denominator = BigDecimal.TEN.pow(seconds.scale()).longValueExact();
        return TimeValue.of(seconds.unscaledValue().longValueExact(), TimeBase.of(1L, denominator));
    }
}
