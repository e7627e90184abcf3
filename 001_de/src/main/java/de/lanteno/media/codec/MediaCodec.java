/*
 * Maps each codec constant to a four-character code, a media type and a display label, and
 * resolves constants back from a code or from an XDCAM preset. Lookup by code scans the constants
 * in declaration order. Lookup by preset goes through a bidirectional map that is filled once when
 * the enum class initializes. Both lookups reject a null argument and return null when nothing
 * matches.
 */
package de.lanteno.media.codec;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.xdcam.XdcamPreset;

/**
 * This is our convenience class to translate between different codec representations. It is not a complete codec description.
 * 
 *
 */
public enum MediaCodec {
	TWOS_AUDIO		("twos",		MediaType.AUDIO,	"Audio"),
	JPEG			("jpeg", 		MediaType.VIDEO, 	"Photo - JPEG"),
	/**
	 * This code is four characters long with a trailing space, and fromFourCc compares with exact
	 * equals, so a lookup must include that space.
	 */
	PNG				("png ", 		MediaType.VIDEO, 	"PNG"),
	XDCAM_HD422_720p24_CBR	("xd54",	MediaType.VIDEO,	"XDCAM HD422 720p24 CBR"),
	XDCAM_HD422_720p25_CBR	("xd55",	MediaType.VIDEO,	"XDCAM HD422 720p25 CBR"),
	XDCAM_HD422_720p60_CBR	("xd59",	MediaType.VIDEO,	"XDCAM HD422 720p60 CBR"),
	XDCAM_HD422_720p50_CBR	("xd5a",	MediaType.VIDEO,	"XDCAM HD422 720p50 CBR"),
	XDCAM_HD422_1080i60_CBR	("xd5b",	MediaType.VIDEO,	"XDCAM HD422 1080i60 CBR"), // CBR??
	XDCAM_HD422_1080i50_CBR	("xd5c",	MediaType.VIDEO,	"XDCAM HD422 1080i50 CBR"), // CBR??
	XDCAM_HD422_1080p24_CBR	("xd5d",	MediaType.VIDEO,	"XDCAM HD422 1080p24 CBR"),
	XDCAM_HD422_1080p25_CBR	("xd5e",	MediaType.VIDEO,	"XDCAM HD422 1080p25 CBR"),
	XDCAM_HD422_1080p30_CBR	("xd5f",	MediaType.VIDEO,	"XDCAM HD422 1080p30 CBR"),
	/**
	 * The five HD VBR constants from here on are never put into profileMap, so fromProfile cannot
	 * return them; only fromFourCc finds them.
	 */
	XDCAM_HD_1080p24_VBR	("xdv6",	MediaType.VIDEO,	"XDCAM HD 1080p24 VBR"),
	XDCAM_HD_1080p25_VBR	("xdv7",	MediaType.VIDEO,	"XDCAM HD 1080p25 VBR"),
	XDCAM_HD_1080p30_VBR	("xdv8",	MediaType.VIDEO,	"XDCAM HD 1080p30 VBR"),
	XDCAM_HD_1080i60_VBR	("xdv2",	MediaType.VIDEO,	"XDCAM HD 1080i60 VBR"),
	XDCAM_HD_1080i50_VBR	("xdv3",	MediaType.VIDEO,	"XDCAM HD 1080i50 VBR"),
	XDCAM_EX_720p24_VBR		("xdv4",	MediaType.VIDEO,	"XDCAM EX 720p24 VBR"),
	XDCAM_EX_720p25_VBR		("xdv5",	MediaType.VIDEO,	"XDCAM EX 720p25 VBR"),
	XDCAM_EX_720p30_VBR		("xdv1",	MediaType.VIDEO,	"XDCAM EX 720p30 VBR"),
	XDCAM_EX_720p60_VBR		("xdv9",	MediaType.VIDEO,	"XDCAM EX 720p60 VBR"),
	XDCAM_EX_720p50_VBR		("xdva",	MediaType.VIDEO,	"XDCAM EX 720p50 VBR"),
	XDCAM_EX_1080p24_VBR	("xdvd",	MediaType.VIDEO,	"XDCAM EX 1080p24 VBR"),
	XDCAM_EX_1080p25_VBR	("xdve",	MediaType.VIDEO,	"XDCAM EX 1080p25 VBR"),
	XDCAM_EX_1080p30_VBR	("xdvf",	MediaType.VIDEO,	"XDCAM EX 1080p30 VBR"),
	XDCAM_EX_1080i60_VBR	("xdvb",	MediaType.VIDEO,	"XDCAM EX 1080i60 VBR"),
	XDCAM_EX_1080i50_VBR	("xdvc",	MediaType.VIDEO,	"XDCAM EX 1080i50 VBR"),
	PRORES_422				("apcn",	MediaType.VIDEO,	"ProRes 422"),
	PRORES_422_HQ			("apch",	MediaType.VIDEO,	"ProRes 422 (HQ)"),
	PRORES_422_LT			("apcs",	MediaType.VIDEO,	"ProRes 422 (LT)"),
	PRORES_422_PROXY		("apco",	MediaType.VIDEO,	"ProRes 422 (Proxy)"),
	PRORES_4444				("ap4h",	MediaType.VIDEO,	"ProRes 4444"),
	PRORES_4444_XQ			("ap4x",	MediaType.VIDEO,	"ProRes 4444 (XQ)");
	;

	/**
	 * A BiMap rejects a value already bound to a different key with IllegalArgumentException, so
	 * each codec may be mapped from only one preset. Putting the very same key and value again is
	 * accepted as a no-op.
	 */
	private static final BiMap<XdcamPreset, MediaCodec> profileMap = HashBiMap.create();
	static {
		// Enum constants are created before this static block runs, so the constants can be
		// referenced here.
		profileMap.put(XdcamPreset.XDCAM_HD422_720p24_CBR, XDCAM_HD422_720p24_CBR);
		profileMap.put(XdcamPreset.XDCAM_HD422_720p24_CBR, XDCAM_HD422_720p24_CBR);
		profileMap.put(XdcamPreset.XDCAM_HD422_720p25_CBR, XDCAM_HD422_720p25_CBR);
		profileMap.put(XdcamPreset.XDCAM_HD422_720p60_CBR, XDCAM_HD422_720p60_CBR);
		profileMap.put(XdcamPreset.XDCAM_HD422_720p50_CBR, XDCAM_HD422_720p50_CBR);
		profileMap.put(XdcamPreset.XDCAM_HD422_1080i60_CBR, XDCAM_HD422_1080i60_CBR);
		profileMap.put(XdcamPreset.XDCAM_HD422_1080i50_CBR, XDCAM_HD422_1080i50_CBR);
		profileMap.put(XdcamPreset.XDCAM_HD422_1080p24_CBR, XDCAM_HD422_1080p24_CBR);
		profileMap.put(XdcamPreset.XDCAM_HD422_1080p25_CBR, XDCAM_HD422_1080p25_CBR);
		profileMap.put(XdcamPreset.XDCAM_HD422_1080p30_CBR, XDCAM_HD422_1080p30_CBR);
		
		profileMap.put(XdcamPreset.XDCAM_EX_720p24_VBR, XDCAM_EX_720p24_VBR);
		profileMap.put(XdcamPreset.XDCAM_EX_720p25_VBR, XDCAM_EX_720p25_VBR);
		profileMap.put(XdcamPreset.XDCAM_EX_720p30_VBR, XDCAM_EX_720p30_VBR);
		profileMap.put(XdcamPreset.XDCAM_EX_720p60_VBR, XDCAM_EX_720p60_VBR);
		profileMap.put(XdcamPreset.XDCAM_EX_720p50_VBR, XDCAM_EX_720p50_VBR);
		profileMap.put(XdcamPreset.XDCAM_EX_1080p24_VBR, XDCAM_EX_1080p24_VBR);
		profileMap.put(XdcamPreset.XDCAM_EX_1080p25_VBR, XDCAM_EX_1080p25_VBR);
		profileMap.put(XdcamPreset.XDCAM_EX_1080p30_VBR, XDCAM_EX_1080p30_VBR);
		profileMap.put(XdcamPreset.XDCAM_EX_1080i60_VBR, XDCAM_EX_1080i60_VBR);
		profileMap.put(XdcamPreset.XDCAM_EX_1080i50_VBR, XDCAM_EX_1080i50_VBR);
	}
	
	private final String fourCc;
	private final MediaType type;
	private final String label;

	private MediaCodec(final String fourCc, final MediaType type, final String label) {
		this.fourCc = fourCc;
		this.type = type;
		this.label = label;
	}
	
	public String getFourCc() {
		return fourCc;
	}
	
	public String getLabel() {
		return label;
	}
	
	public MediaType getType() {
		return type;
	}
	
	/**
	 * 
	 * @param fourCc
	 * @return The enum value if found, or null if not.
	 */
	public static MediaCodec fromFourCc(final String fourCc) {
		// A null code fails here with NullPointerException instead of quietly matching nothing.
		Preconditions.checkNotNull(fourCc);
		
	    // The match is case-sensitive, so "apcn" returns PRORES_422 while "APCN" returns null.
	    for (final MediaCodec e : values()) {
	        if (e.fourCc.equals(fourCc)) {
	            return e;
	        }
	    }

	    return null;
	}
	
	public static MediaCodec fromProfile(final XdcamPreset profile) {
		Preconditions.checkNotNull(profile);
		// Returns null for any preset that the static block did not put into profileMap.
		return profileMap.get(profile);
	}
}
