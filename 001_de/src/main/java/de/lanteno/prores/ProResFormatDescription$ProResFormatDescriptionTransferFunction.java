package de.lanteno.prores;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.ColorSpace;

/**
 * value() comes from native code, so the declaration order of the constants carries no meaning.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public enum ProResFormatDescription$ProResFormatDescriptionTransferFunction
		implements
			IntEnum<ProResFormatDescription$ProResFormatDescriptionTransferFunction> {
	
	kProResFormatDescriptionTransferFunction_ITU_R_709_2,
	kProResFormatDescriptionTransferFunction_SMPTE_ST_2084_PQ,
	kProResFormatDescriptionTransferFunction_ARIB_STD_B67_HLG;
	
	@Override
	public native int value();
	
	/**
	 * Null input and unlisted characteristics return null. The video create call then substitutes
	 * Rec. 709 at every frame height.
	 */
	public static ProResFormatDescription$ProResFormatDescriptionTransferFunction fromTransferCharacteristics(
			final ColorSpace transferCharacteristics) {
		
		if (transferCharacteristics == null) {
			return null;
		}
		
		switch (transferCharacteristics) {
			
			case SMPTE2084 :
				return kProResFormatDescriptionTransferFunction_SMPTE_ST_2084_PQ;
				
			case BT2100_HLG :
				return kProResFormatDescriptionTransferFunction_ARIB_STD_B67_HLG;
				
			case BT_709 :
				return kProResFormatDescriptionTransferFunction_ITU_R_709_2;
				
			default :
				return null;
		}
	}
	
	public static ProResFormatDescription$ProResFormatDescriptionTransferFunction fromValue(final int value) {
		return JNI.enumFromValue(value, values());
	}
}
