/*
 * Converts Vantage's text forms of timestamps and timecodes to and from Instant and Timecode.
 * Timestamps are parsed and formatted in the system default zone, with null or empty text mapping
 * to null and null mapping back to empty text. Timecodes come as "h:m:s[:f]@rate" or as a
 * drop-frame form that uses a dot before the frames field.
 */
package de.lanteno.media.components.telestream;

import com.google.common.base.Strings;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.timecode.Timebase;
import de.lanteno.media.av.timecode.Timecode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

class VantageTimeCodes {

  private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("MMM d, yyyy H:mm:ss");

  private static Instant parseTimestamp(String timestamp) {
    return Strings.isNullOrEmpty(timestamp) ? null : LocalDateTime.parse(timestamp, TIMESTAMP_FORMAT).atZone(ZoneId.systemDefault()).toInstant();
  }

  private static String formatTimestamp(Instant instant) {
    return instant == null ? "" : TIMESTAMP_FORMAT.withZone(ZoneId.systemDefault()).format(instant);
  }

  static Timecode parseTimecode(String timecode) {
    if (timecode.contains("@")) {
      final String[] parts = timecode.split("@");
      final int hoursMinsSecs[] = new int[4];

      int[] timecodeParts = Arrays.stream(parts[0].split(":")).mapToInt(Integer::valueOf).toArray();
      System.arraycopy(timecodeParts, 0, hoursMinsSecs, 0, timecodeParts.length);
      // at a rate of 1.0 the frames field is left out
      String cleanTimeCode =
          Arrays.stream(hoursMinsSecs)
              .limit(Double.valueOf(parts[1]).equals(1.0) ? 3 : 4)
              .mapToObj(String::valueOf)
              .collect(Collectors.joining(":"));
      return Timecode.of(FrameRate.toTimebase(parts[1]), cleanTimeCode);
    } else {
      // Without a rate the text is read as drop-frame, with every dot turned into a colon.
      return Timecode.of(Timebase.DROP_FRAME, timecode.replaceAll("\\.", ":"));
    }
  }

  private static String formatTimecode(Timecode timecode) {
    if (timecode == null) {
      return "";
    }
    String timecodeStr = timecode.getText();
    StringBuilder builder = new StringBuilder(timecodeStr);
    // A drop-frame code such as "01:00:00:02" returns as "01:00:00.02", with no rate appended.
    if (Timebase.DROP_FRAME.equals(timecode.getTimebase())) {
      int seconds = timecodeStr.lastIndexOf(":");
      if (seconds > 0) {
        return builder.replace(seconds, seconds + 1, ".").toString();
      }
    }
    // A seconds timecode gets a zero frames field before the rate is appended.
    if (Timebase.SECONDS.equals(timecode.getTimebase())) {
      builder.append(":00");
    }
    // The rate is written with up to three decimals and a ROOT-locale dot, so 29.97 gives "@29.97"
    // and 25.0 gives "@25".
    builder.append("@").append(new DecimalFormat("##.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(timecode.getFrameRate()));
    return builder.toString();
  }
}
