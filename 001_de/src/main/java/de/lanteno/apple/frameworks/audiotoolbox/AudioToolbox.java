package de.lanteno.apple.frameworks.audiotoolbox;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.lanteno.apple.frameworks.coreaudio.AudioBufferList;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamBasicDescription;

/**
 * AudioToolbox's audio converter functions, through JNA. Every call returns an OSStatus, 0 on
 * success. The library is loaded when the interface is first used, which only works on macOS.
 */
public interface AudioToolbox extends Library {

    String LIB_NAME = "AudioToolbox";

    AudioToolbox INSTANCE = Native.loadLibrary(LIB_NAME, AudioToolbox.class);

    int AudioConverterNew(AudioStreamBasicDescription inSourceFormat, AudioStreamBasicDescription inDestinationFormat,
            Pointer outAudioConverter);

    int AudioConverterDispose(Pointer inAudioConverter);

    int AudioConverterReset(Pointer inAudioConverter);

    int AudioConverterGetPropertyInfo(Pointer inAudioConverter, int inPropertyID, IntByReference outSize,
            ByteByReference outWritable);

    int AudioConverterGetProperty(Pointer inAudioConverter, int inPropertyID, IntByReference ioPropertyDataSize,
            Pointer outPropertyData);

    int AudioConverterSetProperty(Pointer inAudioConverter, int inPropertyID, int inPropertyDataSize,
            Pointer inPropertyData);

    int AudioConverterFillComplexBuffer(Pointer inAudioConverter, AudioConverterComplexInputDataProc inInputDataProc,
            Pointer inInputDataProcUserData, IntByReference ioOutputDataPacketSize, AudioBufferList outOutputData,
            Pointer outPacketDescription);

    /**
     * Supplies the converter's input: it fills ioData with the next buffers and sets the number of
     * packets in them; a non-zero result ends the conversion.
     */
    interface AudioConverterComplexInputDataProc extends Callback {
        int invoke(Pointer inAudioConverter, IntByReference ioNumberDataPackets, AudioBufferList ioData,
                PointerByReference outDataPacketDescription, Pointer inUserData);
    }
}
