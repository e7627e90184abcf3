/*
 * Converts between the text forms of dates and timecodes and the Instant and Timecode types. Dates
 * use a month-name pattern in the system default zone, with empty or null text giving null and
 * null giving "". Timecodes are either HH:MM:SS:FF@rate or a milliseconds form with a dot before
 * the fraction.
 */
package de.lanteno.media.components.telestream;

import com.google.common.base.Strings;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

class TimeCodeFormat  {
	
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM d, yyyy H:mm:ss");

	static Instant parseInstant(String s) {
		return Strings.isNullOrEmpty(s) ? null : LocalDateTime.parse(s, formatter).atZone(ZoneId.systemDefault()).toInstant();
	}
	
	static String formatInstant(Instant i) {
		return i == null ? "" : formatter.withZone(ZoneId.systemDefault()).format(i);
	}
	
	static Timecode parseTimeCode(String source) {
		if (source.contains("@")) {
			String[] parts = source.split("@");
			int[] tmp = new int[4];
			// Fields are padded with zeros to four, e.g. 01:02:03@25 becomes 1:2:3:0; at rate 1
			// only three fields are kept, giving 1:2:3. More than four fields makes arraycopy
			// throw.
			int[] parsedParts = Arrays.stream(parts[0].split(":")).mapToInt(Integer::valueOf).toArray();
			System.arraycopy(parsedParts, 0, tmp, 0, parsedParts.length);
			String timeText = Arrays.stream(tmp).limit(Double.valueOf(parts[1]).equals(1d) ? 3 : 4).mapToObj(String::valueOf).collect(Collectors.joining(":"));
			return de.lanteno.media.av.time.Timecode.parse(FrameRate.fromRational(FrameRate.parse(parts[1])), timeText);
		}
		// Without @ the dots become colons, so 00:00:01.500 is parsed as 00:00:01:500 on the
		// milliseconds time base.
		return de.lanteno.media.av.time.Timecode.parse(TimeBase.MILLISECONDS, source.replaceAll("\\.", ":"));
	}
	
	static String formatTimeCode(Timecode t) {
		if (t == null)
			return "";
		String s = t.format();
		StringBuilder sb = new StringBuilder(s);
		
		if (de.lanteno.media.av.time.TimeBase.MILLISECONDS.equals(t.getTimebase())) {
			int fracSepIndex = s.lastIndexOf(":");
			if (fracSepIndex > 0) {
				// Millisecond timecodes return here with the last colon turned back into a dot and
				// no rate suffix.
				return sb.replace(fracSepIndex, fracSepIndex + 1, ".").toString();
			}
		}
		if (de.lanteno.media.av.time.TimeBase.SECONDS.equals(t.getTimebase())) {
			sb.append(":00");
		}
		// The rate is printed with at most three decimals and a dot separator in any locale, e.g.
		// 25.0 prints as 25.
		return sb.append("@").append(new DecimalFormat("##.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(t.getFrameRate())).toString();
	}
}
