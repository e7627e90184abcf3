package de.lanteno.apple.frameworks.jni.foundation;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeRename;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.objc.NSObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

@PlatformTarget(name = "Foundation/Foundation.h")
public class NSDateFormatter extends NSObject {
    private NSDateFormatter(long handle, boolean isExternalResource) {
        super(handle, isExternalResource);
    }

    @NativeRename(name = "new")
    public static native NSDateFormatter allocAndInit();

    public native void setDateStyle(NSDateFormatterStyle dateStyle);

    public native void setTimeStyle(NSDateFormatterStyle timeStyle);

    public native void setLocale(NSLocale locale);

    public native NSString stringFromDate(NSDate date);

    public String stringFromDate(Instant instant) {
        // getEpochSecond drops the fraction, so an Instant 1.9 seconds after the epoch is
        // formatted as second 1.
        return new String(stringFromDate0(id, instant.getEpochSecond()), StandardCharsets.UTF_16LE);
    }

    public String stringFromDate(long epochSecond) {
        return new String(stringFromDate0(id, epochSecond), StandardCharsets.UTF_16LE);
    }

    @NativeExport
    private static native byte[] stringFromDate0(long handle, long epochSecond);

    @PlatformTarget(name = "Foundation/Foundation.h")
    public enum NSDateFormatterStyle implements IntEnum<NSDateFormatterStyle> {
        NSDateFormatterNoStyle,
        NSDateFormatterShortStyle,
        NSDateFormatterMediumStyle,
        NSDateFormatterLongStyle,
        NSDateFormatterFullStyle,
        ;

        /**
         * Maps a native integer back to a constant by delegating to JNI.enumFromValue over all
         * constants.
         */
        public static NSDateFormatterStyle fromValue(int value) {
            return JNI.enumFromValue(value, NSDateFormatterStyle.values());
        }

        /**
         * Native, so each constant's integer comes from native code rather than from its ordinal.
         */
        @Override
        public native int value();
    }
}
