/*
 * Lists XDCAM HD422 and EX encoding presets, each fixing family, pixel format, resolution, frame
 * rate, scan, bitrate and whether that bitrate is constant. find and forStream recognise a preset
 * from a VideoTrack or a VideoStream. Both first reject anything that is not MPEG2, not YUV422P or
 * YUV420P, or not square-pixel. They then filter values() in declaration order and return the
 * first match or null. describe turns a preset back into a readable name.
 */
package de.lanteno.media.av.xdcam;

import static de.lanteno.media.av.FrameRate.FPS_25;
import static de.lanteno.media.av.FrameRate.FPS_50;
import static de.lanteno.media.av.FrameRate.NTSC_FILM_FPS_24;
import static de.lanteno.media.av.FrameRate.NTSC_FPS_29_97;
import static de.lanteno.media.av.FrameRate.NTSC_FPS_59_94;
import static de.lanteno.media.av.PixelFormat.YUV420P;
import static de.lanteno.media.av.PixelFormat.YUV422P;
import static de.lanteno.media.av.Resolution2.FULL_HD;
import static de.lanteno.media.av.Resolution2.HD_720;
import static de.lanteno.media.av.ScanType.INTERLACED_TOP_FIELD_FIRST;
import static de.lanteno.media.av.ScanType.PROGRESSIVE;
import static de.lanteno.media.av.xdcam.XdcamFamily.XDCAM_EX;
import static de.lanteno.media.av.xdcam.XdcamFamily.XDCAM_HD422;

import com.google.common.collect.Sets;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.streams.VideoStream;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No two presets share pixel format, resolution, frame rate constant and interlace flag. Pixel
 * format alone separates HD422 (YUV422P, 50000000, constant) from EX (YUV420P, 35000000,
 * variable).
 */
public enum XdcamPreset {
    // XDCAM HD422
    XDCAM_HD422_720p24_CBR(XDCAM_HD422, YUV422P, HD_720, NTSC_FILM_FPS_24, false, 50000000L, true),
    XDCAM_HD422_720p25_CBR(XDCAM_HD422, YUV422P, HD_720, FPS_25, false, 50000000L, true),
    XDCAM_HD422_720p50_CBR(XDCAM_HD422, YUV422P, HD_720, FPS_50, false, 50000000L, true),
    XDCAM_HD422_720p60_CBR(XDCAM_HD422, YUV422P, HD_720, NTSC_FPS_59_94, false, 50000000L, true),
    XDCAM_HD422_1080p24_CBR(XDCAM_HD422, YUV422P, FULL_HD, NTSC_FILM_FPS_24, false, 50000000L, true),
    XDCAM_HD422_1080p25_CBR(XDCAM_HD422, YUV422P, FULL_HD, FPS_25, false, 50000000L, true),
    XDCAM_HD422_1080p30_CBR(XDCAM_HD422, YUV422P, FULL_HD, NTSC_FPS_29_97, false, 50000000L, true),
    XDCAM_HD422_1080i50_CBR(XDCAM_HD422, YUV422P, FULL_HD, FPS_25, true, 50000000L, true),
    XDCAM_HD422_1080i60_CBR(XDCAM_HD422, YUV422P, FULL_HD, NTSC_FPS_29_97, true, 50000000L, true),

    // XDCAM EX
    XDCAM_EX_720p24_VBR(XDCAM_EX, YUV420P, HD_720, NTSC_FILM_FPS_24, false, 35000000L, false),
    XDCAM_EX_720p25_VBR(XDCAM_EX, YUV420P, HD_720, FPS_25, false, 35000000L, false),
    XDCAM_EX_720p30_VBR(XDCAM_EX, YUV420P, HD_720, NTSC_FPS_29_97, false, 35000000L, false),
    XDCAM_EX_720p50_VBR(XDCAM_EX, YUV420P, HD_720, FPS_50, false, 35000000L, false),
    XDCAM_EX_720p60_VBR(XDCAM_EX, YUV420P, HD_720, NTSC_FPS_59_94, false, 35000000L, false),
    XDCAM_EX_1080p24_VBR(XDCAM_EX, YUV420P, FULL_HD, NTSC_FILM_FPS_24, false, 35000000L, false),
    XDCAM_EX_1080p25_VBR(XDCAM_EX, YUV420P, FULL_HD, FPS_25, false, 35000000L, false),
    XDCAM_EX_1080p30_VBR(XDCAM_EX, YUV420P, FULL_HD, NTSC_FPS_29_97, false, 35000000L, false),
    XDCAM_EX_1080i50_VBR(XDCAM_EX, YUV420P, FULL_HD, FPS_25, true, 35000000L, false),
    XDCAM_EX_1080i60_VBR(XDCAM_EX, YUV420P, FULL_HD, NTSC_FPS_29_97, true, 35000000L, false);

    /**
     * Interlaced presets store the frame rate, not the field rate: the 1080i50 entries carry
     * FPS_25 and the 1080i60 entries NTSC_FPS_29_97, and describe doubles it for the name.
     */
    private final XdcamFamily family;
    private final PixelFormat pixelFormat;
    private final Resolution2 resolution;
    private final FrameRate frameRate;
    private final boolean interlaced;
    private final long bitrate;
    private final boolean constantBitrate;
    private final static Logger LOG = LoggerFactory.getLogger(XdcamPreset.class);

    XdcamPreset(XdcamFamily family, PixelFormat pixelFormat, Resolution2 resolution, FrameRate frameRate, boolean interlaced, long bitrate, boolean constantBitrate) {
        this.family = family;
        this.pixelFormat = pixelFormat;
        this.resolution = resolution;
        this.frameRate = frameRate;
        this.interlaced = interlaced;
        this.bitrate = bitrate;
        this.constantBitrate = constantBitrate;
    }

    public XdcamFamily getFamily() {
        return family;
    }

    public Resolution2 getResolution() {
        return resolution;
    }

    public FrameRate getFrameRate() {
        return frameRate;
    }

    public PixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public long getBitrate() {
        return bitrate;
    }

    public boolean isConstantBitrate() {
        return constantBitrate;
    }

    public boolean isInterlaced() {
        return interlaced;
    }

    /**
     * Each rejection logs its reason at debug level and returns null. A track passing the three
     * checks is compared, preset by preset in declaration order, on pixel format, display size
     * against resolution, frame rate and scan. The scan filter relies on && binding tighter than
     * ||, and peek only logs the preset that reaches findFirst.
     */
    public static XdcamPreset find(VideoTrack track) {
        // validate codec
        if (track.getCodec() != Codec2.MPEG2) {
            LOG.debug("No MPEG2, so no XDCAM");
            return null;
        }
        // validate pixel format
        if (!Sets.newHashSet(YUV422P, YUV420P).contains(track.getPixelFormat())) {
            LOG.debug("{} is not a valid pixel format, so no XDCAM", track.getPixelFormat());
            return null;
        }
        // stop if no square pixels used
        if (!track.getPixelAspectRatio().equals(AspectRatio.of4(1, 1))) {
            // Reached for any ratio other than 1:1, as no preset describes non-square pixels; the
            // message names the family the pixel format points to, HD422 for YUV422P and EX for
            // YUV420P.
            LOG.debug("XDCAM {} has no anamorphic mode, so no XDCAM",
                    (YUV422P.equals(track.getPixelFormat()) ? "HD422" : "EX"));
            return null;
        }
        // The frame-rate filter accepts the track's getFrameRate() value either as the FrameRate
        // constant or as its decimal form. Interlaced presets match only top-field-first tracks.
        return Arrays.stream(XdcamPreset.values())
                .filter(p -> p.pixelFormat.equals(track.getPixelFormat()))
                .filter(p -> p.resolution.equals(track.getDisplaySize()))
                .filter(p -> Sets.newHashSet(p.frameRate, p.frameRate.toDecimal()).contains(track.getFrameRate()))
                .filter(p -> p.interlaced && INTERLACED_TOP_FIELD_FIRST.equals(track.getScanType()) || !p.interlaced && PROGRESSIVE.equals(track.getScanType()))
                .peek(p -> LOG.debug("matched {}", p))
                .findFirst().orElse(null);
    }

    /**
     * The same match as {@link #find(VideoTrack)} for the program's stream description.
     */
    public static XdcamPreset forStream(VideoStream stream) {
        // Folds find's three pre-checks into one test with a single log line; with the constant on
        // the left, a null pixel aspect ratio simply fails the test.
        if (stream.getCodec() != Codec2.MPEG2
                || !Sets.newHashSet(YUV422P, YUV420P).contains(stream.getPixelFormat())
                || !AspectRatio.of4(1, 1).equals(stream.getPixelAspectRatio())) {
            LOG.debug("{} is no XDCAM stream", stream);
            return null;
        }
        // A stream carries width and height rather than a display size, so one Resolution2 is
        // built here, outside the lambdas, and compared with each preset's resolution.
        Resolution2 size = Resolution2.of3(stream.getWidth(), stream.getHeight());
        return Arrays.stream(XdcamPreset.values())
                .filter(p -> p.pixelFormat.equals(stream.getPixelFormat()))
                .filter(p -> p.resolution.equals(size))
                .filter(p -> Sets.newHashSet(p.frameRate, p.frameRate.toDecimal()).contains(stream.getFrameRate()))
                .filter(p -> p.interlaced && INTERLACED_TOP_FIELD_FIRST.equals(stream.getScanType()) || !p.interlaced && PROGRESSIVE.equals(stream.getScanType()))
                .findFirst().orElse(null);
    }

    /**
     * Joins family label, height, scan letter, rate and CBR or VBR. Interlaced presets print twice
     * the nominal rate of their stored frame rate after the "i", which is how an entry holding
     * FPS_25 matches its 1080i50 name.
     */
    public String describe() {
        return family.getLabel() + " " + resolution.getHeight()
                + (interlaced ? "i" : "p")
                + (interlaced ? frameRate.getNominalRate() * 2 : frameRate.getNominalRate())
                + " " + (constantBitrate ? "CBR" : "VBR");
    }

}
