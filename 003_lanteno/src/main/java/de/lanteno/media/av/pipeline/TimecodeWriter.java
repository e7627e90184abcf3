/*
 * Writes a single timecode sample into an AVAssetWriter timecode input. The constructor only
 * creates that input with no output settings; the muxer associates it with a video input and adds
 * it to the writer. appendTimecode stores the frame count as a 4-byte big-endian value in a
 * CMBlockBuffer and builds a TimeCode32 format description from the timecode's time base and
 * flags. It wraps both in a sample starting at zero and lasting timecodeDuration, appends it and
 * marks the input finished. Native structures and out-pointers are allocated up front and released
 * in one finally block.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.apple.frameworks.jni.avfoundation.AVAssetWriter;
import de.lanteno.apple.frameworks.jni.avfoundation.AVAssetWriterInput;
import de.lanteno.apple.frameworks.jni.avfoundation.AVMediaType;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.coremedia.CMBlockBuffer;
import de.lanteno.apple.frameworks.jni.coremedia.CMFormatDescription;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.apple.frameworks.jni.foundation.NSErrorException;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

import java.nio.ByteOrder;

class TimecodeWriter {

    private final AVAssetWriter writer;
    /**
     * Duration of the one timecode sample, taken from the muxer's timecode duration setting.
     */
    private final RationalTime timecodeDuration;

    /**
     * Package-visible so the muxer can associate it with a video input and add it to the writer.
     */
    final AVAssetWriterInput input;

    TimecodeWriter(AVAssetWriter writer, RationalTime timecodeDuration) {
        this.writer = writer;
        this.timecodeDuration = timecodeDuration;
        this.input = AVAssetWriterInput
                .assetWriterInputWithMediaType_outputSettings(AVMediaType.AVMediaTypeTimecode, null);
    }

    void appendTimecode(Timecode value) {
        Preconditions.checkNotNull(value);
        // The input must accept data now; this method does not wait.
        Preconditions.checkState(input.isReadyForMoreMediaData());
        TimeBase timecodeBase = value.getTimebase();
        // Only time bases of the form 1/N are accepted, so one frame lasts exactly one tick of the
        // base.
        Preconditions.checkArgument(timecodeBase.getNumerator() == 1L,
                "Unsupported timebase, numerator must be 1 but is %s", timecodeBase.getNumerator());

        int status;
        // Only the low 32 bits of the frame count are written, because the value is cast to int
        // below.
        long timecode = value.getFrameCount();
        // the frame count is stored big-endian
        IntPointer timecodeBigEndian = IntPointer.of(new int[] { ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                ? Integer.reverseBytes((int) timecode) : (int) timecode });

        // Each out-parameter slot is zeroed and pointer-sized, and receives the reference that the
        // matching Create call returns.
        Pointer performanceOnHeapBlockBuffer = STDLib.calloc(1L, Library.pointerSize)
                .asPointer(CMBlockBuffer.CMBlockBufferRef.class);
        Pointer description = STDLib.calloc(1L, Library.pointerSize)
                .asPointer(CMFormatDescription.CMTimeCodeFormatDescriptionRef.class);
        Pointer arrayOfOneTimingInfo = STDLib.allocateStruct(CMSampleBuffer.CMSampleTimingInfo.class);
        // The single sample is intSize bytes long.
        LongPointer arrayOfOneSize = LongPointer.of(new long[] { Library.intSize });
        Pointer sampleBufferOutPtr = STDLib.calloc(1L, Library.pointerSize)
                .asPointer(CMSampleBuffer.CMSampleBufferRef.class);

        try {
            // The block buffer allocates its own intSize bytes right away because of the
            // assure-memory flag; ReplaceDataBytes then copies the big-endian frame count into it.
            status = CMBlockBuffer.CMBlockBufferCreateWithMemoryBlock_b(CFBase.kCFAllocatorDefault, null,
                    Library.intSize, CFBase.kCFAllocatorDefault, null, 0L, Library.intSize,
                    CMBlockBuffer.CMBlockBufferFlags.kCMBlockBufferAssureMemoryNowFlag.value(),
                    performanceOnHeapBlockBuffer);
            Preconditions.checkState(status == 0, "Failed to create block buffer, error code: %s", status);

            status = CMBlockBuffer.CMBlockBufferReplaceDataBytes(timecodeBigEndian,
                    (CMBlockBuffer.CMBlockBufferRef) performanceOnHeapBlockBuffer.get(), 0L, Library.intSize);
            Preconditions.checkState(status == 0, "Failed to modify block buffer, error code: %s", status);

            // One frame lasts one tick of the timecode base; the CMTime is only needed for the
            // format description and is freed right after.
            CMTimeHeader.CMTime frameDuration = CMTimeHeader.CMTime.createFrom(RationalTime.of(1L, timecodeBase));
            try {
                status = CMFormatDescription.CMTimeCodeFormatDescriptionCreate(CFBase.kCFAllocatorDefault,
                        CMFormatDescription.CMTimeCodeFormatType.kCMTimeCodeFormatType_TimeCode32.value(),
                        frameDuration, timecodeBase.getTimeScale(),
                        CMFormatDescription.CMTimeCodeFlags.fromTimeCodeFlags(value.getFlags()), null, description);
                Preconditions.checkState(status == 0, "Failed to create format description, error code: %s", status);

            } finally {
                STDLib.freeStruct(frameDuration);
            }

            CMTimeHeader.CMTime timecodeDurationCMTime = CMTimeHeader.CMTime.createFrom(timecodeDuration);
            try {

                // The only sample starts at time zero, has no decode timestamp and lasts
                // timecodeDuration.
                CMSampleBuffer.CMSampleTimingInfo timingInfo = (CMSampleBuffer.CMSampleTimingInfo) arrayOfOneTimingInfo.get();
                timingInfo.duration(timecodeDurationCMTime);
                timingInfo.decodeTimeStamp(CMTimeHeader.kCMTimeInvalid);
                timingInfo.presentationTimeStamp(CMTimeHeader.kCMTimeZero);
                // The data is marked ready with no callback; there is one sample, one timing entry
                // and one size entry.
                status = CMSampleBuffer.CMSampleBufferCreate(CFBase.kCFAllocatorDefault,
                        (CMBlockBuffer.CMBlockBufferRef) performanceOnHeapBlockBuffer.get(),
                        true, null, null, (CMFormatDescription.CMFormatDescriptionRef) description.get(), 1, 1,
                        arrayOfOneTimingInfo, 1, arrayOfOneSize, sampleBufferOutPtr);

                Preconditions.checkState(status == 0, "Failed to create sample buffer, error code: %s", status);

            } finally {
                CMTimeHeader.CMTime.safeFreeCMTime(timecodeDurationCMTime);
            }

            boolean appended = input.appendSampleBuffer((CMSampleBuffer.CMSampleBufferRef) sampleBufferOutPtr.get());
            // On a rejected append the sample buffer is released here and the writer's error is
            // thrown.
            if (!appended) {
                CFBase.CFRelease((CFBase.CFTypeRef) sampleBufferOutPtr.get());
                throw new NSErrorException(writer.error());
            }
            // Marking the input finished tells the writer that the timecode track has no more
            // samples.
            input.markAsFinished();

        } finally {
            // Runs on success and failure alike, releasing the CoreFoundation objects before the
            // native memory that held their references.
            CFBase.CFRelease((CFBase.CFTypeRef) performanceOnHeapBlockBuffer.get());
            CFBase.CFRelease((CFBase.CFTypeRef) description.get());
            STDLib.release(timecodeBigEndian);
            STDLib.release(performanceOnHeapBlockBuffer);
            STDLib.release(description);
            STDLib.release(arrayOfOneTimingInfo);
            STDLib.release(arrayOfOneSize);
            STDLib.release(sampleBufferOutPtr);
        }

    }

}
