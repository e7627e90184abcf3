package de.lanteno.media.components.metadata;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;

import de.lanteno.math.IntRational;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.ChannelLayoutSet;
import de.lanteno.media.codec.ChannelType;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.Labeled;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Named2;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.metadata2.Name;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.xdcam.XdcamPreset;
import de.lanteno.media.components.i18n.Translator;

import jakarta.annotation.Nonnull;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Text formatting helpers for media metadata. Shared formats follow the JVM default locale, so the
 * decimal separator varies, e.g. 59,94 or 59.94.
 */
public class MediaFormats {

	private static final NumberFormat PLAIN_NF = NumberFormat.getNumberInstance();
	private static final NumberFormat DECIMAL_FORMAT = NumberFormat.getNumberInstance();
	private static final NumberFormat FLEXIBLE_FORMAT = NumberFormat.getNumberInstance();
	private static final NumberFormat UNGROUPED_FORMAT = NumberFormat.getNumberInstance();
	private static final NumberFormat ONE_DECIMAL_FORMAT = NumberFormat.getNumberInstance();

	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	private static final DateFormat GMT_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	private static final NumberFormat ROUNDED_FORMAT = NumberFormat.getNumberInstance();
	private static final NumberFormat DEGREE_FORMAT = NumberFormat.getNumberInstance();

	static {
		// Settings are fixed here once. The get...Format() methods return clones, so callers may
		// change them without affecting these shared instances.
		PLAIN_NF.setMaximumFractionDigits(2);
		PLAIN_NF.setGroupingUsed(false);
		DECIMAL_FORMAT.setMaximumFractionDigits(2);
		DECIMAL_FORMAT.setGroupingUsed(false);
		// FLEXIBLE_FORMAT keeps grouping and NumberFormat's default of at most three fraction
		// digits, so 44.1 prints as "44.1" and 48.0 as "48".
		FLEXIBLE_FORMAT.setMinimumFractionDigits(0);
		UNGROUPED_FORMAT.setGroupingUsed(false);
		ONE_DECIMAL_FORMAT.setMaximumFractionDigits(1);
		// Pinning GMT makes a millisecond count print as elapsed time with no zone offset, e.g.
		// 3723000 ms gives "01:02:03". TIME_FORMAT stays in the default zone.
		GMT_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		ROUNDED_FORMAT.setMaximumFractionDigits(2);
		DEGREE_FORMAT.setMaximumFractionDigits(1);

	}

	/**
	 * Formats frame rate as a descriptive string.
	 *
	 * @param frameRate fps visual field rate
	 * @param scanType scan type
	 * @return formatted string e.g. 50p, 59.94i
	 * 
	 * @see #formatNumber(FrameRate) 
	 */
	public static String formatResolution(FrameRate frameRate, ScanType scanType) {
		// Any scan type other than PROGRESSIVE prints the rate doubled with "i", e.g. 25 gives
		// "50i" and 30000/1001 gives "59.94i". Progressive 24000/1001 gives "23.98p".
		if (scanType.equals(ScanType.PROGRESSIVE)) {
			if (frameRate.getDenominator() == 1) {
				return String.valueOf(frameRate.intValue()) + "p";
			}
			double fps = frameRate.doubleValue();
			return DECIMAL_FORMAT.format(fps) + "p";
		} else {
			// interlaced
			if (frameRate.getDenominator() == 1) {
				return String.valueOf(frameRate.intValue() * 2) + "i";
			}
			double fps = frameRate.doubleValue() * 2;
			return DECIMAL_FORMAT.format(fps) + "i";
		}
	}

	/**
	 * Formats the given object as a number, using a number format with two
	 * decimal digits max. Whole-number rates are printed without decimals.
	 *
	 * @param v the value to format
	 * @return formatted number
	 */
	public static String formatNumber(FrameRate v) {
		// A denominator of 1 bypasses NumberFormat, so whole rates print plainly, e.g. 25 gives
		// "25".
		if (v.getDenominator() == 1) {
			return String.valueOf(v.intValue());
		} else {
			return DECIMAL_FORMAT.format(v.doubleValue());
		}
	}

	/**
	 * Formats a float value using a {@link NumberFormat} compatible to
	 * {@link #formatNumber(FrameRate)}
	 *
	 * @param v floating point number
	 * @return formatted number
	 */
	public static String formatFloat(float v) {
		return DECIMAL_FORMAT.format(v);
	}

	/**
	 * Prints numerator and denominator as stored, without reducing, e.g. "16:9".
	 */
	public static String formatRatio(AspectRatio v) {
		StringBuilder sb = new StringBuilder();
		sb.append(v.getNumerator());
		sb.append(":");
		sb.append(v.getDenominator());
		return sb.toString();
	}

	/**
	 * Formats a duration value (as floating-point number) into human-readable
	 * string [hh h mm min ss.IIIs, e.g. 1h 28 min 13.562s
	 *
	 * @param duration duration of an media file/stream in seconds
	 * @return human-readable string [hh h mm min ss.IIIs]
	 */
	public static String formatDuration(double duration) {
		// Example: 5293.5625 s gives h=1, m=28, s=13 and i=563, since 562.5 rounds half up. This
		// prints as hours, minutes and 13.563 seconds, using translated unit abbreviations.
		int h = (int) (duration / 3600);
		int m = (int) (duration % 3600) / 60;
		int s = (int) (duration % 60);
		int i = DoubleMath.roundToInt((duration * 1000) % 1000, RoundingMode.HALF_UP);
		NumberFormat instance = NumberFormat.getIntegerInstance();
		instance.setMinimumIntegerDigits(2);
		NumberFormat f = NumberFormat.getIntegerInstance();
		f.setMinimumIntegerDigits(3);

		StringBuilder sb = new StringBuilder();
		if (h > 0) {
			sb.append(h);
			sb.append(Translator.translate("TimeUnit.HOURS.abbrev"));
			sb.append(" ");
		}

		// Minutes are printed whenever hours are, so 3605 s shows a zero minute field.
		if (h > 0 || m > 0) {
			sb.append(m);
			sb.append(Translator.translate("TimeUnit.MINUTES.abbrev"));
			sb.append(" ");
		}
		sb.append(s);
		// Whole seconds drop the fraction. Otherwise milliseconds are padded to three digits, so
		// 45 ms gives ".045".
		if (i != 0) {
			sb.append(".");
			sb.append(f.format(i));
		}
		sb.append(Translator.translate("TimeUnit.SECONDS.abbrev"));

		return sb.toString();
	}

	public static NumberFormat getFlexibleFormat() {
		return (NumberFormat) FLEXIBLE_FORMAT.clone();
	}

	public static NumberFormat getUngroupedFormat() {
		return (NumberFormat) UNGROUPED_FORMAT.clone();
	}

	public static NumberFormat getOneDecimalFormat() {
		return (NumberFormat) ONE_DECIMAL_FORMAT.clone();
	}

	public static NumberFormat getRoundedFormat() {
		return (NumberFormat) ROUNDED_FORMAT.clone();
	}

	public static DateFormat getTimeFormat() {
		return (DateFormat) TIME_FORMAT.clone();
	}

	public static DateFormat getGmtTimeFormat() {
		return (DateFormat) GMT_TIME_FORMAT.clone();
	}

	public static NumberFormat getDegreeFormat() {
		return (NumberFormat) DEGREE_FORMAT.clone();
	}

	/**
	 * Formats a float value using {@link NumberFormat} for degrees, e.g. 180,5°.
	 *
	 * @param v floating point number in degrees
	 * @return formatted text
	 */
	public static String formatDegrees(float v) {
		// Formats with a fresh clone on each call.
		return getDegreeFormat().format(v) + "°";
	}

	public static String formatMegabits(long v) {
		// PLAIN_NF has no grouping and at most two decimals, so 1234567 gives "1.23".
		return PLAIN_NF.format(v / 1000000.0) + " " + Translator.translate("Units.MegabitPerSecond");
	}

	public static String formatKilobits(long v) {
		return PLAIN_NF.format(v / 1000.0) + " " + Translator.translate("Units.KilobitPerSecond");
	}

	/**
	 * @param bitrate bitrate in bits/sec
	 * @return text describing the bitrate
	 */
	public static String formatBitrate(long bitrate) {
		// A zero or negative bitrate counts as unknown and prints "-".
		if (bitrate <= 0) {
			return "-";
		}
		// The test is strictly greater: exactly 1,000,000 stays in kilobits as "1000", while
		// 2,500,000 becomes "2.5" megabits.
		boolean showMega = bitrate > 1_000_000;
		if (showMega) {
			return formatMegabits(bitrate);
		}
		return formatKilobits(bitrate);
	}

	public static String formatDimensions(Resolution2 r) {
		return String.format("%d x %d", r.getWidth(), r.getHeight());
	}

	public static String describeType(Codec2 type) {
		return type != null
				? type.getName()
				: Translator.translate("Unknown");
	}

	/**
	 * Write a single-line description of the given stream.
	 *
	 * @param stream stream object
	 * @return text describing the stream
	 */
	public static String describeStream(Track stream) {
		// Order matters: ProRes first, then XDCAM, then a Name extension, then H.264/H.265
		// details. An XDCAM track never reaches the Name check, and without a preset it falls back
		// to the codec name.
		Codec2 codec = stream.getCodec();
		if (codec == null) {
			return Translator.translate("Unknown");
		}
		if (Codec2.PRORES.equals(codec)) {
			// The profile is looked up from the codec parameters as text. An unknown value shows
			// the codec name instead.
			ProResProfile proResProfile = ProResProfile.
					fromFourCC(String.valueOf(stream.getFourCC()));
			return (proResProfile != null) ? proResProfile.getDisplayName() : codec.getName();
		}
		if (Codec2.XDCAM.equals(codec)) {
			// Precondition: a track with the XDCAM codec must be a VideoTrack, or this cast throws
			// ClassCastException.
			XdcamPreset preset = XdcamPreset.find(((VideoTrack) stream));
			if (preset != null) {
				return preset.describe();
			}
		} else if (stream.getExtension(Name.class) != null) {
			return stream.getExtension(Name.class).getName();
		} else if (codec.equals(Codec2.H264) || codec.equals(Codec2.H265)) {
			// Gives the codec name, followed by the optional Named2 display name and the "L
			// "-prefixed Labeled description in parentheses, joined by ", ". With neither, it
			// gives just the codec name.
			List<String> extensions = new ArrayList<>();
			Named2 n = stream.getExtension(Named2.class);
			if (n != null) {
				extensions.add(n.getDisplayName());
			}
			Labeled l = stream.getExtension(Labeled.class);
			if (l != null) {
				extensions.add("L " + l.getDescription());
			}
			return extensions.isEmpty()
					? codec.getName()
					: codec.getName() + " (" +
							Joiner.on(", ").join(extensions) + ")";
		}
		return codec.getName();
	}

	/**
	 * Builds full description of the given audio stream.
	 *
	 * @param stream stream data to describe
	 * @return text describing the stream
	 */
	public static String describeAudioStream(Picture stream) {
		StringBuilder builder = new StringBuilder();
		builder.append(describeStream(stream));
		builder.append(", ");
		// The sample rate is divided by 1000 for the kHz figure, so 48000 gives "48" and 44100 gives
		// "44.1".
		builder.append(getFlexibleFormat().format(stream.getSampleRate() / 1_000.0));
		builder.append(" ");
		builder.append(Translator.translate("Units.KHz"));
		AudioCodec audioFormat = stream.getAudioCodec();
		// Bit depth and channel layout appear only when getAudioCodec() is non-null. Bit depth
		// also requires a positive value.
		if (audioFormat != null) {
			// match audio format if defined
			if (audioFormat.getBitsPerSample() > 0) {
				builder.append(", ");
				builder.append(audioFormat.getBitsPerSample());
				builder.append(Translator.translate("Units.Bit"));
			}
			builder.append(", ");
			builder.append(describeChannelLayout(stream.getChannelLayout()));
		}
		// -1 marks an absent bitrate. Any other value, including 0, is printed in kilobits.
		if (stream.getBitrate() != -1L) {
			// match bitrate if defined
			builder.append(", ");
			builder.append(formatKilobits(stream.getBitrate()));
		}
		return builder.toString();
	}

	/**
	 * A ChannelLayoutSet whose modes are all DISCRETE, or which has no modes, prints as "<count> x
	 * mono", e.g. "8 x mono". Anything else uses its display name, and a null layout throws.
	 */
	private static String describeChannelLayout(MediaFormat layout) {
		if (layout instanceof ChannelLayoutSet channelLayoutSet) {
			boolean discreteLayout = true;
			for (ChannelType channelMode : channelLayoutSet.getChannelModes()) {
				if (!channelMode.equals(ChannelType.DISCRETE)) {
					discreteLayout = false;
					break;
				}
			}
			if (discreteLayout) {
				return channelLayoutSet.getChannelCount() + " x mono";
			}
		}
		return layout.getDisplayName();
	}

	/**
	 * Builds full description of the given video stream.
	 *
	 * @param stream stream data to describe
	 * @return text describing the stream
	 */
	public static String describeVideoStream(VideoTrack stream) {
		StringBuilder builder = new StringBuilder();
		builder.append(describeStream(stream));
		builder.append(", ");
		builder.append(String.format("%d x %d", stream.getWidth(), stream.getHeight()));
		builder.append(", ");
		// The ratio is snapped to a known value before display.
		builder.append(AspectRatio.snapToKnown(stream.getDisplayAspectRatio()).toDisplayString());
		builder.append(", ");
		builder.append(formatResolution(stream.getFrameRate(), stream.getScanType()));
		// -1 skips the bitrate. Other values of 0 or less print "-" through formatBitrate.
		if (stream.getBitrate() != -1L) {
			// match bitrate if defined
			builder.append(", ");
			builder.append(formatBitrate(stream.getBitrate()));
		}
		return builder.toString();
	}

	public static String describeEnumValue(PixelFormat enumValue) {
		return enumValue != null
				? enumValue.name()
				: Translator.translate("Unknown");
	}

	/**
	 * Formats a fraction symbolically, e.g. 0.33 as 1/3. The format is simplified
	 * using {@link IntRational} class.
	 * <p>
	 * The method works correctly for the unsigned fractions only.
	 *
	 * @param value the unsigned fraction
	 * @return symbolic representation of the fraction
	 */
	public static String formatFraction(double value) {
		// There are three bands. Values of 1 or more round to one decimal (1.777 gives "1.8"),
		// values from 0.5 round to five decimals, and smaller ones become 1/n with n =
		// round(1/value), so 0.3 and 0.33 both give 1/3.
		if (value >= 1) {
			return String.valueOf(Math.round(value * 10) / 10.0);
		}
		if (value >= 0.5) {
			return String.valueOf(Math.round(value * 100000) / 100000.0);
		}
		long x = 1L;
		long y = Math.round(x / value);
		IntRational conv = IntRational.of((int) x, (int) y);
		return conv.toString();
	}

	/**
	 *
	 * @param file the media resource to adjust for
	 * @param timeInSeconds input time
	 * @return time spec fitting to container duration
	 */
	public static Timecode createSampleSpec(@Nonnull MediaFile file, @Nonnull RationalTime timeInSeconds) {
		Preconditions.checkNotNull(file, "AVContainer cannot be null.");
		Preconditions.checkNotNull(timeInSeconds, "TimeValue cannot be null.");

		// Video counts only if the file has a video track and its format lists VIDEO. Fixed-frame-rate
		// video ticks at the reciprocal of getFrameRate(); everything else uses hundredths of a
		// second.
		boolean videoStreamAvailable = file.getVideoTrack() != null &&
				file.getFormat().getMediaTypes().contains(MediaType.VIDEO);
		TimeBase timecodeResolution = videoStreamAvailable && file.getVideoTrack().isFixedFrameRate()
				? TimeBase.of(file.getVideoTrack().getFrameRate().reciprocal())
				: TimeBase.ofFraction(1L, 100L);

		return Timecode.ofSeconds(timecodeResolution, timeInSeconds.toSeconds());
	}

}
