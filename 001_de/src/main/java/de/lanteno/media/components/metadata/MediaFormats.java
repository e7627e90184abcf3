/*
 * Turns media properties into display strings: frame rates with scan type, durations, bitrates,
 * fractions, and codec and track descriptions. It also builds timecodes from seconds. Shared
 * formatters are set up once in the static block; the getX methods hand out clones, while
 * formatResolution, formatNumber, formatFloat and the bit formatters use plainFormat or
 * megabitFormat directly. The audio and video descriptions start from describeMediaTrack, and unit
 * labels and the unknown fallback come from Localizer.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;

import de.lanteno.math.IntRational;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.MediaDescriptor;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.MultiChannelLayout;
import de.lanteno.media.av.NamedBase;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.properties.EncoderInfo;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.components.i18n.Localizer;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nonnull;

public class MediaFormats {

    /**
     * Up to two fraction digits and no grouping. formatMegabits and formatKilobits use this shared
     * instance directly rather than a clone.
     */
    private static final NumberFormat megabitFormat;
    /**
     * Same settings as megabitFormat. It formats fractional frame rates and floats.
     */
    private static final NumberFormat plainFormat;
    /**
     * Only the minimum is set, so the maximum fraction digits stay at the locale default of the
     * number instance.
     */
    private static final NumberFormat minFractionFormat;
    private static final NumberFormat noGroupingFormat;
    private static final NumberFormat oneDecimalFormat;
    private static final DateFormat timeFormat;
    private static final DateFormat utcTimeFormat;
    private static final NumberFormat twoDecimalFormat;
    private static final NumberFormat degreeFormat;

    static {
        // Every number instance follows the default locale, so the decimal separator may be a
        // comma.
        megabitFormat = NumberFormat.getNumberInstance();
        megabitFormat.setMaximumFractionDigits(2);
        megabitFormat.setGroupingUsed(false);

        plainFormat = NumberFormat.getNumberInstance();
        plainFormat.setMaximumFractionDigits(2);
        plainFormat.setGroupingUsed(false);

        minFractionFormat = NumberFormat.getNumberInstance();
        minFractionFormat.setMinimumFractionDigits(0);

        noGroupingFormat = NumberFormat.getNumberInstance();
        noGroupingFormat.setGroupingUsed(false);

        oneDecimalFormat = NumberFormat.getNumberInstance();
        oneDecimalFormat.setMaximumFractionDigits(1);

        // Uses the default time zone, unlike utcTimeFormat below.
        timeFormat = new SimpleDateFormat("HH:mm:ss");

        utcTimeFormat = new SimpleDateFormat("HH:mm:ss");
        utcTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        twoDecimalFormat = NumberFormat.getNumberInstance();
        twoDecimalFormat.setMaximumFractionDigits(2);

        degreeFormat = NumberFormat.getNumberInstance();
        degreeFormat.setMaximumFractionDigits(1);
    }

    /**
     * Any scan type other than PROGRESSIVE is treated as interlaced and the rate is doubled. For
     * example, 25/1 progressive gives "25p" and 25/1 interlaced gives "50i". A rate of 30000/1001
     * gives "29.97p", or "59.94i" when interlaced.
     */
    public static String formatResolution(FrameRate fps, ScanType fieldOrder) {
        if (fieldOrder.equals(ScanType.PROGRESSIVE)) {
            if (fps.getDenominator() == 1) {
                return String.valueOf(fps.intValue()) + "p";
            }
            return plainFormat.format(fps.doubleValue()) + "p";
        }
        if (fps.getDenominator() == 1) {
            return String.valueOf(fps.intValue() * 2) + "i";
        }
        return plainFormat.format(fps.doubleValue() * 2) + "i";
    }

    /**
     * Whole-number rates print without decimals; 30000/1001 gives "29.97".
     */
    public static String formatNumber(FrameRate fps) {
        if (fps.getDenominator() == 1) return String.valueOf(fps.intValue());
        return plainFormat.format(fps.doubleValue());
    }

    public static String formatFloat(float value) {
        return plainFormat.format(value);
    }

    public static String formatAspectRatio(AspectRatio aspectRatio) {
        StringBuilder sb = new StringBuilder();
        sb.append(aspectRatio.getNumerator());
        sb.append(":");
        sb.append(aspectRatio.getDenominator());
        return sb.toString();
    }

    /**
     * Worked example: 3725.5 gives hours 1, minutes 125/60 = 2, seconds 5 and milliseconds 500, so
     * the result is 1, 2, 5.500, each followed by its localized abbreviation. Minutes appear
     * whenever hours do, even at zero, and seconds always appear.
     */
    public static String formatDuration(double duration) {
        int hours = (int) (duration / 3600);
        int minutes = (int) (duration % (60 * 60)) / 60;
        int seconds = (int) (duration % 60);
        int miliseconds = DoubleMath.roundToInt(((duration * 1000) % 1000), RoundingMode.HALF_UP);


        NumberFormat twoDigitFormat = NumberFormat.getIntegerInstance();
        twoDigitFormat.setMinimumIntegerDigits(2);

        // Pads milliseconds to three digits, so 5 ms prints as ".005" rather than ".5".
        NumberFormat threeDigitFormat = NumberFormat.getIntegerInstance();
        threeDigitFormat.setMinimumIntegerDigits(3);

        StringBuilder durationString = new StringBuilder();
        if (hours > 0) {
            durationString.append(hours);
            durationString.append(Localizer.translate("TimeUnit.HOURS.abbrev"));
            durationString.append(" ");
        }
        if (minutes > 0 || hours > 0) {
            durationString.append(minutes);
            durationString.append(Localizer.translate("TimeUnit.MINUTES.abbrev"));
            durationString.append(" ");
        }
        durationString.append(seconds);
        if (miliseconds != 0) {
            durationString.append(".");
            durationString.append(threeDigitFormat.format(miliseconds));
        }
        durationString.append(Localizer.translate("TimeUnit.SECONDS.abbrev"));
        return durationString.toString();
    }

    /**
     * Each format getter returns a clone, so callers can reconfigure or use the result without
     * touching the shared instance.
     */
    public static NumberFormat getMinFractionFormat() {
        return (NumberFormat) minFractionFormat.clone();
    }

    public static NumberFormat getNoGroupingFormat() {
        return (NumberFormat) noGroupingFormat.clone();
    }

    public static NumberFormat getOneDecimalFormat() {
        return (NumberFormat) oneDecimalFormat.clone();
    }

    public static NumberFormat getTwoDecimalFormat() {
        return (NumberFormat) twoDecimalFormat.clone();
    }


    public static DateFormat getTimeFormat() {
        return (DateFormat) timeFormat.clone();
    }

    /**
     * Same pattern as getTimeFormat but fixed to GMT+0, so a Date of 3_661_000 ms prints 01:01:01
     * regardless of the default zone.
     */
    public static DateFormat getUtcTimeFormat() {
        return (DateFormat) utcTimeFormat.clone();
    }

    public static NumberFormat getDegreeFormat() {
        return (NumberFormat) degreeFormat.clone();
    }

    public static String formatTemperature(float temp)
    {
        // One fraction digit plus a degree sign; 21.46f gives "21.5°" in an English locale.
        return getDegreeFormat().format(temp) + "\u00b0";
    }

    /**
     * Divides by 10^6, not 2^20, so 12_345_678 gives "12.35" plus the localized unit.
     */
    public static String formatMegabits(long bits) {
        return megabitFormat.format(((double) bits) / 1000000d) + " " + Localizer.translate("Units.MegabitPerSecond");
    }

    /**
     * Divides by 1000, so 128_000 gives "128" plus the localized unit.
     */
    public static String formatKilobits(long bits) {
        return megabitFormat.format(((double) bits) / 1000d) + " " + Localizer.translate("Units.KilobitPerSecond");
    }


    /**
     * Zero or negative values give "-". Exactly 1_000_000 still goes to kilobits ("1000"), while
     * 1_000_001 goes to megabits ("1").
     */
    public static String formatBitrate(long bits) {
        if (bits <= 0) {
            return "-";
        }
        return bits > 1000 * 1000 ? formatMegabits(bits) : formatKilobits(bits);
    }

    public static String formatDimensions(Resolution resolution) {
        return String.format("%d x %d", resolution.getWidth(), resolution.getHeight());
    }

    /**
     * A null codec yields the localized "Unknown" label.
     */
    public static String formatCodecName(Codec2 c) {
        return c != null ? c.getName() : Localizer.translate("Unknown");
    }

    /**
     * Branches are tried in order and only the first matching one applies. If the FOURCC or XDCAM
     * lookup finds nothing, the codec display name is used. The EncoderInfo check runs only for
     * codecs other than those two.
     */
    public static String describeMediaTrack(Stream2 stream) {
        // A stream without a codec type returns before any branch is tried.
        Codec2 c = stream.getCodecType();
        if (c == null) {
            return Localizer.translate("Unknown");
        }

        if (Codec2.PRORES.equals(c)) {
            // The FourCC's string form is the lookup key for the ProRes profiles.
            ProResProfile p = ProResProfile.fromFourCC(String.valueOf(stream.getFourCC()));
            if (p != null) {
                return p.getName();
            }
        }

        else if (Codec2.XDCAM.equals(c)) {
            // Assumes an XDCAM stream is a VideoStream; any other Stream2 type makes this cast
            // throw ClassCastException.
            XdcamPreset xdcamProfile = XdcamPreset.forStream((VideoStream) stream);
            if (xdcamProfile != null) {
                return xdcamProfile.describe();
            }
        }

        else if (stream.unwrap(EncoderInfo.class) != null) {
            return stream.unwrap(EncoderInfo.class).getEncoder();
        }

        else if (c.equals(Codec2.H264) || c.equals(Codec2.HEVC)) {
            // For example, a name "X" and a description "4.1" give the codec name followed by "(X,
            // L 4.1)".
            List<String> labels = new ArrayList<String>();

            NamedBase namedBase = stream.unwrap(NamedBase.class);
            if (namedBase != null) {
                labels.add(namedBase.getName());
            }

            MediaDescriptor mediaDescriptor = stream.unwrap(MediaDescriptor.class);
            if (mediaDescriptor != null) {
                labels.add("L " + mediaDescriptor.getDescription());
            }

            // With neither label present, control falls through to the plain codec name.
            if (!labels.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append(c.getName());
                sb.append(" (");
                sb.append(Joiner.on(", ").join(labels));
                sb.append(")");
                return sb.toString();
            }
        }

        return c.getName();
    }

    /**
     * Parts are comma-joined in order: track description, then sample rate in kHz, then bit depth
     * if positive, then layout if a StreamCodec exists, then bit rate. For example, a rate of
     * 44100 prints "44.1".
     */
    public static String describeAudioTrack(AudioStream as) {
        StringBuilder sb = new StringBuilder();
        sb.append(describeMediaTrack(as));
        sb.append(", ");
        sb.append(getMinFractionFormat().format(as.getSampleRate() / 1000d));
        sb.append(" ");
        sb.append(Localizer.translate("Units.KHz"));

        StreamCodec streamCodec = as.getStreamCodec();
        if (streamCodec != null) {
            if (streamCodec.getBitDepth() > 0) {
                sb.append(", ");
                sb.append(streamCodec.getBitDepth());
                sb.append(Localizer.translate("Units.Bit"));
            }
            sb.append(", ");
            sb.append(describeStreamLayout(as.getChannelLayout()));
        }

        // -1 means no bit rate. Any other value, even 0, is formatted in kilobits, unlike video's
        // formatBitrate.
        if (as.getBitRate() != -1) {
            sb.append(", ");
            sb.append(MediaFormats.formatKilobits(as.getBitRate()));
        }

        return sb.toString();
    }

    // A layout made only of discrete channels is shown as "<count> x mono".
    private static String describeStreamLayout(ChannelLayout layout) {
        // Non-multichannel layouts, and mixed ones, fall back to getName. An empty channel-type
        // list also counts as all discrete.
        if (layout instanceof MultiChannelLayout) {
            MultiChannelLayout m = (MultiChannelLayout) layout;
            boolean aOnlyMono = true;
            for (ChannelType channelType : m.getChannelTypes()) {
                if (!channelType.equals(ChannelType.DISCRETE)) {
                    aOnlyMono = false;
                    break;
                }
            }
            if (aOnlyMono) {
                return m.getChannelCount() + " x mono";
            }
        }
        return layout.getName();
    }

    /**
     * Produces, for example, the codec description, then "1920 x 1080", the display aspect ratio
     * and "50i", with the bit rate last when it is not -1.
     */
    public static String describeVideoTrack(VideoStream vs) {
        StringBuilder sb = new StringBuilder();
        sb.append(describeMediaTrack(vs));
        sb.append(", ");
        sb.append(String.format("%d x %d", vs.getWidth(), vs.getHeight()));
        sb.append(", ");
        sb.append(vs.getDisplayAspectRatio().toDisplayString());
        sb.append(", ");
        sb.append(MediaFormats.formatResolution(vs.getFrameRate(), vs.getScanType()));
        // Skips only -1. Zero and other negatives still append, and formatBitrate renders them as
        // "-".
        if (vs.getBitRate() != -1L) {
            sb.append(", ");
            sb.append(MediaFormats.formatBitrate(vs.getBitRate()));
        }
        return sb.toString();
    }

    public static String formatName(PixelFormat pixelFormat) {
        return pixelFormat != null ? pixelFormat.name() : Localizer.translate("Unknown");
    }

    /**
     * Three ranges apply. At 1 or above the value is rounded to one decimal (2.345 gives 2.3).
     * From 0.5 up to 1 it is rounded to five decimals (0.6666667 gives 0.66667). Below 0.5 it
     * becomes 1 over the rounded reciprocal, so 0.3 gives IntRational.of(1, 3).
     */
    public static String formatFraction(double d) {

        if (d >= 1) {
            return String.valueOf(Math.round(d * 10) / 10d);
        }

        if (d >= 0.5) {
            return String.valueOf(Math.round(d * 100000) / 100000d);
        }

        int denominator = (int) Math.round(1d / d);
        return IntRational.of(1, denominator).toString();
    }

    // Interlaced video uses its frame rate as time base, everything else hundredths of a second.
    public static Timecode createTimeRange(@Nonnull MediaContainer container, @Nonnull TimeValue startTV) {
        Preconditions.checkNotNull(container, "AVContainer cannot be null.");
        Preconditions.checkNotNull(startTV, "TimeValue cannot be null.");

        // Video counts only when there is a main video stream and the container format also lists
        // VIDEO among its media types.
        boolean hasVideo = container.getMainVideoStream() != null && container.getFormat().getMediaTypes().contains(MediaType.VIDEO);
        // A variable frame rate also falls back to the 1/100 time base, so only fixed-rate video
        // uses the stream's own time base.
        TimeBase timeBase =  hasVideo && container.getMainVideoStream().isFixedFrameRate() ? container.getMainVideoStream().getFrameRate().getTimeBase() : TimeBase.of(1, 100);

        return Timecode.ofSeconds(timeBase, startTV.getSeconds());
    }

    /** createTimeRange for the library's media file, timed by its video track. */
    public static Timecode createSampleSpec(@Nonnull MediaFile file, @Nonnull RationalTime timeInSeconds) {
        Preconditions.checkNotNull(file, "AVContainer cannot be null.");
        Preconditions.checkNotNull(timeInSeconds, "TimeValue cannot be null.");
        // Unlike createTimeRange, no format media types are checked; only the video track's
        // presence and fixed rate decide the time base.
        TimeBase timeBase = file.getVideoTrack() != null && file.getVideoTrack().isFixedFrameRate() ? file.getVideoTrack().getFrameRate().getTimeBase() : TimeBase.of(1, 100);
        return Timecode.ofSeconds(timeBase, timeInSeconds.toSeconds());
    }
}
