package de.lanteno.prores;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.time.TimecodeFlag;

/**
 * value() comes from native code, so the declaration order of the constants carries no meaning.
 */
@NativeHeader(value = "ProResFormatDescription.h")
public enum ProResFormatDescription$ProResTimecodeFlags
		implements
			IntEnum<ProResFormatDescription$ProResTimecodeFlags> {
	
	kProResTimecodeFlag_DropFrame,
	kProResTimecodeFlag_24HourMax,
	kProResTimecodeFlag_NegTimesOK;
	
	@Override
	public native int value();
	
	/**
	 * ORs the native flag values together, so duplicates are harmless and unlisted flags are
	 * ignored. A null or empty array gives 0, but a null element throws NullPointerException.
	 */
	public static int fromTimeCodeFlags(final TimecodeFlag... timecodeFlags) {
		
		if (timecodeFlags == null || timecodeFlags.length == 0) {
			return 0;
		}
		
		int flags = 0;
		
		for (final TimecodeFlag timeCodeFlag : timecodeFlags) {
			
			switch (timeCodeFlag) {
				case TC_DROP_FRAME :
					flags |= kProResTimecodeFlag_DropFrame.value();
					break;
					
				case TC_24_HOUR_MAX :
					flags |= kProResTimecodeFlag_24HourMax.value();
					break;
					
				case TC_NEG_TIMES_OK :
					flags |= kProResTimecodeFlag_NegTimesOK.value();
					break;
					
				default :
					break;
			}
		}
		
		return flags;
	}
	
	public static ProResFormatDescription$ProResTimecodeFlags fromValue(final int value) {
		return JNI.enumFromValue(value, values());
	}
}
