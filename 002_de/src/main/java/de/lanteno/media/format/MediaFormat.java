/*
 * Fixed catalogue of media formats, each holding a short code string, a media kind and a display
 * description. A format can be looked up by its exact code through a linear scan, and a subset of
 * the XDCAM formats can be looked up from an XdcamPreset through a bidirectional map filled once
 * when the enum is initialised.
 */
package de.lanteno.media.format;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.lanteno.media.codec.MediaType;
import de.lanteno.media.av.xdcam.XdcamPreset;

public enum MediaFormat {

  /**
   * The only constant of audio kind; every other constant here, still images included, is video.
   */
  TWOS_AUDIO("twos", MediaType.AUDIO, "Audio"),

  JPEG("jpeg", MediaType.VIDEO, "Photo - JPEG"),

  /**
   * The code ends in a space, so fromCode("png") returns null and only "png " finds this constant.
   */
  PNG("png ", MediaType.VIDEO, "PNG"),

  XDCAM_HD422_720p24_CBR("xd54", MediaType.VIDEO, "XDCAM HD422 720p24 CBR"),

  XDCAM_HD422_720p25_CBR("xd55", MediaType.VIDEO, "XDCAM HD422 720p25 CBR"),

  XDCAM_HD422_720p60_CBR("xd59", MediaType.VIDEO, "XDCAM HD422 720p60 CBR"),

  XDCAM_HD422_720p50_CBR("xd5a", MediaType.VIDEO, "XDCAM HD422 720p50 CBR"),

  XDCAM_HD422_1080i60_CBR("xd5b", MediaType.VIDEO, "XDCAM HD422 1080i60 CBR"),

  XDCAM_HD422_1080i50_CBR("xd5c", MediaType.VIDEO, "XDCAM HD422 1080i50 CBR"),

  XDCAM_HD422_1080p24_CBR("xd5d", MediaType.VIDEO, "XDCAM HD422 1080p24 CBR"),

  XDCAM_HD422_1080p25_CBR("xd5e", MediaType.VIDEO, "XDCAM HD422 1080p25 CBR"),

  XDCAM_HD422_1080p30_CBR("xd5f", MediaType.VIDEO, "XDCAM HD422 1080p30 CBR"),

  /**
   * The XDCAM_HD_*_VBR constants have no entry in formatsByType, so fromType never returns them.
   */
  XDCAM_HD_1080p24_VBR("xdv6", MediaType.VIDEO, "XDCAM HD 1080p24 VBR"),

  XDCAM_HD_1080p25_VBR("xdv7", MediaType.VIDEO, "XDCAM HD 1080p25 VBR"),

  XDCAM_HD_1080p30_VBR("xdv8", MediaType.VIDEO, "XDCAM HD 1080p30 VBR"),

  XDCAM_HD_1080i60_VBR("xdv2", MediaType.VIDEO, "XDCAM HD 1080i60 VBR"),

  XDCAM_HD_1080i50_VBR("xdv3", MediaType.VIDEO, "XDCAM HD 1080i50 VBR"),

  XDCAM_EX_720p24_VBR("xdv4", MediaType.VIDEO, "XDCAM EX 720p24 VBR"),

  XDCAM_EX_720p25_VBR("xdv5", MediaType.VIDEO, "XDCAM EX 720p25 VBR"),

  XDCAM_EX_720p30_VBR("xdv1", MediaType.VIDEO, "XDCAM EX 720p30 VBR"),

  XDCAM_EX_720p60_VBR("xdv9", MediaType.VIDEO, "XDCAM EX 720p60 VBR"),

  XDCAM_EX_720p50_VBR("xdva", MediaType.VIDEO, "XDCAM EX 720p50 VBR"),

  XDCAM_EX_1080p24_VBR("xdvd", MediaType.VIDEO, "XDCAM EX 1080p24 VBR"),

  XDCAM_EX_1080p25_VBR("xdve", MediaType.VIDEO, "XDCAM EX 1080p25 VBR"),

  XDCAM_EX_1080p30_VBR("xdvf", MediaType.VIDEO, "XDCAM EX 1080p30 VBR"),

  XDCAM_EX_1080i60_VBR("xdvb", MediaType.VIDEO, "XDCAM EX 1080i60 VBR"),

  XDCAM_EX_1080i50_VBR("xdvc", MediaType.VIDEO, "XDCAM EX 1080i50 VBR"),

  PRORES_422("apcn", MediaType.VIDEO, "ProRes 422"),

  PRORES_422_HQ("apch", MediaType.VIDEO, "ProRes 422 (HQ)"),

  PRORES_422_LT("apcs", MediaType.VIDEO, "ProRes 422 (LT)"),

  PRORES_422_PROXY("apco", MediaType.VIDEO, "ProRes 422 (Proxy)"),

  PRORES_422_("ap4h", MediaType.VIDEO, "ProRes 4444");

  /**
   * Compared with String.equals in fromCode; every code listed above is distinct, so a lookup
   * finds at most one constant.
   */
  private final String           code;
  private final MediaType        kind;
  private final String           description;

  /**
   * A BiMap rejects a second key for a value already present, so each format may be registered for
   * one preset only.
   */
  private static final BiMap<XdcamPreset, MediaFormat> formatsByType;
  static {
    // Enum constants are created before this block runs because they come first in the class text,
    // so the values put here are never null.
    formatsByType = HashBiMap.create();
    // Only the XDCAM HD422 CBR and XDCAM EX VBR formats are registered; a preset without an entry
    // yields null from fromType.
    formatsByType.put(XdcamPreset.XDCAM_HD422_720p24_CBR, XDCAM_HD422_720p24_CBR);
    formatsByType.put(XdcamPreset.XDCAM_HD422_720p24_CBR, XDCAM_HD422_720p24_CBR);
    formatsByType.put(XdcamPreset.XDCAM_HD422_720p25_CBR, XDCAM_HD422_720p25_CBR);
    formatsByType.put(XdcamPreset.XDCAM_HD422_720p60_CBR, XDCAM_HD422_720p60_CBR);
    formatsByType.put(XdcamPreset.XDCAM_HD422_720p50_CBR, XDCAM_HD422_720p50_CBR);
    formatsByType.put(XdcamPreset.XDCAM_HD422_1080i60_CBR, XDCAM_HD422_1080i60_CBR);
    formatsByType.put(XdcamPreset.XDCAM_HD422_1080i50_CBR, XDCAM_HD422_1080i50_CBR);
    formatsByType.put(XdcamPreset.XDCAM_HD422_1080p24_CBR, XDCAM_HD422_1080p24_CBR);
    formatsByType.put(XdcamPreset.XDCAM_HD422_1080p25_CBR, XDCAM_HD422_1080p25_CBR);
    formatsByType.put(XdcamPreset.XDCAM_HD422_1080p30_CBR, XDCAM_HD422_1080p30_CBR);
    formatsByType.put(XdcamPreset.XDCAM_EX_720p24_VBR, XDCAM_EX_720p24_VBR);
    formatsByType.put(XdcamPreset.XDCAM_EX_720p25_VBR, XDCAM_EX_720p25_VBR);
    formatsByType.put(XdcamPreset.XDCAM_EX_720p30_VBR, XDCAM_EX_720p30_VBR);
    formatsByType.put(XdcamPreset.XDCAM_EX_720p60_VBR, XDCAM_EX_720p60_VBR);
    formatsByType.put(XdcamPreset.XDCAM_EX_720p50_VBR, XDCAM_EX_720p50_VBR);
    formatsByType.put(XdcamPreset.XDCAM_EX_1080p24_VBR, XDCAM_EX_1080p24_VBR);
    formatsByType.put(XdcamPreset.XDCAM_EX_1080p25_VBR, XDCAM_EX_1080p25_VBR);
    formatsByType.put(XdcamPreset.XDCAM_EX_1080p30_VBR, XDCAM_EX_1080p30_VBR);
    formatsByType.put(XdcamPreset.XDCAM_EX_1080i60_VBR, XDCAM_EX_1080i60_VBR);
    formatsByType.put(XdcamPreset.XDCAM_EX_1080i50_VBR, XDCAM_EX_1080i50_VBR);
  };
  
  private MediaFormat(String code, MediaType kind, String description)
  {
    this.code = code;
    this.kind = kind;
    this.description = description;
  }

  public String getCode()
  {
    return this.code;
  }

  public String getDescription()
  {
    return this.description;
  }

  public MediaType getKind()
  {
    return this.kind;
  }

  /**
   * Scans values() in declaration order and returns the first equal code, or null when none
   * matches; e.g. "xd5a" gives XDCAM_HD422_720p50_CBR. A null code throws NullPointerException
   * from checkNotNull.
   */
  public static MediaFormat fromCode(String code)
  {
    Preconditions.checkNotNull(code);

    for (MediaFormat f : MediaFormat.values())
      if (f.code.equals(code)) return f;

    return null;
  }
  
  /**
   * Rejects null with NullPointerException, then returns the registered format or null.
   */
  public static MediaFormat fromType(XdcamPreset type)
  {
    Preconditions.checkNotNull(type);
    
    return formatsByType.get(type);
  }

}
