package de.lanteno.prores;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.ColorPrimaries;

/**
 * value() comes from native code, so the declaration order of the constants carries no meaning.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public enum ProResFormatDescription$ProResFormatDescriptionColorPrimaries
		implements
			IntEnum<ProResFormatDescription$ProResFormatDescriptionColorPrimaries> {
	
	kProResFormatDescriptionColorPrimaries_ITU_R_709_2,
	kProResFormatDescriptionColorPrimaries_EBU_3213,
	kProResFormatDescriptionColorPrimaries_SMPTE_C,
	kProResFormatDescriptionColorPrimaries_ITU_R_2020;
	
	@Override
	public native int value();
	
	/**
	 * Null input and any primaries not listed return null, and the caller then falls back by frame
	 * height. BT470BG maps to EBU 3213 and SMPTE170M to SMPTE C.
	 */
	public static ProResFormatDescription$ProResFormatDescriptionColorPrimaries fromColorPrimaries(final ColorPrimaries colorPrimaries) {
		
		if (colorPrimaries == null) {
			return null;
		}
		
		switch (colorPrimaries) {
			
			case BT_709 :
				return kProResFormatDescriptionColorPrimaries_ITU_R_709_2;
				
			case BT470BG :
				return kProResFormatDescriptionColorPrimaries_EBU_3213;
				
			case SMPTE170M :
				return kProResFormatDescriptionColorPrimaries_SMPTE_C;
				
			case BT2020 :
				return kProResFormatDescriptionColorPrimaries_ITU_R_2020;
				
			default :
				return null;
		}
	}
	
	public static ProResFormatDescription$ProResFormatDescriptionColorPrimaries fromValue(final int value) {
		return JNI.enumFromValue(value, values());
	}
}
