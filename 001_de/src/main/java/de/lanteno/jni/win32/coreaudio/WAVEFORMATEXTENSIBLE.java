/*
 * Java view of a Windows WAVEFORMATEXTENSIBLE struct at a native address: an embedded WAVEFORMATEX
 * header, the Samples union, a channel mask and a SubFormat GUID. Plain fields go straight to
 * native getters and setters. SubFormat is converted between the native GUID and the WaveSubFormat
 * enum by public wrappers over a private native pair. The speaker masks, the two subtype GUIDs and
 * the struct size are all fetched from native code during class initialization, which creating
 * WaveSubFormat's constants also triggers.
 */
package de.lanteno.jni.win32.coreaudio;

import de.lanteno.jni.Struct;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeType;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeName;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.win32.Guiddef;

/**
 * initguid.h is listed ahead of Ks.h and Ksmedia.h; under the Windows header convention, that
 * makes the subtype GUIDs defined rather than only declared.
 */
@Includes(value = { //
    @Include(value = "initguid.h"), //
    @Include(value = "Windows.h"), //
    @Include(value = "MMSystem.h"), //
    @Include(value = "MMReg.h"), //
    @Include(value = "Ks.h"), //
    @Include(value = "Ksmedia.h") //
})
public class WAVEFORMATEXTENSIBLE extends Struct<WAVEFORMATEXTENSIBLE>
{

    // Speaker bits for dwChannelMask are combined with |, for example SPEAKER_FRONT_LEFT |
    // SPEAKER_FRONT_RIGHT for a two-channel stereo mask.
    public static final int SPEAKER_FRONT_LEFT = SPEAKER_FRONT_LEFT();
    public static final int SPEAKER_FRONT_RIGHT = SPEAKER_FRONT_RIGHT();
    public static final int SPEAKER_FRONT_CENTER = SPEAKER_FRONT_CENTER();
    public static final int SPEAKER_LOW_FREQUENCY = SPEAKER_LOW_FREQUENCY();
    public static final int SPEAKER_BACK_LEFT = SPEAKER_BACK_LEFT();
    public static final int SPEAKER_BACK_RIGHT = SPEAKER_BACK_RIGHT();
    public static final int SPEAKER_FRONT_LEFT_OF_CENTER = SPEAKER_FRONT_LEFT_OF_CENTER();
    public static final int SPEAKER_FRONT_RIGHT_OF_CENTER = SPEAKER_FRONT_RIGHT_OF_CENTER();
    public static final int SPEAKER_BACK_CENTER = SPEAKER_BACK_CENTER();
    public static final int SPEAKER_SIDE_LEFT = SPEAKER_SIDE_LEFT();
    public static final int SPEAKER_SIDE_RIGHT = SPEAKER_SIDE_RIGHT();
    public static final int SPEAKER_TOP_CENTER = SPEAKER_TOP_CENTER();
    public static final int SPEAKER_TOP_FRONT_LEFT = SPEAKER_TOP_FRONT_LEFT();
    public static final int SPEAKER_TOP_FRONT_CENTER = SPEAKER_TOP_FRONT_CENTER();
    public static final int SPEAKER_TOP_FRONT_RIGHT = SPEAKER_TOP_FRONT_RIGHT();
    public static final int SPEAKER_TOP_BACK_LEFT = SPEAKER_TOP_BACK_LEFT();
    public static final int SPEAKER_TOP_BACK_CENTER = SPEAKER_TOP_BACK_CENTER();
    public static final int SPEAKER_TOP_BACK_RIGHT = SPEAKER_TOP_BACK_RIGHT();

    protected WAVEFORMATEXTENSIBLE(long address)
    {
        super(address);
    }

    public native WAVEFORMATEX Format();

    public native void Format(WAVEFORMATEX format);

    // Both map to members of the native Samples field.
    @NativeAlias(value = "Samples.wValidBitsPerSample")
    public native short wValidBitsPerSample();

    // In the Windows header Samples is a union, so wValidBitsPerSample and wSamplesPerBlock share
    // the same two bytes: setting one changes what the other reads.
    @NativeAlias(value = "Samples.wValidBitsPerSample")
    public native void wValidBitsPerSample(@NativeType(value = "WORD") short wValidBitsPerSample);

    @NativeAlias(value = "Samples.wSamplesPerBlock")
    public native short wSamplesPerBlock();

    @NativeAlias(value = "Samples.wSamplesPerBlock")
    public native void wSamplesPerBlock(@NativeType(value = "WORD") short wSamplesPerBlock);

    // Holds an OR of the SPEAKER_* constants above and, like the other DWORD fields, is read and
    // written as a signed int.
    public native int dwChannelMask();

    public native void dwChannelMask(@NativeType(value = "DWORD") int dwChannelMask);

    // Reads the native GUID and maps it through WaveSubFormat.fromGuid, which throws
    // IllegalArgumentException for any GUID other than the PCM and IEEE-float subtypes.
    public WaveSubFormat SubFormat()
    {
        return WaveSubFormat.fromGuid(SubFormat0());
    }

    // Writes the enum's GUID into the native field; a null format throws NullPointerException
    // before any native call.
    public void SubFormat(WaveSubFormat format)
    {
        SubFormat0(format.guid);
    }

    // Mapped to the native SubFormat member under another Java name, so that the public methods
    // named SubFormat can take and return the enum instead.
    @NativeName(value = "SubFormat")
    private native Guiddef.GUID SubFormat0();

    @NativeName(value = "SubFormat")
    private native void SubFormat0(Guiddef.GUID guid);

    // Package-private so that WaveSubFormat can build its constants from these native GUIDs.
    @NativeConstant
    static native Guiddef.GUID KSDATAFORMAT_SUBTYPE_PCM();

    @NativeConstant
    static native Guiddef.GUID KSDATAFORMAT_SUBTYPE_IEEE_FLOAT();

    @NativeConstant
    private static native int SPEAKER_FRONT_LEFT();

    @NativeConstant
    private static native int SPEAKER_FRONT_RIGHT();

    @NativeConstant
    private static native int SPEAKER_FRONT_CENTER();

    @NativeConstant
    private static native int SPEAKER_LOW_FREQUENCY();

    @NativeConstant
    private static native int SPEAKER_BACK_LEFT();

    @NativeConstant
    private static native int SPEAKER_BACK_RIGHT();

    @NativeConstant
    private static native int SPEAKER_FRONT_LEFT_OF_CENTER();

    @NativeConstant
    private static native int SPEAKER_FRONT_RIGHT_OF_CENTER();

    @NativeConstant
    private static native int SPEAKER_BACK_CENTER();

    @NativeConstant
    private static native int SPEAKER_SIDE_LEFT();

    @NativeConstant
    private static native int SPEAKER_SIDE_RIGHT();

    @NativeConstant
    private static native int SPEAKER_TOP_CENTER();

    @NativeConstant
    private static native int SPEAKER_TOP_FRONT_LEFT();

    @NativeConstant
    private static native int SPEAKER_TOP_FRONT_CENTER();

    @NativeConstant
    private static native int SPEAKER_TOP_FRONT_RIGHT();

    @NativeConstant
    private static native int SPEAKER_TOP_BACK_LEFT();

    @NativeConstant
    private static native int SPEAKER_TOP_BACK_CENTER();

    @NativeConstant
    private static native int SPEAKER_TOP_BACK_RIGHT();

    @SizeOf
    private static native long SIZEOF();

    public static final long SIZEOF = SIZEOF();

    // SubFormat() is evaluated first, so for a struct whose GUID is not a listed subtype, toString
    // throws IllegalArgumentException instead of returning text; Format() is appended through
    // WAVEFORMATEX's own toString.
    @Override
    public String toString()
    {
        return "WAVEFORMATEXTENSIBLE {"
            + "SubFormat = " + SubFormat()
            + ", wValidBitsPerSample = " + wValidBitsPerSample()
            + ", wSamplesPerBlock = " + wSamplesPerBlock()
            + ", dwChannelMask = " + dwChannelMask()
            + ", Format = " + Format() + "}";
    }

}
