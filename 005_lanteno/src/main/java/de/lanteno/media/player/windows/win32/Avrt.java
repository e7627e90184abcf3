/*
 * Declares JNI bindings for the two Avrt calls that register the calling thread with a named
 * multimedia task and revert that registration, taking the handle returned by the first call.
 */
package de.lanteno.media.player.windows.win32;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.Pointer;

@Includes(value = {
        @Include(value = "Windows.h"),
        @Include(value = "Avrt.h")
})
public class Avrt extends Library {

    @NativeType(value = "HANDLE")
    public static native Pointer<?> AvSetMmThreadCharacteristics(
            @NativeType(value = "LPCTSTR") String TaskName,
            @NativeType(value = "LPDWORD ") IntPointer TaskIndex);

    public static native int AvRevertMmThreadCharacteristics(
            @NativeType(value = "HANDLE") Pointer<?> AvrtHandle);
}
