/*
 * Maps a video track to an entry in a fixed table of named video formats. Each constant pairs a
 * display string with a Resolution2, a FrameRate, a progressive flag and an AspectRatio stored as
 * colorimetry. find streams the constants in declaration order, tests each with matches against
 * the track's frame size, rate, scan type and pixel aspect ratio, and returns the first hit or an
 * empty Optional. The constants hold only final fields set once during class initialization, so
 * declaration order alone decides which entry wins when several carry equal values. The getters
 * hand back the display string, resolution and AspectRatio of whichever entry the caller holds.
 */
package de.lanteno.apple.fcpxml;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.stream.VideoTrack;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Optional;

/**
 * The constants form a lookup table searched by find. Their declaration order is part of the
 * behavior, because values() returns them in that order and find stops at the first match. Moving
 * a line can change the result for a track that two entries both fit. The frame rate and
 * progressive flag have no getters, so outside code sees them only through find's choice of entry.
 */
public enum VideoFormat2 {

    /**
     * Each entry passes five values to the constructor: the display string, resolution, frame
     * rate, progressive flag and AspectRatio. In the interlaced rows the stored rate is the
     * per-frame constant (FPS_25 here) and progressive is false. matches compares exactly these
     * fields, so a track fits this row only when its rate's toDecimal equals FPS_25's and its scan
     * type is anything other than ScanType.PROGRESSIVE. Changing FPS_25 here would change which
     * tracks land on this entry, not just its label.
     */
    FFVIDEOFORMAT1080I50("FFVideoFormat1080i50", Resolution2.FULL_HD, FrameRate.FPS_25, false, AspectRatio.SQUARE),
    FFVIDEOFORMAT1080I5994("FFVideoFormat1080i5994", Resolution2.FULL_HD, FrameRate.NTSC_FPS_29_97, false, AspectRatio.SQUARE),
    /**
     * Rows built with NTSC_FILM_FPS_24 or NTSC_FPS_29_97 rely on toDecimal equality with the
     * track's rate. A track reporting a rate whose decimal differs from the stored constant's,
     * even by rounding, matches none of these rows and may fall through to an empty Optional.
     */
    FFVIDEOFORMAT1080P2398("FFVideoFormat1080p2398", Resolution2.FULL_HD, FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1080P24("FFVideoFormat1080p24", Resolution2.FULL_HD, FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1080P25("FFVideoFormat1080p25", Resolution2.FULL_HD, FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1080P2997("FFVideoFormat1080p2997", Resolution2.FULL_HD, FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1080P30("FFVideoFormat1080p30", Resolution2.FULL_HD, FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1080P50("FFVideoFormat1080p50", Resolution2.FULL_HD, FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1080P5994("FFVideoFormat1080p5994", Resolution2.FULL_HD, FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1080P60("FFVideoFormat1080p60", Resolution2.FULL_HD, FrameRate.FPS_60, true, AspectRatio.SQUARE),
    /**
     * Rows with sizes that have no named Resolution2 constant build them with Resolution2.parse3
     * while the enum class initializes. This call runs once per constant, so this size is parsed
     * separately for each of its eight rows. If parse3 threw here, initialization of the whole
     * enum would fail and every later use of VideoFormat2 would fail with it. Matching these rows
     * depends on Resolution2.equals treating the parsed value and the track's frame size as equal.
     */
    FFVIDEOFORMAT1280X1080I50("FFVideoFormat1280x1080i50", Resolution2.parse3("1280x1080"), FrameRate.FPS_25, false, AspectRatio.SQUARE),
    FFVIDEOFORMAT1280X1080I5994("FFVideoFormat1280x1080i5994", Resolution2.parse3("1280x1080"), FrameRate.NTSC_FPS_29_97, false, AspectRatio.SQUARE),
    FFVIDEOFORMAT1280X1080P2398("FFVideoFormat1280x1080p2398", Resolution2.parse3("1280x1080"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1280X1080P24("FFVideoFormat1280x1080p24", Resolution2.parse3("1280x1080"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1280X1080P25("FFVideoFormat1280x1080p25", Resolution2.parse3("1280x1080"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1280X1080P2997("FFVideoFormat1280x1080p2997", Resolution2.parse3("1280x1080"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1280X1080P30("FFVideoFormat1280x1080p30", Resolution2.parse3("1280x1080"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1280X1080P50("FFVideoFormat1280x1080p50", Resolution2.parse3("1280x1080"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1280X1080P5994("FFVideoFormat1280x1080p5994", Resolution2.parse3("1280x1080"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT1280X1080P60("FFVideoFormat1280x1080p60", Resolution2.parse3("1280x1080"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    /**
     * The ten HDV_1440 rows from here to FFVIDEOFORMAT1440X1080P60 are the only entries built with
     * AspectRatio.STANDARD_4_3; every other row uses SQUARE. A track whose getPixelAspectRatio
     * equals STANDARD_4_3 can therefore match only these rows. A track with this frame size but a
     * SQUARE pixel aspect matches none of the 1440 rows.
     */
    FFVIDEOFORMAT1440X1080I50("FFVideoFormat1440x1080i50", Resolution2.HDV_1440, FrameRate.FPS_25, false, AspectRatio.STANDARD_4_3),
    FFVIDEOFORMAT1440X1080I5994("FFVideoFormat1440x1080i5994", Resolution2.HDV_1440, FrameRate.NTSC_FPS_29_97, false, AspectRatio.STANDARD_4_3),
    FFVIDEOFORMAT1440X1080P2398("FFVideoFormat1440x1080p2398", Resolution2.HDV_1440, FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.STANDARD_4_3),
    FFVIDEOFORMAT1440X1080P24("FFVideoFormat1440x1080p24", Resolution2.HDV_1440, FrameRate.FPS_24, true, AspectRatio.STANDARD_4_3),
    FFVIDEOFORMAT1440X1080P25("FFVideoFormat1440x1080p25", Resolution2.HDV_1440, FrameRate.FPS_25, true, AspectRatio.STANDARD_4_3),
    FFVIDEOFORMAT1440X1080P2997("FFVideoFormat1440x1080p2997", Resolution2.HDV_1440, FrameRate.NTSC_FPS_29_97, true, AspectRatio.STANDARD_4_3),
    FFVIDEOFORMAT1440X1080P30("FFVideoFormat1440x1080p30", Resolution2.HDV_1440, FrameRate.FPS_30, true, AspectRatio.STANDARD_4_3),
    FFVIDEOFORMAT1440X1080P50("FFVideoFormat1440x1080p50", Resolution2.HDV_1440, FrameRate.FPS_50, true, AspectRatio.STANDARD_4_3),
    FFVIDEOFORMAT1440X1080P5994("FFVideoFormat1440x1080p5994", Resolution2.HDV_1440, FrameRate.NTSC_FPS_59_94, true, AspectRatio.STANDARD_4_3),
    FFVIDEOFORMAT1440X1080P60("FFVideoFormat1440x1080p60", Resolution2.HDV_1440, FrameRate.FPS_60, true, AspectRatio.STANDARD_4_3),
    /**
     * From here on, each resolution group except the last few lists eight progressive rows in the
     * same rate order: NTSC_FILM_FPS_24, FPS_24, FPS_25, NTSC_FPS_29_97, FPS_30, FPS_50,
     * NTSC_FPS_59_94, FPS_60. Example: a progressive SQUARE track with this frame size and a rate
     * equal to FPS_25 fails the rate test on the first two rows and is returned as
     * FFVIDEOFORMAT2048X1024P25, unless an earlier row carries equal values.
     */
    FFVIDEOFORMAT2048X1024P2398("FFVideoFormat2048x1024p2398", Resolution2.parse3("2048x1024"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1024P24("FFVideoFormat2048x1024p24", Resolution2.parse3("2048x1024"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1024P25("FFVideoFormat2048x1024p25", Resolution2.parse3("2048x1024"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1024P2997("FFVideoFormat2048x1024p2997", Resolution2.parse3("2048x1024"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1024P30("FFVideoFormat2048x1024p30", Resolution2.parse3("2048x1024"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1024P50("FFVideoFormat2048x1024p50", Resolution2.parse3("2048x1024"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1024P5994("FFVideoFormat2048x1024p5994", Resolution2.parse3("2048x1024"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1024P60("FFVideoFormat2048x1024p60", Resolution2.parse3("2048x1024"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    /**
     * The DCI_2K rows use a named Resolution2 constant instead of parse3. The resolution test
     * calls resolution.equals(track.getFrameSize()), so a track matches this group only if
     * Resolution2's equality accepts its frame size against DCI_2K.
     */
    FFVIDEOFORMAT2048X1080P2398("FFVideoFormat2048x1080p2398", Resolution2.DCI_2K, FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1080P24("FFVideoFormat2048x1080p24", Resolution2.DCI_2K, FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1080P25("FFVideoFormat2048x1080p25", Resolution2.DCI_2K, FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1080P2997("FFVideoFormat2048x1080p2997", Resolution2.DCI_2K, FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1080P30("FFVideoFormat2048x1080p30", Resolution2.DCI_2K, FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1080P50("FFVideoFormat2048x1080p50", Resolution2.DCI_2K, FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1080P5994("FFVideoFormat2048x1080p5994", Resolution2.DCI_2K, FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1080P60("FFVideoFormat2048x1080p60", Resolution2.DCI_2K, FrameRate.FPS_60, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1152P2398("FFVideoFormat2048x1152p2398", Resolution2.parse3("2048x1152"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1152P24("FFVideoFormat2048x1152p24", Resolution2.parse3("2048x1152"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1152P25("FFVideoFormat2048x1152p25", Resolution2.parse3("2048x1152"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1152P2997("FFVideoFormat2048x1152p2997", Resolution2.parse3("2048x1152"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1152P30("FFVideoFormat2048x1152p30", Resolution2.parse3("2048x1152"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1152P50("FFVideoFormat2048x1152p50", Resolution2.parse3("2048x1152"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1152P5994("FFVideoFormat2048x1152p5994", Resolution2.parse3("2048x1152"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1152P60("FFVideoFormat2048x1152p60", Resolution2.parse3("2048x1152"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1536P2398("FFVideoFormat2048x1536p2398", Resolution2.parse3("2048x1536"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1536P24("FFVideoFormat2048x1536p24", Resolution2.parse3("2048x1536"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1536P25("FFVideoFormat2048x1536p25", Resolution2.parse3("2048x1536"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1536P2997("FFVideoFormat2048x1536p2997", Resolution2.parse3("2048x1536"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1536P30("FFVideoFormat2048x1536p30", Resolution2.parse3("2048x1536"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1536P50("FFVideoFormat2048x1536p50", Resolution2.parse3("2048x1536"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1536P5994("FFVideoFormat2048x1536p5994", Resolution2.parse3("2048x1536"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1536P60("FFVideoFormat2048x1536p60", Resolution2.parse3("2048x1536"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1556P2398("FFVideoFormat2048x1556p2398", Resolution2.parse3("2048x1556"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1556P24("FFVideoFormat2048x1556p24", Resolution2.parse3("2048x1556"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1556P25("FFVideoFormat2048x1556p25", Resolution2.parse3("2048x1556"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1556P2997("FFVideoFormat2048x1556p2997", Resolution2.parse3("2048x1556"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1556P30("FFVideoFormat2048x1556p30", Resolution2.parse3("2048x1556"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1556P50("FFVideoFormat2048x1556p50", Resolution2.parse3("2048x1556"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1556P5994("FFVideoFormat2048x1556p5994", Resolution2.parse3("2048x1556"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT2048X1556P60("FFVideoFormat2048x1556p60", Resolution2.parse3("2048x1556"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    /**
     * The UHD_4K rows follow the same eight-rate pattern as the groups above. When adding a rate,
     * every group needs its own row, because each entry is a fixed combination of resolution,
     * rate, scan and aspect values, and no entry matches a range of them.
     */
    FFVIDEOFORMAT3840X2160P2398("FFVideoFormat3840x2160p2398", Resolution2.UHD_4K, FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT3840X2160P24("FFVideoFormat3840x2160p24", Resolution2.UHD_4K, FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT3840X2160P25("FFVideoFormat3840x2160p25", Resolution2.UHD_4K, FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT3840X2160P2997("FFVideoFormat3840x2160p2997", Resolution2.UHD_4K, FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT3840X2160P30("FFVideoFormat3840x2160p30", Resolution2.UHD_4K, FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT3840X2160P50("FFVideoFormat3840x2160p50", Resolution2.UHD_4K, FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT3840X2160P5994("FFVideoFormat3840x2160p5994", Resolution2.UHD_4K, FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT3840X2160P60("FFVideoFormat3840x2160p60", Resolution2.UHD_4K, FrameRate.FPS_60, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2048P2398("FFVideoFormat4096x2048p2398", Resolution2.parse3("4096x2048"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2048P24("FFVideoFormat4096x2048p24", Resolution2.parse3("4096x2048"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2048P25("FFVideoFormat4096x2048p25", Resolution2.parse3("4096x2048"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2048P2997("FFVideoFormat4096x2048p2997", Resolution2.parse3("4096x2048"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2048P30("FFVideoFormat4096x2048p30", Resolution2.parse3("4096x2048"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2048P50("FFVideoFormat4096x2048p50", Resolution2.parse3("4096x2048"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2048P5994("FFVideoFormat4096x2048p5994", Resolution2.parse3("4096x2048"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2048P60("FFVideoFormat4096x2048p60", Resolution2.parse3("4096x2048"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2160P2398("FFVideoFormat4096x2160p2398", Resolution2.DCI_4K, FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2160P24("FFVideoFormat4096x2160p24", Resolution2.DCI_4K, FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2160P25("FFVideoFormat4096x2160p25", Resolution2.DCI_4K, FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2160P2997("FFVideoFormat4096x2160p2997", Resolution2.DCI_4K, FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2160P30("FFVideoFormat4096x2160p30", Resolution2.DCI_4K, FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2160P50("FFVideoFormat4096x2160p50", Resolution2.DCI_4K, FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2160P5994("FFVideoFormat4096x2160p5994", Resolution2.DCI_4K, FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2160P60("FFVideoFormat4096x2160p60", Resolution2.DCI_4K, FrameRate.FPS_60, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2304P2398("FFVideoFormat4096x2304p2398", Resolution2.parse3("4096x2304"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2304P24("FFVideoFormat4096x2304p24", Resolution2.parse3("4096x2304"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2304P25("FFVideoFormat4096x2304p25", Resolution2.parse3("4096x2304"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2304P2997("FFVideoFormat4096x2304p2997", Resolution2.parse3("4096x2304"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2304P30("FFVideoFormat4096x2304p30", Resolution2.parse3("4096x2304"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2304P50("FFVideoFormat4096x2304p50", Resolution2.parse3("4096x2304"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2304P5994("FFVideoFormat4096x2304p5994", Resolution2.parse3("4096x2304"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X2304P60("FFVideoFormat4096x2304p60", Resolution2.parse3("4096x2304"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X3112P2398("FFVideoFormat4096x3112p2398", Resolution2.parse3("4096x3112"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X3112P24("FFVideoFormat4096x3112p24", Resolution2.parse3("4096x3112"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X3112P25("FFVideoFormat4096x3112p25", Resolution2.parse3("4096x3112"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X3112P2997("FFVideoFormat4096x3112p2997", Resolution2.parse3("4096x3112"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X3112P30("FFVideoFormat4096x3112p30", Resolution2.parse3("4096x3112"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X3112P50("FFVideoFormat4096x3112p50", Resolution2.parse3("4096x3112"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X3112P5994("FFVideoFormat4096x3112p5994", Resolution2.parse3("4096x3112"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT4096X3112P60("FFVideoFormat4096x3112p60", Resolution2.parse3("4096x3112"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2160P2398("FFVideoFormat5120x2160p2398", Resolution2.parse3("5120x2160"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2160P24("FFVideoFormat5120x2160p24", Resolution2.parse3("5120x2160"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2160P25("FFVideoFormat5120x2160p25", Resolution2.parse3("5120x2160"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2160P2997("FFVideoFormat5120x2160p2997", Resolution2.parse3("5120x2160"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2160P30("FFVideoFormat5120x2160p30", Resolution2.parse3("5120x2160"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2160P50("FFVideoFormat5120x2160p50", Resolution2.parse3("5120x2160"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2160P5994("FFVideoFormat5120x2160p5994", Resolution2.parse3("5120x2160"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2160P60("FFVideoFormat5120x2160p60", Resolution2.parse3("5120x2160"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2560P2398("FFVideoFormat5120x2560p2398", Resolution2.parse3("5120x2560"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2560P24("FFVideoFormat5120x2560p24", Resolution2.parse3("5120x2560"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2560P25("FFVideoFormat5120x2560p25", Resolution2.parse3("5120x2560"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2560P2997("FFVideoFormat5120x2560p2997", Resolution2.parse3("5120x2560"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2560P30("FFVideoFormat5120x2560p30", Resolution2.parse3("5120x2560"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2560P50("FFVideoFormat5120x2560p50", Resolution2.parse3("5120x2560"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2560P5994("FFVideoFormat5120x2560p5994", Resolution2.parse3("5120x2560"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2560P60("FFVideoFormat5120x2560p60", Resolution2.parse3("5120x2560"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2700P2398("FFVideoFormat5120x2700p2398", Resolution2.parse3("5120x2700"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2700P24("FFVideoFormat5120x2700p24", Resolution2.parse3("5120x2700"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2700P25("FFVideoFormat5120x2700p25", Resolution2.parse3("5120x2700"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2700P2997("FFVideoFormat5120x2700p2997", Resolution2.parse3("5120x2700"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2700P30("FFVideoFormat5120x2700p30", Resolution2.parse3("5120x2700"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2700P50("FFVideoFormat5120x2700p50", Resolution2.parse3("5120x2700"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2700P5994("FFVideoFormat5120x2700p5994", Resolution2.parse3("5120x2700"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT5120X2700P60("FFVideoFormat5120x2700p60", Resolution2.parse3("5120x2700"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    /**
     * The small-frame groups below are not complete eight-rate sets. 640x360 has only an
     * NTSC_FPS_29_97 row, and the 640x480 and 960x540 groups stop at FPS_30. A progressive track
     * at one of these sizes with a rate of FPS_50, NTSC_FPS_59_94 or FPS_60 reaches no row here,
     * and find returns empty unless another entry matches.
     */
    FFVIDEOFORMAT640X360P2997("FFVideoFormat640x360p2997", Resolution2.parse3("640x360"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT640X480P2398("FFVideoFormat640x480p2398", Resolution2.VGA, FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT640X480P24("FFVideoFormat640x480p24", Resolution2.VGA, FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT640X480P25("FFVideoFormat640x480p25", Resolution2.VGA, FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT640X480P2997("FFVideoFormat640x480p2997", Resolution2.VGA, FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT640X480P30("FFVideoFormat640x480p30", Resolution2.VGA, FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720P2398("FFVideoFormat720p2398", Resolution2.HD_720, FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720P24("FFVideoFormat720p24", Resolution2.HD_720, FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720P25("FFVideoFormat720p25", Resolution2.HD_720, FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720P2997("FFVideoFormat720p2997", Resolution2.HD_720, FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720P30("FFVideoFormat720p30", Resolution2.HD_720, FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720P50("FFVideoFormat720p50", Resolution2.HD_720, FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720P5994("FFVideoFormat720p5994", Resolution2.HD_720, FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720P60("FFVideoFormat720p60", Resolution2.HD_720, FrameRate.FPS_60, true, AspectRatio.SQUARE),
    /**
     * Each plain row in the 720x486 group is followed by a _16X9 row built with identical
     * resolution, rate, scan flag and AspectRatio.SQUARE. matches therefore gives the same answer
     * for both. Because find returns the first match in declaration order, it always yields the
     * plain entry for a track that fits both. The _16X9 constant is reached only by naming it
     * directly, and its distinct display string comes only from getDisplayName.
     */
    FFVIDEOFORMAT720X486I5994("FFVideoFormat720x486i5994", Resolution2.parse3("720x486"), FrameRate.NTSC_FPS_29_97, false, AspectRatio.SQUARE),
    FFVIDEOFORMAT720X486I5994_16X9("FFVideoFormat720x486i5994_16x9", Resolution2.parse3("720x486"), FrameRate.NTSC_FPS_29_97, false, AspectRatio.SQUARE),
    FFVIDEOFORMAT720X486P2398("FFVideoFormat720x486p2398", Resolution2.parse3("720x486"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720X486P2398_16X9("FFVideoFormat720x486p2398_16x9", Resolution2.parse3("720x486"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720X486P2997("FFVideoFormat720x486p2997", Resolution2.parse3("720x486"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720X486P2997_16X9("FFVideoFormat720x486p2997_16x9", Resolution2.parse3("720x486"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    /**
     * The PAL_720 rows repeat the 720x486 pattern. Each plain row and its _16X9 twin store the
     * same four matched values, so find returns the plain one. Only FPS_25 rows exist at this
     * size, interlaced and progressive, so the scan flag alone separates FFVIDEOFORMAT720X576I50
     * from FFVIDEOFORMAT720X576P25.
     */
    FFVIDEOFORMAT720X576I50("FFVideoFormat720x576i50", Resolution2.PAL_720, FrameRate.FPS_25, false, AspectRatio.SQUARE),
    FFVIDEOFORMAT720X576I50_16X9("FFVideoFormat720x576i50_16x9", Resolution2.PAL_720, FrameRate.FPS_25, false, AspectRatio.SQUARE),
    FFVIDEOFORMAT720X576P25("FFVideoFormat720x576p25", Resolution2.PAL_720, FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT720X576P25_16X9("FFVideoFormat720x576p25_16x9", Resolution2.PAL_720, FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X540P2398("FFVideoFormat960x540p2398", Resolution2.parse3("960x540"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X540P24("FFVideoFormat960x540p24", Resolution2.parse3("960x540"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X540P25("FFVideoFormat960x540p25", Resolution2.parse3("960x540"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X540P2997("FFVideoFormat960x540p2997", Resolution2.parse3("960x540"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X540P30("FFVideoFormat960x540p30", Resolution2.parse3("960x540"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X720P2398("FFVideoFormat960x720p2398", Resolution2.parse3("960x720"), FrameRate.NTSC_FILM_FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X720P24("FFVideoFormat960x720p24", Resolution2.parse3("960x720"), FrameRate.FPS_24, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X720P25("FFVideoFormat960x720p25", Resolution2.parse3("960x720"), FrameRate.FPS_25, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X720P2997("FFVideoFormat960x720p2997", Resolution2.parse3("960x720"), FrameRate.NTSC_FPS_29_97, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X720P30("FFVideoFormat960x720p30", Resolution2.parse3("960x720"), FrameRate.FPS_30, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X720P50("FFVideoFormat960x720p50", Resolution2.parse3("960x720"), FrameRate.FPS_50, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X720P5994("FFVideoFormat960x720p5994", Resolution2.parse3("960x720"), FrameRate.NTSC_FPS_59_94, true, AspectRatio.SQUARE),
    FFVIDEOFORMAT960X720P60("FFVideoFormat960x720p60", Resolution2.parse3("960x720"), FrameRate.FPS_60, true, AspectRatio.SQUARE),
    /**
     * Rows are added above this semicolon. A new row's position decides whether find prefers it
     * over an existing row with equal values, because the search walks the constants top to
     * bottom.
     */
    ;

    /**
     * This is the string passed as each constant's first argument. It is returned as given, with
     * its mixed case, and is never used for matching.
     */
    private final String displayName;
    /**
     * This is compared first in matches. A row whose resolution differs from the track's frame
     * size is rejected before the track's rate, scan type or pixel aspect ratio is read.
     */
    private final Resolution2 resolution;
    /**
     * This is compared through toDecimal, never as an object. Two different FrameRate instances
     * with equal decimals therefore match.
     */
    private final FrameRate frameRate;
    /**
     * This holds true for progressive rows and false for interlaced ones. matches checks it
     * against whether the track's scan type equals ScanType.PROGRESSIVE.
     */
    private final boolean progressive;
    /**
     * Despite its name, this field holds an AspectRatio. matches compares it with the track's
     * getPixelAspectRatio value.
     */
    private final AspectRatio colorimetry;

    /**
     * The constructor stores its arguments without checks. A null resolution, frame rate or
     * AspectRatio would be kept, and matches would throw a NullPointerException once it reached
     * that entry's test. The frame rate and colorimetry tests run only if the earlier tests
     * passed.
     */
    VideoFormat2(String displayName, Resolution2 resolution, FrameRate frameRate,
        boolean progressive, AspectRatio colorimetry) {
        this.displayName = displayName;
        this.resolution = resolution;
        this.frameRate = frameRate;
        this.progressive = progressive;
        this.colorimetry = colorimetry;
    }

    public static Optional<VideoFormat2> find(@Nonnull VideoTrack track) {
        return Arrays.stream(values())
            .filter(format -> format.matches(track))
            .findFirst();
    }

    /**
     * All four conditions must hold. Because && stops at the first false one, the track's rate,
     * scan and getPixelAspectRatio values are read only for entries whose resolution equals the
     * track's frame size.
     */
    private boolean matches(@Nonnull VideoTrack track) {
        // Frame rates are compared through toDecimal on both sides rather than as objects. The
        // scan test compares two booleans: a track counts as progressive only when
        // getScanType equals ScanType.PROGRESSIVE, so any other value matches only entries
        // built with progressive false. The last test compares the stored AspectRatio with the
        // track's getPixelAspectRatio value.
        return resolution.equals(track.getFrameSize()) &&
            frameRate.toDecimal().equals(track.getFrameRate().toDecimal()) &&
            ScanType.PROGRESSIVE.equals(track.getScanType()) == progressive &&
            colorimetry.equals(track.getPixelAspectRatio());
    }

    /**
     * This returns the constructor's first argument, not name(). For FFVIDEOFORMAT1080P25 it gives
     * "FFVideoFormat1080p25", while name() gives "FFVIDEOFORMAT1080P25". For each _16X9 row this
     * string is the only value that differs from its plain twin.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * This returns the stored reference itself. For parse3 rows it is the instance built during
     * enum initialization.
     */
    public Resolution2 getResolution() {
        return resolution;
    }

    /**
     * This returns the AspectRatio held in the colorimetry field. It is SQUARE for every row
     * except the ten HDV_1440 rows, which return STANDARD_4_3.
     */
    public AspectRatio getColorimetry() {
        return colorimetry;
    }
}
