/*
 * Static helpers turn media values into display strings: durations, bitrates, resolutions, codec
 * and track descriptions. Unit words come from Localizer keys. Shared NumberFormat and DateFormat
 * instances are configured once in the static block and use the default locale. The format methods
 * use them directly, while the public getters hand out clones. Track formatters build on
 * formatTrack for the codec part and add further fields separated by commas.
 */
package de.lanteno.media.components.metadata;

import com.google.common.base.Joiner;
import com.google.common.math.DoubleMath;

import de.lanteno.math.IntRational;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.h264.H264Level;
import de.lanteno.media.av.h264.H264Profile;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.info.attributes.FormatLabel;
import de.lanteno.media.av.prores.ProResProfile;
import de.lanteno.media.components.i18n.Localizer;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class MediaFormat {

	private static final NumberFormat bitrateFormat = NumberFormat.getNumberInstance();
	private static final NumberFormat decimalFormat = NumberFormat.getNumberInstance();
	private static final NumberFormat plainFormat = NumberFormat.getNumberInstance();
	private static final NumberFormat ungroupedFormat = NumberFormat.getNumberInstance();
	private static final NumberFormat oneDecimalFormat = NumberFormat.getNumberInstance();
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static final DateFormat utcTimeFormat = new SimpleDateFormat("HH:mm:ss");
	private static final NumberFormat roundedFormat = NumberFormat.getNumberInstance();
	private static final NumberFormat fractionFormat = NumberFormat.getNumberInstance();
	
	static {
		// Bitrate and decimal formats allow at most two fraction digits and no grouping, so
		// 1234.567 becomes "1234.57" with the locale's separator.
		bitrateFormat.setMaximumFractionDigits(2);
		bitrateFormat.setGroupingUsed(false);
		
		decimalFormat.setMaximumFractionDigits(2);
		decimalFormat.setGroupingUsed(false);
		
		// Only the minimum is set, so the maximum keeps NumberFormat's default of three fraction
		// digits.
		plainFormat.setMinimumFractionDigits(0);
		
		ungroupedFormat.setGroupingUsed(false);
		
		oneDecimalFormat.setMaximumFractionDigits(1);
		
		// Pinned to GMT+0, unlike timeFormat, which uses the default zone.
		utcTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		
		roundedFormat.setMaximumFractionDigits(2);
		
		fractionFormat.setMaximumFractionDigits(1);
	}
	
	/**
	 * Interlaced values are doubled before printing, e.g. 540/1 interlaced gives "1080i" and
	 * 1080/1 progressive gives "1080p"; a non-whole value such as 2159/4 interlaced gives 1079.5
	 * plus "i" via decimalFormat.
	 */
	public static String formatVideoResolution(FrameRate lines, ScanType scanType) {
		if (scanType.equals(ScanType.PROGRESSIVE)) {
			if (lines.getDenominator() == 1) {
				return String.valueOf(lines.intValue()) + "p";
			}

			return decimalFormat.format(lines.doubleValue()) + "p";
		}
		
		// interlaced values are shown doubled
		if (lines.getDenominator() == 1) {
			return String.valueOf(lines.intValue()*2) + "i";
		}
		
		return decimalFormat.format(lines.doubleValue()*2) + "i";
	}
	
	public static String formatLineCount(FrameRate lines) {
		if (lines.getDenominator() == 1) {
			return String.valueOf(lines.intValue());
		}

		return decimalFormat.format(lines.doubleValue());
	}
	
	public static String formatDecimal(float value) {
		return decimalFormat.format(value);
	}
	
	public static String formatAspectRatio(AspectRatio ratio) {
		return ratio.getWidth() + ":" + ratio.getHeight();
	}
	
	/**
	 * The value is split as seconds. For example, 3725.5 gives hrs 1, min (int)125.5/60 = 2, sec 5
	 * and mil 500. The result is "1", hours unit, " 2", minutes unit, " 5.500" and the seconds
	 * unit.
	 */
	public static String formatDuration(double fps) {
		int hrs = (int) (fps / 3600);
		int min = (int) (fps % 3600) / 60;
		int sec = (int) (fps % 60);
		int mil = DoubleMath.roundToInt((fps * 1000 % 1000), RoundingMode.HALF_UP);
		
		NumberFormat shortFormat = NumberFormat.getIntegerInstance();
		shortFormat.setMinimumIntegerDigits(2);

		NumberFormat longFormat = NumberFormat.getIntegerInstance();
		longFormat.setMinimumIntegerDigits(3);
		
		StringBuilder result = new StringBuilder();
		
		if (hrs > 0) {
			result.append(hrs);
			result.append(Localizer.translate("TimeUnit.HOURS.abbrev"));
			result.append(" ");
		}

		// Minutes appear whenever hours do, so 3600 gives 1 hour, 0 minutes, 0 seconds.
		if (min > 0 || hrs > 0) {
			result.append(min);
			result.append(Localizer.translate("TimeUnit.MINUTES.abbrev"));
			result.append(" ");
		}

		result.append(sec);
		
		// Milliseconds are padded to three digits, so 5.05 gives "5.050"; a whole number of
		// seconds has no fraction.
		if (mil != 0) {
			result.append(".");
			result.append(longFormat.format(mil));
		}

		result.append(Localizer.translate("TimeUnit.SECONDS.abbrev"));

		return result.toString();
	}

	/**
	 * Clones let callers change settings without altering the shared instances the format methods
	 * use.
	 */
	public static NumberFormat getPlainFormat() {
		return (NumberFormat) plainFormat.clone();
	}

	public static NumberFormat getUngroupedFormat() {
		return (NumberFormat) ungroupedFormat.clone();
	}

	public static NumberFormat getOneDecimalFormat() {
		return (NumberFormat) oneDecimalFormat.clone();
	}

	public static NumberFormat getRoundedFormat() {
		return (NumberFormat) roundedFormat.clone();
	}

	public static DateFormat getTimeFormat() {
		return (DateFormat) timeFormat.clone();
	}
	
	public static DateFormat getUtcTimeFormat() {
		return (DateFormat) utcTimeFormat.clone();
	}
	
	public static NumberFormat getFractionFormat() {
		return (NumberFormat) fractionFormat.clone();
	}
	
	public static String formatDegrees(float value) {
		return getFractionFormat().format(value) + "\u00B0";
	}
	
	/**
	 * For example, 2500000 gives "2.5" followed by a space and the localized Mbit/s unit.
	 */
	public static String formatMbps(long bitrate) {
		return bitrateFormat.format(bitrate / 1000000.0d) + " " + Localizer.translate("Units.MBitPerSecond");
	}
	
	public static String formatKbps(long bitrate) {
		return bitrateFormat.format(bitrate / 1000.0d) + " " + Localizer.translate("Units.KBitPerSecond");
	}
	
	public static String formatBitrate(long bitrate) {
		// Zero or negative bitrates print as "-"; exactly 1000000 is not above the threshold, so
		// it goes to formatKbps as "1000".
		if (bitrate <= 0) {
			return "-";
		}
		return bitrate > 1000000 ? formatMbps(bitrate) : formatKbps(bitrate);
	}
	
	public static String formatDimensions(Resolution dim) {
		return String.format("%d x %d", dim.getWidth(), dim.getHeight());
	}
	
	public static String formatCodecName(Codec codec) {
		return codec != null ? codec.getName() : Localizer.translate("Unknown");
	}

	public static String formatTrack(MediaTrack track) {
		Codec codec = track.getCodec();

		if (codec == null) {
			return Localizer.translate("Unknown");
		}
		
		// ProRes is checked before FormatLabel, so a ProRes track with an unknown profile id shows
		// the codec name even if it carries a label. The profile is looked up from the track's
		// format as a string.
		if (Codec.PRORES.equals(codec)) {
			ProResProfile prores = ProResProfile.fromId(String.valueOf(track.getFormat()));
			if (prores != null) {
				return prores.getName();
			}
		} else if (track.unwrap(FormatLabel.class) != null) {
			return track.unwrap(FormatLabel.class).getValue();
		} else if (codec.equals(Codec.H264)) {
			// Profile and level are each optional; with both, the result reads codec name, then
			// "(profile, L level)".
			List<String> prop = new ArrayList<String>();
			H264Profile profile = track.unwrap(H264Profile.class);
			if (profile != null) {
				prop.add(profile.getName());
			}
			H264Level level = track.unwrap(H264Level.class);
			if (level != null) {
				prop.add("L " + level.getLevel());
			}
			if (prop.isEmpty()) {
				return codec.getName();
			} else {
				return codec.getName() + " (" + Joiner.on(", ").join(prop) + ")";
			}
		}
		return codec.getName();
	}

	public static String formatAudioTrack(AudioTrack track) {
		StringBuilder builder = new StringBuilder();
		
		builder.append(formatTrack(track));
		builder.append(", ");
		// The value from getChannels is divided by 1000 and shown with the kHz unit, so 44100
		// gives "44.1".
		builder.append(getPlainFormat().format(track.getChannels() / 1000.0d));
		builder.append(" ");
		builder.append(Localizer.translate("Units.KHz"));
		
		AudioCodec audioCodec = track.getAudioCodec();
		
		if (audioCodec != null) {
			// Bits per sample appear only when positive; the sample format name follows whenever
			// an audio codec is present.
			if (audioCodec.getBitsPerSample() > 0) {
				builder.append(", ");
				builder.append(audioCodec.getBitsPerSample());
				builder.append(Localizer.translate("Units.Bit"));
			}
			builder.append(", ");
			builder.append(track.getSampleFormat().getName());
		}
		
		// A bitrate of -1 is omitted; any other value is always shown in kbit/s.
		if (track.getBitrate() != -1) {
			builder.append(", ");
			builder.append(formatKbps(track.getBitrate()));
		}
		
		return builder.toString();
	}

	public static String formatVideoTrack(VideoTrack track) {
		StringBuilder builder = new StringBuilder();
		
		builder.append(formatTrack(track));
		builder.append(", ");
		// getProfile and getLevel fill the "width x height" slot; aspect ratio and scan-typed
		// resolution follow.
		builder.append(String.format("%d x %d", track.getProfile(), track.getLevel()));
		builder.append(", ");
		builder.append(AspectRatio.fromSize(track.getDecodeTimeBase()).toDisplayString());
		builder.append(", ");
		builder.append(formatVideoResolution(track.getChromaLocation(), track.getScanType()));
		
		if (track.getBitrate() != -1) {
			builder.append(", ");
			// Unlike audio, video bitrate goes through formatBitrate, which picks Mbit/s or
			// kbit/s.
			builder.append(formatBitrate(track.getBitrate()));
		}
		
		return builder.toString();
	}

	public static String formatContainerName(PixelFormat pixelFormat) {
		return pixelFormat != null ? pixelFormat.name() : Localizer.translate("Unknown");
	}

	public static String formatFrameRate(double fps) {
		// Rounds to the nearest whole rate, so 29.97 and 23.976 become rationals 30/1 and 24/1.
		return IntRational.of((int) Math.round(fps), 1).toString();
	}
}
