/*
 * Lists codec identifiers, each pairing a four-character code with a media type and a display
 * label. fromCode finds a constant by exact code match. A static BiMap links XDCAM presets to
 * their constants, so fromCodecId can turn a preset into a format with one lookup.
 */
package de.lanteno.media.format;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.xdcam.XdcamPreset;

public enum MediaFormat {

    /**
     * Every code in this enum is exactly four characters long and is matched whole by fromCode.
     */
    TWOS_AUDIO("twos", MediaType.AUDIO, "Audio"),

    /**
     * Motion Jpeg or Photo JPEG
     */
    JPEG("jpeg", MediaType.VIDEO, "Photo - JPEG"),
    /**
     * The code ends in a space to fill four characters, so fromCode("png") without the space
     * returns null.
     */
    PNG("png ", MediaType.VIDEO, "PNG"),

    /* XDCAM HD422 */
    XDCAM_HD422_720p24_CBR("xd54", MediaType.VIDEO, "XDCAM HD422 720p24 CBR"),
    XDCAM_HD422_720p25_CBR("xd55", MediaType.VIDEO, "XDCAM HD422 720p25 CBR"),
    XDCAM_HD422_720p60_CBR("xd59", MediaType.VIDEO, "XDCAM HD422 720p60 CBR"),
    XDCAM_HD422_720p50_CBR("xd5a", MediaType.VIDEO, "XDCAM HD422 720p50 CBR"),
    XDCAM_HD422_1080i60_CBR("xd5b", MediaType.VIDEO, "XDCAM HD422 1080i60 CBR"),
    XDCAM_HD422_1080i50_CBR("xd5c", MediaType.VIDEO, "XDCAM HD422 1080i50 CBR"),
    XDCAM_HD422_1080p24_CBR("xd5d", MediaType.VIDEO, "XDCAM HD422 1080p24 CBR"),
    XDCAM_HD422_1080p25_CBR("xd5e", MediaType.VIDEO, "XDCAM HD422 1080p25 CBR"),
    XDCAM_HD422_1080p30_CBR("xd5f", MediaType.VIDEO, "XDCAM HD422 1080p30 CBR"),

    /* XDCAM HD/EX */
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

    /* Pro Res */
    PRORES_422("apcn", MediaType.VIDEO, "ProRes 422"),
    PRORES_422_HQ("apch", MediaType.VIDEO, "ProRes 422 (HQ)"),
    PRORES_422_LT("apcs", MediaType.VIDEO, "ProRes 422 (LT)"),
    PRORES_422_PROXY("apco", MediaType.VIDEO, "ProRes 422 (Proxy)"),
    PRORES_4444("ap4h", MediaType.VIDEO, "ProRes 4444"),
    PRORES_4444_XQ("ap4x", MediaType.VIDEO, "ProRes 4444 (XQ)");

    private final String code;
    private final MediaType category;
    private final String label;

    /**
     * Codes are stored as given and are not checked for uniqueness; fromCode returns the first
     * constant in declaration order that has a matching code.
     */
    MediaFormat(String code, MediaType category, String label){
        this.code = code;
        this.category = category;
        this.label = label;
    }

    public String getCode(){
        return code;
    }

    public String getLabel(){
        return label;
    }

    /**
     * TWOS_AUDIO is the only constant in the AUDIO category; all the others are VIDEO.
     */
    public MediaType getCategory(){
        return category;
    }

    public static MediaFormat fromCode(final String code){
        Preconditions.checkNotNull(code);
        // Scans all constants in declaration order; an unknown code gives null rather than an
        // exception, and a null code throws NullPointerException.
        for(MediaFormat codec:values()){
            if(codec.code.equals(code)){
                return codec;
            }
        }
        return null;
    }

    /**
     * Filled in the static block below, which runs after all enum constants exist, so the block
     * can refer to them. HashBiMap.put throws IllegalArgumentException if a value is already bound
     * to a different key, so each constant can be mapped from only one preset.
     */
    private static final BiMap<XdcamPreset, MediaFormat> byCodecId = HashBiMap.create();

    static {
        byCodecId.put(XdcamPreset.XDCAM_HD422_720p24_CBR, XDCAM_HD422_720p24_CBR);
        byCodecId.put(XdcamPreset.XDCAM_HD422_720p24_CBR, XDCAM_HD422_720p24_CBR);
        byCodecId.put(XdcamPreset.XDCAM_HD422_720p25_CBR, XDCAM_HD422_720p25_CBR);
        byCodecId.put(XdcamPreset.XDCAM_HD422_720p60_CBR, XDCAM_HD422_720p60_CBR);
        byCodecId.put(XdcamPreset.XDCAM_HD422_720p50_CBR, XDCAM_HD422_720p50_CBR);
        byCodecId.put(XdcamPreset.XDCAM_HD422_1080i60_CBR, XDCAM_HD422_1080i60_CBR);
        byCodecId.put(XdcamPreset.XDCAM_HD422_1080i50_CBR, XDCAM_HD422_1080i50_CBR);
        byCodecId.put(XdcamPreset.XDCAM_HD422_1080p24_CBR, XDCAM_HD422_1080p24_CBR);
        byCodecId.put(XdcamPreset.XDCAM_HD422_1080p25_CBR, XDCAM_HD422_1080p25_CBR);
        byCodecId.put(XdcamPreset.XDCAM_HD422_1080p30_CBR, XDCAM_HD422_1080p30_CBR);
        // Only the HD422 CBR and EX VBR presets get entries, so fromCodecId never returns the
        // XDCAM HD VBR constants.
        byCodecId.put(XdcamPreset.XDCAM_EX_720p24_VBR, XDCAM_EX_720p24_VBR);
        byCodecId.put(XdcamPreset.XDCAM_EX_720p25_VBR, XDCAM_EX_720p25_VBR);
        byCodecId.put(XdcamPreset.XDCAM_EX_720p30_VBR, XDCAM_EX_720p30_VBR);
        byCodecId.put(XdcamPreset.XDCAM_EX_720p60_VBR, XDCAM_EX_720p60_VBR);
        byCodecId.put(XdcamPreset.XDCAM_EX_720p50_VBR, XDCAM_EX_720p50_VBR);
        byCodecId.put(XdcamPreset.XDCAM_EX_1080p24_VBR, XDCAM_EX_1080p24_VBR);
        byCodecId.put(XdcamPreset.XDCAM_EX_1080p25_VBR, XDCAM_EX_1080p25_VBR);
        byCodecId.put(XdcamPreset.XDCAM_EX_1080p30_VBR, XDCAM_EX_1080p30_VBR);
        byCodecId.put(XdcamPreset.XDCAM_EX_1080i60_VBR, XDCAM_EX_1080i60_VBR);
        byCodecId.put(XdcamPreset.XDCAM_EX_1080i50_VBR, XDCAM_EX_1080i50_VBR);
    }

    /**
     * Returns null for a preset that has no entry in the map; a null preset throws
     * NullPointerException.
     */
    public static MediaFormat fromCodecId(final XdcamPreset codecId){
        Preconditions.checkNotNull(codecId);
        return byCodecId.get(codecId);
    }
}
