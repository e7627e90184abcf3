package de.lanteno.prores;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.ScanType;

/**
 * value() comes from native code, so the declaration order of the constants carries no meaning.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public enum ProResFormatDescription$ProResFormatDescriptionFieldDetail
		implements IntEnum<ProResFormatDescription$ProResFormatDescriptionFieldDetail> {
	
	kProResFormatDescriptionFieldDetail_Unknown,
	kProResFormatDescriptionFieldDetail_SpatialFirstLineEarly,
	kProResFormatDescriptionFieldDetail_SpatialFirstLineLate;
	
	@Override
	public native int value();
	
	/**
	 * Progressive and unlisted orders both map to Unknown. A null scan type throws
	 * NullPointerException from the switch.
	 */
	public static ProResFormatDescription$ProResFormatDescriptionFieldDetail fromScanType(final ScanType scanType) {
		
		switch (scanType) {
			
			case PROGRESSIVE :
				return kProResFormatDescriptionFieldDetail_Unknown;
				
			case INTERLACED_TOP_FIELD_FIRST :
				return kProResFormatDescriptionFieldDetail_SpatialFirstLineEarly;
				
			case INTERLACED_BOTTOM_FIELD_FIRST :
				return kProResFormatDescriptionFieldDetail_SpatialFirstLineLate;
				
			default :
				return kProResFormatDescriptionFieldDetail_Unknown;
		}
	}
	
	public static ProResFormatDescription$ProResFormatDescriptionFieldDetail fromValue(final int value) {
		return JNI.enumFromValue(value, values());
	}
}
