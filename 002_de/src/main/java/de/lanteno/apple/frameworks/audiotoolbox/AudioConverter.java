/*
 * Wraps a native Audio Toolbox converter handle. Java code can create one from source and
 * destination stream descriptions, fill output buffers through an input callback, and read or set
 * its properties. A property read first asks for the property's size and writability, then copies
 * the value into caller-supplied native memory, which JNA structures or raw Memory blocks read
 * back. Every non-zero native status goes through checkStatus and becomes an exception. dispose
 * hands the handle back to the native library.
 */
package de.lanteno.apple.frameworks.audiotoolbox;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

import de.lanteno.apple.frameworks.coreaudio.AudioBufferList;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamBasicDescription;
import de.lanteno.apple.frameworks.util.AudioPropertyInfo;
import de.lanteno.apple.frameworks.util2.FourCharCodes;

import java.util.Arrays;
import java.util.List;

public class AudioConverter {

    /**
     * Property IDs are four-character codes packed into an int by FourCharCodes, e.g. "brat" for
     * BIT_RATE.
     */
    public static final int MIN_INPUT_BUFFER_SIZE = FourCharCodes.fourCharToInt("mibs");
    public static final int MAX_INPUT_PACKET_SIZE = FourCharCodes.fourCharToInt("xips");
    public static final int MAX_OUTPUT_PACKET_SIZE = FourCharCodes.fourCharToInt("xops");
    public static final int PRIME_INFO = FourCharCodes.fourCharToInt("prim");
    public static final int DECOMPRESSION_MAGIC_COOKIE = FourCharCodes.fourCharToInt("dmgc");
    public static final int COMPRESSION_MAGIC_COOKIE = FourCharCodes.fourCharToInt("cmgc");
    public static final int BIT_RATE = FourCharCodes.fourCharToInt("brat");
    public static final int INPUT_CHANNEL_LAYOUT = FourCharCodes.fourCharToInt("icl ");
    public static final int OUTPUT_CHANNEL_LAYOUT = FourCharCodes.fourCharToInt("ocl ");
    public static final int INPUT_FORMAT = FourCharCodes.fourCharToInt("acid");
    public static final int OUTPUT_FORMAT = FourCharCodes.fourCharToInt("acod");

    /**
     * Native handle obtained in create and passed to every Audio Toolbox call below.
     */
    private Pointer converter;

    private AudioConverter(Pointer converter) {
        this.converter = converter;
    }

    /**
     * The first description is the source format and the second the destination, matching the
     * argument order of AudioConverterNew. A pointer-sized block receives the new handle, which is
     * read with getPointer(0) only after checkStatus passes.
     */
    public static AudioConverter create(AudioStreamBasicDescription audioStreamBasicDescription, AudioStreamBasicDescription audioStreamBasicDescription1) {
        Pointer p = new Memory(Native.POINTER_SIZE);
        int i = AudioToolbox.INSTANCE.AudioConverterNew(audioStreamBasicDescription, audioStreamBasicDescription1, p);
        checkStatus(i, "unable to create converter");
        return new AudioConverter(p.getPointer(0));
    }

    /**
     * ioOutputDataPacketSize carries the requested packet count in and the produced count out, and
     * that produced count is returned. The callback supplies input on demand during this call. Any
     * non-zero status returned by the call throws.
     */
    public int fillComplexBuffer(AudioToolbox.AudioConverterComplexInputDataProc audioConverterComplexInputDataProc, Pointer userData, IntByReference ioOutputDataPacketSize, AudioBufferList inBufferList, Pointer outputPacketDescription) {
        int status = AudioToolbox.INSTANCE.AudioConverterFillComplexBuffer(converter, audioConverterComplexInputDataProc, userData, ioOutputDataPacketSize, inBufferList, outputPacketDescription);
        checkStatus(status, "unable to fill buffer %s");
        return ioOutputDataPacketSize.getValue();
    }

    public void dispose() {
        int status = AudioToolbox.INSTANCE.AudioConverterDispose(converter);
        checkStatus(status, "Unable to dispose converter");
    }

    public void reset() {
        int status = AudioToolbox.INSTANCE.AudioConverterReset(converter);
        checkStatus(status, "Unable to reset converter");
    }

    /**
     * getProperty fills the new structure's native memory, and read then copies it into the Java
     * fields, which otherwise keep their initial values.
     */
    public AudioStreamBasicDescription getInputFormat() {
        AudioStreamBasicDescription audioStreamBasicDescription = new AudioStreamBasicDescription();
        getProperty(INPUT_FORMAT, audioStreamBasicDescription.getPointer());
        audioStreamBasicDescription.read();
        return audioStreamBasicDescription;
    }

    public AudioStreamBasicDescription getOutputFormat() {
        AudioStreamBasicDescription audioStreamBasicDescription = new AudioStreamBasicDescription();
        getProperty(OUTPUT_FORMAT, audioStreamBasicDescription.getPointer());
        audioStreamBasicDescription.read();
        return audioStreamBasicDescription;
    }

    /**
     * Returns null when the converter reports the compression-cookie property as unsupported.
     * Otherwise it allocates exactly the reported byte count, zeroes it, reads the cookie into it,
     * and returns the bytes with that size.
     */
    public AudioConverterProperty getMagicCookie() {
        AudioPropertyInfo propInfo = getPropertyInfo(COMPRESSION_MAGIC_COOKIE);
        if (propInfo == null) {
            return null;
        }

        Memory bytes = new Memory(propInfo.getSize());
        bytes.clear();
        getProperty(COMPRESSION_MAGIC_COOKIE, bytes);
        return new AudioConverterProperty(bytes, propInfo.getSize());
    }

    /**
     * Passes the cookie's size and bytes as they are, so a value from getMagicCookie can be handed
     * to this setter on another converter.
     */
    public void setDecompressionMagicCookie(AudioConverterProperty magicCookie) {
        int status = AudioToolbox.INSTANCE.AudioConverterSetProperty(converter, DECOMPRESSION_MAGIC_COOKIE, magicCookie.size, magicCookie.data);
        checkStatus(status, "unable to set property %s", FourCharCodes.intToFourChar(DECOMPRESSION_MAGIC_COOKIE));
    }

    /**
     * Reports the property's byte size and whether it can be written. Only the
     * PropertyNotSupported error maps to null; any other non-zero status throws.
     */
    private AudioPropertyInfo getPropertyInfo(int propertyId) {
        IntByReference pointer = new IntByReference();
        ByteByReference writable = new ByteByReference();
        int status = AudioToolbox.INSTANCE.AudioConverterGetPropertyInfo(converter, propertyId, pointer, writable);
        if (AudioConverterError.fromStatus(status) == AudioConverterError.kAudioConverterErr_PropertyNotSupported) {
            return null;
        }

        checkStatus(status, "Unable to retrieve property info %s", FourCharCodes.intToFourChar(propertyId));
        return new AudioPropertyInfo(pointer.getValue(), writable.getValue() != 0);
    }

    /**
     * Reads into data using the size that getPropertyInfo reported, so data must be at least that
     * large. When the property is unsupported, it returns null without touching data. Callers here
     * read data either way, so they then see its earlier contents.
     */
    private Pointer getProperty(int propertyId, Pointer data) {
        AudioPropertyInfo propInfo = getPropertyInfo(propertyId);
        if (propInfo == null) {
            return null;
        }
        IntByReference intByReference = new IntByReference(propInfo.getSize());
        int status = AudioToolbox.INSTANCE.AudioConverterGetProperty(converter, propertyId, intByReference, data);
        checkStatus(status, "Unable to read property %s", FourCharCodes.intToFourChar(propertyId));
        return data;
    }

    /**
     * A zero code returns quietly. A non-zero code becomes an AudioConverterException when
     * AudioConverterError.fromStatus recognises it, and an AudioConverterStatusException carrying
     * the raw code otherwise. The first %s in message is filled with the code's four-character
     * form.
     */
    private static void checkStatus(int code, String message, Object... messageArgs) {
        if (code != 0) {
            AudioConverterError audioConverterError = AudioConverterError.fromStatus(code);
            if (audioConverterError != null) {
                throw new AudioConverterException(String.format(message, FourCharCodes.intToFourChar(code), messageArgs), audioConverterError);
            }

            throw new AudioConverterStatusException(String.format(message, FourCharCodes.intToFourChar(code), messageArgs), code);
        }
    }

    /**
     * Reads one 32-bit native int through a 4-byte block. The size sent to the native call is the
     * one the converter reports.
     */
    public int getMaxOutputPacketSize() {
        Memory memory = new Memory(4);
        getProperty(AudioConverter.MAX_OUTPUT_PACKET_SIZE, memory);
        return memory.getInt(0);
    }

    public int getMaxInputPacketSize() {
        Memory memory = new Memory(4);
        getProperty(AudioConverter.MAX_INPUT_PACKET_SIZE, memory);
        return memory.getInt(0);
    }

    public int getMinInputBufferSize() {
        Memory memory = new Memory(4);
        getProperty(AudioConverter.MIN_INPUT_BUFFER_SIZE, memory);
        return memory.getInt(0);
    }

    /**
     * Same fill-then-read pattern as getInputFormat, using the structure's own native memory.
     */
    public AudioChannelLayout getOutputChannelLayout() {
        AudioChannelLayout audioChannelLayout = new AudioChannelLayout();
        getProperty(OUTPUT_CHANNEL_LAYOUT, audioChannelLayout.getPointer());
        audioChannelLayout.read();
        return audioChannelLayout;
    }

    public AudioChannelLayout getInputChannelLayout() {
        AudioChannelLayout audioChannelLayout = new AudioChannelLayout();
        getProperty(INPUT_CHANNEL_LAYOUT, audioChannelLayout.getPointer());
        audioChannelLayout.read();
        return audioChannelLayout;
    }

    /**
     * Seeds -1 so that an unsupported property, which leaves the block untouched, yields -1 rather
     * than arbitrary bytes.
     */
    public int getBitRate() {
        Memory memory = new Memory(4);
        memory.setInt(0, -1);
        getProperty(BIT_RATE, memory);
        return memory.getInt(0);
    }

    /**
     * The property is set by size and pointer, so the value is first placed in a 4-byte native
     * int.
     */
    public void setBitRate(int bitRate) {
        Memory memory = new Memory(4);
        memory.setInt(0, bitRate);
        int status = AudioToolbox.INSTANCE.AudioConverterSetProperty(converter, BIT_RATE, 4, memory);
        checkStatus(status, "unable to set property %s", FourCharCodes.intToFourChar(BIT_RATE));
    }

    /**
     * primeInfo.size() is 8 bytes, the two int fields, and is sent as the property size.
     */
    public void setPrimeInfo(AudioConverterPrimeInfo primeInfo) {
        // sync the Java fields into native memory before handing out the raw pointer
        primeInfo.write();
        int status = AudioToolbox.INSTANCE.AudioConverterSetProperty(converter, PRIME_INFO, primeInfo.size(), primeInfo.getPointer());
        checkStatus(status, "unable to set property %s", FourCharCodes.intToFourChar(PRIME_INFO));
    }

    /**
     * read copies leadingFrames and trailingFrames back from the memory that getProperty filled.
     */
    public AudioConverterPrimeInfo getPrimeInfo() {
        AudioConverterPrimeInfo audioConverterPrimeInfo = new AudioConverterPrimeInfo();
        getProperty(PRIME_INFO, audioConverterPrimeInfo.getPointer());
        audioConverterPrimeInfo.read();
        return audioConverterPrimeInfo;
    }

    /**
     * JNA lays the two ints out in the order getFieldOrder lists. Those strings must match the
     * field names for the native mapping to work.
     */
    public static class AudioConverterPrimeInfo extends Structure {

        public int leadingFrames;
        public int trailingFrames;

        @Override
        protected List getFieldOrder() {
            return Arrays.asList(new String[] {
                "leadingFrames",
                "trailingFrames"
            });
        }

    }
}
