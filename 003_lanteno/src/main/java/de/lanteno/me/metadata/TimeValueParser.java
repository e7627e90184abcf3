/*
 * Turns user-supplied time strings for a media file into RationalTime values and computes evenly
 * spaced extraction times. Input flows parseTimeValues → parseTimeValueArray → parseSingleValue,
 * which handles percentages, the first/middle/last keywords and auto(...) min expressions, and
 * otherwise falls back to parseTimeString for seconds, timecodes and frame@rate values. Duration
 * and frame rate come from the file's main video stream through the metadata cache; within one
 * array call both are fetched lazily, at most once, and shared by all entries. Unparseable input
 * is mostly reported through IllegalInputSettingException.
 */
package de.lanteno.me.metadata;

import com.google.common.base.Strings;

import de.lanteno.content.FsNode;
import de.lanteno.math.IntRational;
import de.lanteno.me.exception.IllegalInputSettingException;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeValueParser {
    private static final Logger log = LoggerFactory.getLogger(TimeValueParser.class);

    private static final String FIRST_KEYWORD = "first";

    private static final String MIDDLE_KEYWORD = "middle";

    private static final String LAST_KEYWORD = "last";

    /**
     * Group 1 may be empty: a bare "%" matches, and Integer.valueOf then fails on the empty group.
     */
    private static final String PERCENT_PATTERN = "^(\\d*)%$";

    /**
     * Plain seconds such as "12" or "12.5"; both the integer and the fractional part are optional.
     */
    private static final String DECIMAL_PATTERN = "^\\d*\\.?\\d*$";

    /**
     * Up to three colon-separated fields, then a frame field after ':', '.' or ';', e.g. "10:05"
     * or "01:02:03;04"; unanchored so it can be embedded in FRAME_AT_RATE_PATTERN.
     */
    private static final String TIMECODE_PATTERN = "\\d{0,2}:?\\d{0,2}:?\\d{2}[:.;]\\d+";

    private static final String ANCHORED_TIMECODE_PATTERN = "^" + TIMECODE_PATTERN + "$";


    private static final String RATIO_PATTERN = "\\d+:\\d+";

    /**
     * The keyword alternatives are case-sensitive in the regex, so only "PAL", "NTSC" and "AUTO"
     * ever reach the equalsIgnoreCase checks in parseTimeString.
     */
    private static final String RATE_PATTERN = "(\\d+|" + RATIO_PATTERN + "|PAL|NTSC|AUTO)";

    /**
     * A frame count or timecode, '@', then a rate, e.g. "120@25" or "00:00:04:20@PAL".
     */
    private static final String FRAME_AT_RATE_PATTERN = "^(\\d+|" + TIMECODE_PATTERN + ")@" + RATE_PATTERN + "$";

    private static final String INTEGER_PATTERN = "^\\d+$";

    /**
     * Group 1 holds the text inside the parentheses and is null for a bare "auto".
     */
    private static final String AUTO_PATTERN = "^auto(?:\\((.*)\\))?$";

    private static final String MIN_FUNCTION = "min";

    /**
     * Defaults for a bare "auto": the earlier of 10 seconds and the 50% position.
     */
    private static final String DEFAULT_MIN_VALUE_A = "10";
    private static final String DEFAULT_MIN_VALUE_B = "50%";

    /**
     * Selects the spacing in extractFrames: KEYFRAMES spans first to last frame inclusive,
     * SEGMENTS gives the start of each equal slice.
     */
    public enum ExtractionMode {
        SEGMENTS,
        KEYFRAMES
    }

    /**
     * Metadata source queried by findTimeBase and findDuration.
     */
    private final de.lanteno.media.components.metadata.MediaCacheManager provider;

    @Inject
    public TimeValueParser(de.lanteno.media.components.metadata.MediaCacheManager provider) {
        this.provider = provider;
    }

    RationalTime[] parseTimeValues(String timeValue, final FsNode file) {
        // auto(...) is checked before splitting because its arguments contain commas; "auto(min,
        // a=10, b=50%)" must stay one value.
        if (timeValue.matches(AUTO_PATTERN)) {
            return new RationalTime[]{parseTimeValue(timeValue, file)};
        }

        final String[] timeValueArray = timeValue.split(",");
        return parseTimeValueArray(timeValueArray, file);
    }

    RationalTime parseTimeValue(String timeValueString, final FsNode file) {
        // Goes through the array path so a single value gets the same lazy metadata suppliers and
        // clamping.
        return parseTimeValueArray(new String[]{timeValueString}, file)[0];
    }

    RationalTime[] parseTimeValueArray(String[] timeValueStringArray, final FsNode file) {
        final RationalTime[] rationalTimeValue = new RationalTime[timeValueStringArray.length];

        // Memoising supplier: null means not yet loaded, while an empty Optional means the lookup
        // ran and found nothing, so findTimeBase runs at most once per call even when it fails.
        Supplier<Optional<FrameRate>> timeBaseSupplier = new Supplier<>() {
            Optional<FrameRate> cached = null;

            private Optional<FrameRate> loadCached() {
                if (cached == null) {
                    cached = findTimeBase(file);
                }
                return cached;
            }

            @Override
            public Optional<FrameRate> get() {
                return loadCached();
            }
        };

        // Same memoisation for the duration lookup.
        Supplier<Optional<RationalTime>> durationSupplier = new Supplier<>() {
            Optional<RationalTime> cached = null;

            private Optional<RationalTime> loadCached() {
                if (cached == null) {
                    cached = findDuration(file);
                }
                return cached;
            }

            @Override
            public Optional<RationalTime> get() {
                return loadCached();
            }
        };

        for (int i = 0; i < timeValueStringArray.length; i++) {
            // Entries are trimmed, so "10, 50%" yields "50%" as the second value.
            String timeValue = timeValueStringArray[i].trim();

            rationalTimeValue[i] = parseSingleValue(timeValue, file, durationSupplier, timeBaseSupplier);
        }
        return rationalTimeValue;
    }

    private RationalTime parseSingleValue(String timeValue, FsNode file, Supplier<Optional<RationalTime>> durationSupplier, Supplier<Optional<FrameRate>> timeBaseSupplier) {
        Integer percent = null;

        // An empty entry, e.g. from "10,,20", means the start; it matches none of the checks
        // below, so percent stays 0.
        if (Strings.isNullOrEmpty(timeValue)) {
            percent = 0;
        }

        if (timeValue.matches(PERCENT_PATTERN)) {
            final Matcher matcherInput = Pattern.compile(PERCENT_PATTERN).matcher(timeValue);
            boolean matchFoundInput = matcherInput.find();
            if (!matchFoundInput) {
                throw new IllegalInputSettingException("Couldn't parse percent number from " + timeValue);
            }
            try {
                percent = Integer.valueOf(matcherInput.group(1));
            } catch (Exception e) {
                throw new IllegalInputSettingException("Couldn't parse percent number from " + timeValue, e);
            }
        } else if (FIRST_KEYWORD.equalsIgnoreCase(timeValue)) {
            percent = 0;
        } else if (MIDDLE_KEYWORD.equalsIgnoreCase(timeValue)) {
            percent = 50;
        } else if (LAST_KEYWORD.equalsIgnoreCase(timeValue)) {
            percent = 100;
        }

        if (percent != null) {
            // Zero returns before any metadata is needed, so "first" and "0%" work without
            // duration or frame rate.
            if (percent == 0) return RationalTime.ZERO;

            if (percent > 100) {
                percent = 100;
            }

            // Scales duration minus one frame so 100% lands on the last frame's start: 10 s at 25
            // fps gives 9.96 s for "last" and 4.98 s for 50%. Both duration and frame rate are
            // required here.
            return durationSupplier.get().orElseThrow(() ->
                            new IllegalInputSettingException("Couldn't read duration from source, please supply a time base"))
                    .minus(
                            RationalTime.ofFrameRate(1,
                                    timeBaseSupplier.get().orElseThrow(() -> new IllegalInputSettingException("Couldn't read duration from source, please supply a time base"))))
                    .scale(percent / 100.0);
        }

        if (timeValue.matches(AUTO_PATTERN)) {
            return parseMinFunction(timeValue, file, durationSupplier, timeBaseSupplier);
        } else {
            RationalTime timeValueParsed = parseTimeString(timeValue, file);
            RationalTime duration = durationSupplier.get().orElse(null);
            FrameRate timeBase = timeBaseSupplier.get().orElse(null);

            // Values at or past the end are clamped to the duration itself, but only when both
            // duration and frame rate are known; otherwise the parsed value is returned unchanged.
            if (duration != null && !timeValueParsed.isBefore(duration) && timeBase != null) {
                log.debug("Time value {} too large, limiting to last frame/duration {}", timeValueParsed, duration);
                return duration;
            }
            return timeValueParsed;
        }
    }

    private RationalTime parseMinFunction(String timeValue, FsNode file, Supplier<Optional<RationalTime>> durationSupplier, Supplier<Optional<FrameRate>> timeBaseSupplier) {
        final Matcher autoFunMatcher = Pattern.compile(AUTO_PATTERN).matcher(timeValue);
        if (autoFunMatcher.find()) {
            String autoArgs = autoFunMatcher.group(1);

            String funName;
            Map<String, String> namedParameters;

            // "auto()" gives an empty group whose first split element is "", which the switch
            // rejects as an unknown function.
            if (autoArgs != null) {

                String[] arr = splitTrimmed(autoArgs, ",");
                funName = arr[0];

                // Remaining arguments become name/value pairs; entries without exactly one '=' are
                // dropped, and a repeated name makes Collectors.toMap throw IllegalStateException.
                namedParameters = Arrays.stream(arr, 1, arr.length)
                        .map(s -> splitTrimmed(s, "="))
                        .filter(prop -> prop.length == 2)
                        .collect(Collectors.toMap(prop -> prop[0], prop -> prop[1]));
            } else {
                // configure default
                funName = MIN_FUNCTION;
                namedParameters = Map.of("a", DEFAULT_MIN_VALUE_A, "b", DEFAULT_MIN_VALUE_B);
            }

            switch (funName) {
                case MIN_FUNCTION:
                    return minOf(namedParameters, file, durationSupplier, timeBaseSupplier);
                default:
                    throw new IllegalInputSettingException("Unknown function name: " + funName);
            }
        }
        throw new IllegalInputSettingException("Couldn't parse min function from " + timeValue);
    }

    private static String[] splitTrimmed(String str, String delimiter) {
        return Arrays.stream(str.split(delimiter))
                .map(String::trim)
                .toArray(String[]::new);
    }

    private RationalTime minOf(Map<String, String> namedParameters, FsNode file, Supplier<Optional<RationalTime>> durationSupplier, Supplier<Optional<FrameRate>> timeBaseSupplier) {
        // Parameter names are ignored; every value is parsed with the same suppliers, so nested
        // percentages reuse the cached duration, and the earliest time wins. With no valid
        // parameters the stream is empty and orElseThrow fires.
        return namedParameters.values().stream()
                .map(tv -> parseSingleValue(tv, file, durationSupplier, timeBaseSupplier))
                .min(RationalTime::compareValue)
                .orElseThrow(() -> new IllegalInputSettingException("Couldn't find min value from " + String.join(",", namedParameters.values())));
    }

    RationalTime[] extractKeyframes(FsNode file, int amountKeyframes) {
        return extractFrames(file, amountKeyframes, ExtractionMode.KEYFRAMES);
    }

    RationalTime[] extractSegments(FsNode file, int amountSegments) {
        return extractFrames(file, amountSegments, ExtractionMode.SEGMENTS);
    }


    private RationalTime[] extractFrames(FsNode file, int amount, final ExtractionMode mode) {

        // Unlike parseSingleValue, this path looks metadata up directly and demands both duration
        // and frame rate.
        RationalTime duration = findDuration(file).orElseThrow(() -> new IllegalInputSettingException("Couldn't read duration from source, please supply a time base"));
        FrameRate timeBase = findTimeBase(file).orElseThrow(() ->
                new IllegalInputSettingException("Couldn't read duration from source, please supply a time base"));

        // Duration in frame-rate ticks is the frame count, e.g. 10 s at 25 fps gives 250.
        long amountFrames = duration
                .convertTo(timeBase).ticks;

        // we can only go as much as we have frames, we always convert to frame rate timebase
        if (amount > amountFrames) {
            // limit to frame amount
            log.debug("Limiting frame extraction to amount of frames {}", amountFrames);

            amount = (int) amountFrames;
        }

        RationalTime durationToUse = duration;
        if (mode == ExtractionMode.KEYFRAMES) {
            // keyframes capture a frame at time, we only have time up to last frame, so subtract one frame
            durationToUse = duration.minus(RationalTime.ofFrameRate(1, timeBase));
        }

        RationalTime[] rationalTimeArr = new RationalTime[amount];

        for (int i = 0; i < amount; i++) {

            // KEYFRAMES divides by amount-1 so the last index reaches 100%; SEGMENTS divides by
            // amount so the last start stays one slice short of the end. With 10 s at 25 fps, 5
            // keyframes give 0, 2.49, 4.98, 7.47, 9.96 s and 4 segments give 0, 2.5, 5, 7.5 s. A
            // single keyframe would divide by zero, so it is guarded to 0%.
            float amountMinusOne = amount - ((mode == ExtractionMode.KEYFRAMES) ? 1 : 0);
            float percentInteger = (amountMinusOne == 0) ? 0 :
                    (i * 100 / amountMinusOne);

            // Index 0 always yields exactly ZERO rather than a scaled value.
            if (percentInteger == 0) {
                rationalTimeArr[i] = RationalTime.ZERO;
                continue;
            }

            rationalTimeArr[i] = durationToUse
                    .scale(percentInteger / 100.0);
        }
        return rationalTimeArr;
    }

    private RationalTime parseTimeString(String timeValue, final FsNode file) {
        // Because decimal is tested first, "10.05" is read as 10.05 seconds even though it also
        // matches the timecode pattern with '.' as frame separator.
        if (timeValue.matches(DECIMAL_PATTERN)) {
            return RationalTime.ofSeconds(Double.parseDouble(timeValue));
        } else if (timeValue.matches(ANCHORED_TIMECODE_PATTERN)) {
            // A bare timecode needs the file's frame rate, inverted into a time base (25 fps
            // becomes 1/25).
            TimeBase timebase = findTimeBase(file)
                    .map(IntRational::invert)
                    .map(TimeBase::of)
                    .orElseThrow(() -> new IllegalInputSettingException("Couldn't read frame rate from source, please supply a time base"));
            try {
                return Timecode.parse(timebase, timeValue).toRationalTime();
            } catch (Exception e) {
                throw new IllegalInputSettingException("Can't parse time code: " + timeValue, e);
            }
        } else if (timeValue.matches(FRAME_AT_RATE_PATTERN)) {
            String[] parts = timeValue.split("@");

            TimeBase t = null;

            String rateStr = parts[1];

            if (rateStr.matches(RATIO_PATTERN)) {
                String[] ratioParts = rateStr.split(":");
                // A ratio is a frame rate, so numerator and denominator are swapped: "30000:1001"
                // becomes time base 1001/30000.
                t = TimeBase.of(Long.parseLong(ratioParts[1]), Long.parseLong(ratioParts[0]));
            } else {
                try {
                    // A plain integer is frames per second, giving time base 1/rate; keywords fail
                    // this parse and fall through to the named rates.
                    t = TimeBase.of(1, Long.parseLong(rateStr));
                } catch (NumberFormatException nfe) {
                    if ("pal".equalsIgnoreCase(rateStr)) {
                        t = TimeBase.of(FrameRate.FPS_25.invert());
                    } else if ("ntsc".equalsIgnoreCase(rateStr)) {
                        t = TimeBase.of(FrameRate.NTSC_FPS_29_97.invert());
                    } else if ("auto".equalsIgnoreCase(rateStr)) {
                        t = findTimeBase(file)
                                .map(IntRational::invert)
                                .map(TimeBase::of)
                                .orElseThrow(() -> new IllegalInputSettingException("Couldn't read frame rate from source, please supply a time base"));
                    }
                }

                // Reached only when the rate is none of the recognised forms.
                if (t == null) {
                    throw new IllegalInputSettingException("Unable to determine time base from string representation: " + rateStr);
                }
            }

            if (parts[0].matches(INTEGER_PATTERN)) {
                // A plain count is ticks in that base: "120@25" is 120/25 = 4.8 s.
                return RationalTime.of(Long.parseLong(parts[0]), t);
            } else {
                try {
                    return Timecode.parse(t, parts[0]).toRationalTime();
                } catch (Exception e) {
                    throw new IllegalInputSettingException("Can't parse time code: " + parts[0], e);
                }
            }
        }

        throw new IllegalInputSettingException("Unsupported time value input format: " + timeValue);
    }

    Optional<FrameRate> findTimeBase(final FsNode file) {
        try {
            // Any failure in the metadata lookup is swallowed and reported as an empty Optional;
            // files without a main video stream also give empty.
            de.lanteno.media.av.streams.MediaContainer metaData = provider.getMetadata(file, de.lanteno.media.av.streams.MediaContainer.class);
            if (metaData.getMainVideoStream() != null) {
                return Optional.ofNullable(metaData.getMainVideoStream().getFrameRate());
            }
        } catch (Exception e) {
            log.debug("Error extracting metadata while trying to read the frame rate");
        }
        return Optional.empty();
    }

    Optional<RationalTime> findDuration(final FsNode file) {
        try {
            de.lanteno.media.av.streams.MediaContainer metaData = provider.getMetadata(file, de.lanteno.media.av.streams.MediaContainer.class);
            if (metaData.getMainVideoStream() != null) {
                // The stream duration is rebuilt as a RationalTime with the same ticks and time
                // base.
                return Optional.ofNullable(metaData.getMainVideoStream().getDuration()).map(d -> RationalTime.of(d.ticks, d.timebase));
            }
        } catch (Exception e) {
            log.debug("Error extracting metadata while trying to read the duration");
        }
        return Optional.empty();
    }
}
