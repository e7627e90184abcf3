/*
 * Defines XDCAM HD422 and EX encoding presets and matches a probed video track to one of them.
 * Each preset fixes a family, pixel format, resolution, frame rate, interlace flag, bitrate and
 * constant-bitrate flag. detect first requires the MPEG2 codec, then branches on pixel format
 * (YUV422P to the HD422 presets, YUV420P to the EX ones), then on display resolution. Within a
 * resolution it tests frame rate and scan type in a fixed order and returns the first preset that
 * fits, or null. describe builds a short readable name from a preset's own fields.
 */
package de.lanteno.media.av.xdcam;

import com.google.common.collect.Sets;

import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.codec.ScanType;
import de.lanteno.media.av.info.VideoTrack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants pass arguments in constructor order: family, pixel format, resolution, frame rate,
 * interlaced, bitrate, constant bitrate. The i50 and i60 constants carry FPS_25 and FPS_29_97 with
 * interlaced set, which matches describe doubling the rate for interlaced presets.
 */
public enum XdcamPreset {
  // XDCAM_HD: no presets
  // XDCAM_HD422 720
  XDCAM_HD422_720p24_CBR(XdcamFamily.XDCAM_HD422, PixelFormat.YUV422P, Resolution.HD_720, FrameRate.FILM_FPS_23_976, false, 50000000, true),
  /**
   * Every HD422 preset uses YUV422P, a bitrate of 50000000 and constant bitrate; only the
   * resolution, frame rate and interlace flag vary.
   */
  XDCAM_HD422_720p25_CBR(XdcamFamily.XDCAM_HD422, PixelFormat.YUV422P, Resolution.HD_720, FrameRate.FPS_25, false, 50000000, true),
  XDCAM_HD422_720p50_CBR(XdcamFamily.XDCAM_HD422, PixelFormat.YUV422P, Resolution.HD_720, FrameRate.FPS_50, false, 50000000, true),
  XDCAM_HD422_720p60_CBR(XdcamFamily.XDCAM_HD422, PixelFormat.YUV422P, Resolution.HD_720, FrameRate.FPS_59_94, false, 50000000, true),
  // XDCAM_HD422 1080
  XDCAM_HD422_1080p24_CBR(XdcamFamily.XDCAM_HD422, PixelFormat.YUV422P, Resolution.FHD, FrameRate.FILM_FPS_23_976, false, 50000000, true),
  XDCAM_HD422_1080p25_CBR(XdcamFamily.XDCAM_HD422, PixelFormat.YUV422P, Resolution.FHD, FrameRate.FPS_25, false, 50000000, true),
  XDCAM_HD422_1080p30_CBR(XdcamFamily.XDCAM_HD422, PixelFormat.YUV422P, Resolution.FHD, FrameRate.FPS_29_97, false, 50000000, true),
  /**
   * This interlaced preset shares its frame rate with XDCAM_HD422_1080p25_CBR and differs only in
   * the interlaced flag.
   */
  XDCAM_HD422_1080i50_CBR(XdcamFamily.XDCAM_HD422, PixelFormat.YUV422P, Resolution.FHD, FrameRate.FPS_25, true, 50000000, true),
  XDCAM_HD422_1080i60_CBR(XdcamFamily.XDCAM_HD422, PixelFormat.YUV422P, Resolution.FHD, FrameRate.FPS_29_97, true, 50000000, true),

  // XDCAM_EX 720
  XDCAM_EX_720p24_VBR(XdcamFamily.XDCAM_EX, PixelFormat.YUV420P, Resolution.HD_720, FrameRate.FILM_FPS_23_976, false, 35000000, false),
  /**
   * Every EX preset uses YUV420P, a bitrate of 35000000 and variable bitrate. Unlike HD422, EX
   * also has a 720 preset at FPS_29_97.
   */
  XDCAM_EX_720p25_VBR(XdcamFamily.XDCAM_EX, PixelFormat.YUV420P, Resolution.HD_720, FrameRate.FPS_25, false, 35000000, false),
  XDCAM_EX_720p30_VBR(XdcamFamily.XDCAM_EX, PixelFormat.YUV420P, Resolution.HD_720, FrameRate.FPS_29_97, false, 35000000, false),
  XDCAM_EX_720p50_VBR(XdcamFamily.XDCAM_EX, PixelFormat.YUV420P, Resolution.HD_720, FrameRate.FPS_50, false, 35000000, false),
  XDCAM_EX_720p60_VBR(XdcamFamily.XDCAM_EX, PixelFormat.YUV420P, Resolution.HD_720, FrameRate.FPS_59_94, false, 35000000, false),
  // XDCAM_EX 1080
  XDCAM_EX_1080p24_VBR(XdcamFamily.XDCAM_EX, PixelFormat.YUV420P, Resolution.FHD, FrameRate.FILM_FPS_23_976, false, 35000000, false),
  XDCAM_EX_1080p25_VBR(XdcamFamily.XDCAM_EX, PixelFormat.YUV420P, Resolution.FHD, FrameRate.FPS_25, false, 35000000, false),
  XDCAM_EX_1080p30_VBR(XdcamFamily.XDCAM_EX, PixelFormat.YUV420P, Resolution.FHD, FrameRate.FPS_29_97, false, 35000000, false),
  XDCAM_EX_1080i50_VBR(XdcamFamily.XDCAM_EX, PixelFormat.YUV420P, Resolution.FHD, FrameRate.FPS_25, true, 35000000, false),
  XDCAM_EX_1080i60_VBR(XdcamFamily.XDCAM_EX, PixelFormat.YUV420P, Resolution.FHD, FrameRate.FPS_29_97, true, 35000000, false);

  private final XdcamFamily family;
  private final Resolution resolution;
  private final FrameRate frameRate;
  private final PixelFormat pixelFormat;
  /**
   * The value is 50000000 for each HD422 preset and 35000000 for each EX one.
   */
  private final long bitrate;
  private final boolean constantBitrate;
  private final boolean interlaced;

  private static final Logger LOG = LoggerFactory.getLogger(XdcamPreset.class);

  /**
   * The parameter order puts pixelFormat before resolution, unlike the field order, so each
   * constant's arguments must follow this signature.
   */
  private XdcamPreset(final XdcamFamily family,
                      final PixelFormat pixelFormat,
                      final Resolution resolution,
                      final FrameRate frameRate,
                      final boolean interlaced,
                      final long bitrate,
                      final boolean constantBitrate) {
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

  public Resolution getResolution() {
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
   * Returns null when the codec is not MPEG2, when the pixel format is neither YUV422P nor
   * YUV420P, when the display resolution is neither FHD nor HD_720, or when no frame rate and scan
   * type pair matches. Several rate tests accept a pair, FILM_FPS_23_976 with FPS_24, FPS_29_97
   * with FPS_30, FPS_59_94 with FPS_60, so a progressive FHD YUV422P track at FPS_30 maps to
   * XDCAM_HD422_1080p30_CBR.
   */
  public static XdcamPreset detect(final VideoTrack xdcamvideo) {
    // Non-MPEG2 tracks leave before any other property is read.
    if (xdcamvideo.getCodecId() != Codec.MPEG2) {
      LOG.debug("No MPEG2, so no XDCAM");
      return null;
    }

    // search preset
    if (xdcamvideo.getPixelFormat() == PixelFormat.YUV422P) {
      // a non-square aspect ratio is only logged, detection continues
      if (!xdcamvideo.getTimeBase().equals(AspectRatio.of(1, 1))) {
        LOG.debug("XDCAM HD422 has no anamorphic mode, so no XDCAM");
      }

      // The display resolution, not any other size, selects the branch, and only FHD and HD_720
      // are searched.
      if (Resolution.FHD.equals(xdcamvideo.getDisplayResolution())) {
        // Progressive tests come before interlaced ones, and each test needs both the rate and the
        // scan type, so the order does not change the result for a given track.
        if (Sets.newHashSet(FrameRate.FILM_FPS_23_976, FrameRate.FPS_24).contains(xdcamvideo.getFrameRate())
                && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_HD422_1080p24_CBR);
          return XDCAM_HD422_1080p24_CBR;
        } else if (FrameRate.FPS_25.equals(xdcamvideo.getFrameRate()) && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_HD422_1080p25_CBR);
          return XDCAM_HD422_1080p25_CBR;
        } else if (Sets.newHashSet(FrameRate.FPS_29_97, FrameRate.FPS_30).contains(xdcamvideo.getFrameRate())
                && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_HD422_1080p30_CBR);
          return XDCAM_HD422_1080p30_CBR;
        } else if (FrameRate.FPS_25.equals(xdcamvideo.getFrameRate())
                && ScanType.INTERLACED_TOP_FIELD_FIRST == xdcamvideo.getScanType()) {
          // Only INTERLACED_TOP_FIELD_FIRST reaches the interlaced presets; any other scan type
          // fails these tests and ends in null.
          LOG.debug("matched " + XDCAM_HD422_1080i50_CBR);
          return XDCAM_HD422_1080i50_CBR;
        } else if (Sets.newHashSet(FrameRate.FPS_29_97, FrameRate.FPS_30).contains(xdcamvideo.getFrameRate())
                && ScanType.INTERLACED_TOP_FIELD_FIRST == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_HD422_1080i60_CBR);
          return XDCAM_HD422_1080i60_CBR;
        }
      } else if (Resolution.HD_720.equals(xdcamvideo.getDisplayResolution())) {
        // HD422 at 720 has no FPS_29_97 or FPS_30 preset and no interlaced one, so such tracks
        // fall through to null.
        if (Sets.newHashSet(FrameRate.FILM_FPS_23_976, FrameRate.FPS_24).contains(xdcamvideo.getFrameRate())
                && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_HD422_720p24_CBR);
          return XDCAM_HD422_720p24_CBR;
        } else if (FrameRate.FPS_25.equals(xdcamvideo.getFrameRate()) && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_HD422_720p25_CBR);
          return XDCAM_HD422_720p25_CBR;
        } else if (FrameRate.FPS_50.equals(xdcamvideo.getFrameRate()) && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          // FPS_50 is accepted only progressive here; an FHD track at FPS_50 matches nothing.
          LOG.debug("matched " + XDCAM_HD422_720p50_CBR);
          return XDCAM_HD422_720p50_CBR;
        } else if (Sets.newHashSet(FrameRate.FPS_59_94, FrameRate.FPS_60).contains(xdcamvideo.getFrameRate())
                && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_HD422_720p60_CBR);
          return XDCAM_HD422_720p60_CBR;
        }
      }
    } else if (xdcamvideo.getPixelFormat() == PixelFormat.YUV420P) {
      // a non-square aspect ratio is only logged, detection continues
      if (!xdcamvideo.getTimeBase().equals(AspectRatio.of(1, 1))) {
        LOG.debug("XDCAM EX has no anamorphic mode, so no XDCAM");
      }

      // The EX branch mirrors the HD422 FHD branch exactly, returning the VBR presets instead.
      if (Resolution.FHD.equals(xdcamvideo.getDisplayResolution())) {
        if (Sets.newHashSet(FrameRate.FILM_FPS_23_976, FrameRate.FPS_24).contains(xdcamvideo.getFrameRate())
                && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_EX_1080p24_VBR);
          return XDCAM_EX_1080p24_VBR;
        } else if (FrameRate.FPS_25.equals(xdcamvideo.getFrameRate()) && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_EX_1080p25_VBR);
          return XDCAM_EX_1080p25_VBR;
        } else if (Sets.newHashSet(FrameRate.FPS_29_97, FrameRate.FPS_30).contains(xdcamvideo.getFrameRate())
                && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_EX_1080p30_VBR);
          return XDCAM_EX_1080p30_VBR;
        } else if (FrameRate.FPS_25.equals(xdcamvideo.getFrameRate())
                && ScanType.INTERLACED_TOP_FIELD_FIRST == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_EX_1080i50_VBR);
          return XDCAM_EX_1080i50_VBR;
        } else if (Sets.newHashSet(FrameRate.FPS_29_97, FrameRate.FPS_30).contains(xdcamvideo.getFrameRate())
                && ScanType.INTERLACED_TOP_FIELD_FIRST == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_EX_1080i60_VBR);
          return XDCAM_EX_1080i60_VBR;
        }
      } else if (Resolution.HD_720.equals(xdcamvideo.getDisplayResolution())) {
        if (Sets.newHashSet(FrameRate.FILM_FPS_23_976, FrameRate.FPS_24).contains(xdcamvideo.getFrameRate())
                && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_EX_720p24_VBR);
          return XDCAM_EX_720p24_VBR;
        } else if (FrameRate.FPS_25.equals(xdcamvideo.getFrameRate()) && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_EX_720p25_VBR);
          return XDCAM_EX_720p25_VBR;
        } else if (Sets.newHashSet(FrameRate.FPS_29_97, FrameRate.FPS_30).contains(xdcamvideo.getFrameRate())
                && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_EX_720p30_VBR);
          return XDCAM_EX_720p30_VBR;
        } else if (FrameRate.FPS_50.equals(xdcamvideo.getFrameRate()) && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_EX_720p50_VBR);
          return XDCAM_EX_720p50_VBR;
        } else if (Sets.newHashSet(FrameRate.FPS_59_94, FrameRate.FPS_60).contains(xdcamvideo.getFrameRate())
                && ScanType.PROGRESSIVE == xdcamvideo.getScanType()) {
          LOG.debug("matched " + XDCAM_EX_720p60_VBR);
          return XDCAM_EX_720p60_VBR;
        }
      }
    }

    // Reached when a pixel format or resolution branch found no matching rate and scan type.
    return null;
  }

  /**
   * Joins the family label, the resolution height, "i" or "p", a rate, and CBR or VBR. For an
   * interlaced preset the number after "i" is twice the frame rate's nominal rate, so FPS_25
   * presets name 50; progressive presets print the nominal rate itself.
   */
  public String describe() {
    return family.getLabel() + " " + resolution.getHeight() + (interlaced ? "i" : "p")
            + (interlaced ? frameRate.getNominalRate() * 2 : frameRate.getNominalRate()) + " " + (constantBitrate ? "CBR" : "VBR");
  }
}
