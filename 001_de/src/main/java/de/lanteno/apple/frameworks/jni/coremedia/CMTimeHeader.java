package de.lanteno.apple.frameworks.jni.coremedia;

import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.time.TimeValue;

/**
 * CoreMedia's time: value / timescale seconds, as the sessions take and hand back frame times.
 */
@NativeLibrary(value = "AppleFrameworks")
@Include(value = "CoreMedia/CMTime.h")
public class CMTimeHeader extends Library {

	static {
		Library.register(CMTimeHeader.class);
	}

	@Constant
	private static native CMTime kCMTimeInvalid();

	@Constant
	private static native CMTime kCMTimeZero();

	/** kCMTimeInvalid: "no time", e.g. to complete all pending frames of a session. */
	public static final CMTime kCMTimeInvalid = kCMTimeInvalid();

	public static final CMTime invalidTime = kCMTimeInvalid;

	/** kCMTimeZero: time 0. */
	public static final CMTime kCMTimeZero = kCMTimeZero();

	/**
	 * A CMTime: value / timescale seconds, with flags and an epoch.
	 */
	@Include(value = "CoreMedia/CMTime.h")
	public static class CMTime extends Struct<CMTime> {

		/** kCMTimeFlags_Valid */
		private static final int FLAG_VALID = 1;

		public static final long SIZEOF = SIZEOF();

		private CMTime(long address) {
			super(address);
		}

		public native long value();
		public native void value(long v);

		public native int timescale();
		public native void timescale(int v);

		public native int flags();
		public native void flags(int v);

		/**
		 * The time in the program's form; a time without the valid flag is TimeValue.INVALID.
		 */
		public TimeValue toTimeValue() {
			if ((flags() & FLAG_VALID) == 0 || timescale() == 0) {
				return TimeValue.INVALID;
			}
			return TimeValue.ofRational(value(), timescale());
		}

		/**
		 * A new native CMTime holding the time in its own time base; free it with safeFreeCMTime.
		 * A time that is not finite becomes an invalid CMTime.
		 */
		public static CMTime createFrom(TimeValue time) {
			CMTime cmTime = STDLib.allocate(CMTime.class).get();
			if (time != null && time.isFinite()) {
				cmTime.value(time.ticks * time.timebase.getNumerator());
				cmTime.timescale((int) time.timebase.getDenominator());
				cmTime.flags(FLAG_VALID);
			}
			return cmTime;
		}

		/** Frees a CMTime made by createFrom; null is ignored. */
		public static void safeFreeCMTime(CMTime time) {
			if (time != null) {
				STDLib.free(time.ptr);
			}
		}

		/**
		 * The time a dictionary of CMTimeCopyAsDictionary holds (CMTimeMakeFromDictionary).
		 */
		public static TimeValue toTimeValue(CFDictionary.CFDictionaryRef dictionary) {
			CMTime time = CMTimeMakeFromDictionary(dictionary);
			try {
				return time.toTimeValue();
			} finally {
				safeFreeCMTime(time);
			}
		}

		private static native CMTime CMTimeMakeFromDictionary(CFDictionary.CFDictionaryRef dictionary);

		@SizeOf
		private static native long SIZEOF();
	}
}
