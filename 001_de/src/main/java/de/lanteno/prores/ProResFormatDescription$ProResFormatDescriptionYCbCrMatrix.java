package de.lanteno.prores;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.ColorMatrix;

/**
 * value() comes from native code, so the declaration order of the constants carries no meaning.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public enum ProResFormatDescription$ProResFormatDescriptionYCbCrMatrix
		implements
			IntEnum<ProResFormatDescription$ProResFormatDescriptionYCbCrMatrix> {
	
	kProResFormatDescriptionYCbCrMatrix_ITU_R_709_2,
	kProResFormatDescriptionYCbCrMatrix_ITU_R_601_4,
	kProResFormatDescriptionYCbCrMatrix_ITU_R_2020;
	
	@Override
	public native int value();
	
	/**
	 * Null input and unlisted matrices return null, and the caller falls back by frame height.
	 * SMPTE170M maps to 601.
	 */
	public static ProResFormatDescription$ProResFormatDescriptionYCbCrMatrix fromColorMatrix(final ColorMatrix colorMatrix) {
		
		if (colorMatrix == null) {
			return null;
		}
		
		switch (colorMatrix) {
			case BT_709 :
				return kProResFormatDescriptionYCbCrMatrix_ITU_R_709_2;
				
			case SMPTE170M :
				return kProResFormatDescriptionYCbCrMatrix_ITU_R_601_4;
				
			case BT2020_NON_CONSTANT :
				return kProResFormatDescriptionYCbCrMatrix_ITU_R_2020;
				
			default :
				return null;
		}
	}
	
	public static ProResFormatDescription$ProResFormatDescriptionYCbCrMatrix fromValue(final int value) {
		return JNI.enumFromValue(value, values());
	}
}
