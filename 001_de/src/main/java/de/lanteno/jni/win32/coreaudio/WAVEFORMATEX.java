/*
 * Java view of a Windows WAVEFORMATEX audio header held at a native address. Each field has a
 * native getter and setter pair, and the format-tag constants and the struct size are read from
 * native code while the class is initialized. The native implementations must be linked before the
 * class is first used, or initialization fails with UnsatisfiedLinkError.
 */
package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Struct;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.SizeOf;

@Includes(value = { //
    @Include(value = "Windows.h"), //
    @Include(value = "MMSystem.h"), //
    @Include(value = "MMReg.h") //
})
public class WAVEFORMATEX extends Struct<WAVEFORMATEX>
{

    // Compare wFormatTag() against these tags; WAVE_FORMAT_EXTENSIBLE marks memory that holds the
    // larger extensible layout.
    public static final short WAVE_FORMAT_PCM = WAVE_FORMAT_PCM();
    public static final short WAVE_FORMAT_EXTENSIBLE = WAVE_FORMAT_EXTENSIBLE();

    protected WAVEFORMATEX(long address)
    {
        super(address);
    }

    // WORD and DWORD are unsigned in C but come back as a signed Java short and int, so a WORD
    // above 32767 reads as negative; mask it with 0xFFFF to get its unsigned value.
    public native short wFormatTag();

    public native void wFormatTag(@NativeType(value = "WORD") short value);

    public native short nChannels();

    public native void nChannels(@NativeType(value = "WORD") short value);

    public native int nSamplesPerSec();

    public native void nSamplesPerSec(@NativeType(value = "DWORD") int value);

    public native int nAvgBytesPerSec();

    public native void nAvgBytesPerSec(@NativeType(value = "DWORD") int value);

    public native short nBlockAlign();

    public native void nBlockAlign(@NativeType(value = "WORD") short value);

    public native short wBitsPerSample();

    public native void wBitsPerSample(@NativeType(value = "WORD") short value);

    public native short cbSize();

    public native void cbSize(@NativeType(value = "WORD") short value);

    @NativeConstant
    private static native short WAVE_FORMAT_PCM();

    @NativeConstant
    private static native short WAVE_FORMAT_EXTENSIBLE();

    @SizeOf
    private static native long SIZEOF();

    public static final long SIZEOF = SIZEOF();

}
