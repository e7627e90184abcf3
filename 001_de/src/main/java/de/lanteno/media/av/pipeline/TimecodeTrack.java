/*
 * Writes a single timecode sample to its own AVAssetWriter input. The constructor only creates
 * that input; appendTimecode builds the sample through Core Media. It fills a four-byte block
 * buffer with the timecode's frame count, builds a TimeCode32 format description from the
 * timecode's time base, and sets timing that starts at zero and lasts timecodeDuration. It then
 * appends the resulting sample buffer and marks the input finished. The muxer calls it once, after
 * the writer session has started. All native memory is allocated up front and released in the
 * finally block.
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
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteOrder;

class TimecodeTrack {
    private final AVAssetWriter writer;
    private final TimeValue timecodeDuration;
    /**
     * Timecode media type with no output settings; the muxer associates it with a video input and
     * adds it to the writer.
     */
    final AVAssetWriterInput input;

    TimecodeTrack(AVAssetWriter writer, TimeValue duration) {
        this.writer = writer;
        this.timecodeDuration = duration;

        input = AVAssetWriterInput.assetWriterInputWithMediaType_outputSettings(
            AVMediaType.AVMediaTypeTimecode, null);
    }

    void appendTimecode(Timecode timecode) {
        Preconditions.checkNotNull(timecode);
        // The writer must already be writing, otherwise the input is not ready and this throws
        // IllegalStateException.
        Preconditions.checkState(input.isReadyForMoreMediaData());
        TimeBase timeBase = timecode.getTimebase();
        // A time base of 1/25 passes, while 1001/30000 is rejected with IllegalArgumentException.
        Preconditions.checkArgument(timeBase.getNumerator() == 1L,
            "Unsupported timebase, numerator must be 1 but is %s", timeBase.getNumerator());
        // The value is cast to int and byte-swapped on little-endian hosts, so 1000 (0x000003E8)
        // sits in memory as 00 00 03 E8.
        final long fps = timecode.getFrameCount();

        // The timecode sample holds the frame number as a big-endian 32 bit value
        IntPointer fromFrames = IntPointer.of(new int[]{
            ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? Integer.reverseBytes((int) fps) : (int) fps});

        // Zeroed pointer-sized slots into which Core Media writes the block buffer, format
        // description and sample buffer references.
        Pointer<CMBlockBuffer.CMBlockBufferRef> blockBufferPointer =
            STDLib.calloc(1, Library.pointerSize).asPointer(CMBlockBuffer.CMBlockBufferRef.class);
        Pointer<CMFormatDescription.CMTimeCodeFormatDescriptionRef> formatDescriptionPointer =
            STDLib.calloc(1, Library.pointerSize).asPointer(CMFormatDescription.CMTimeCodeFormatDescriptionRef.class);
        Pointer<CMSampleBuffer.CMSampleTimingInfo> timingInfoPointer =
            STDLib.allocate(CMSampleBuffer.CMSampleTimingInfo.class);
        LongPointer sampleSizePointer = LongPointer.allocateValues(Library.intSize);
        Pointer<CMSampleBuffer.CMSampleBufferRef> sampleBufferPointer =
            STDLib.calloc(1, Library.pointerSize).asPointer(CMSampleBuffer.CMSampleBufferRef.class);

        try {
            // With a null memory block the default allocator supplies intSize bytes, and
            // kCMBlockBufferAssureMemoryNowFlag allocates them at once so the next call can write
            // into them.
            int status = CMBlockBuffer.CMBlockBufferCreateWithMemoryBlock_b(
                CFBase.kCFAllocatorDefault,
                null,
                Library.intSize,
                CFBase.kCFAllocatorDefault,
                null,
                0,
                Library.intSize,
                CMBlockBuffer.CMBlockBufferFlags.kCMBlockBufferAssureMemoryNowFlag.value(),
                blockBufferPointer);
            Preconditions.checkState(status == 0,
                "Failed to create block buffer, error code: %s", status);

            // Copies the four frame-count bytes to offset 0 of the block buffer.
            status = CMBlockBuffer.CMBlockBufferReplaceDataBytes(
                fromFrames, blockBufferPointer.get(), 0, Library.intSize);
            Preconditions.checkState(status == 0,
                "Failed to modify block buffer, error code: %s", status);

            // The frame duration is one tick of the time base, e.g. 1/25 s, and the frame quanta
            // passed below is its denominator, 25.
            final CMTimeHeader.CMTime constFps = CMTimeHeader.CMTime.createFrom(TimeValue.of(1, timeBase));
            try {
                status = CMFormatDescription.CMTimeCodeFormatDescriptionCreate(
                    CFBase.kCFAllocatorDefault,
                    CMFormatDescription.CMTimeCodeFormatType.kCMTimeCodeFormatType_TimeCode32.value(),
                    constFps,
                    timeBase.getDenominator(),
                    CMFormatDescription.CMTimeCodeFlags.fromTimeCodeFlags(timecode.getFlags()),
                    null,
                    formatDescriptionPointer);
                Preconditions.checkState(status == 0,
                    "Failed to create format description, error code: %s", status);
            } finally {
                CMTimeHeader.CMTime.safeFreeCMTime(constFps);
            }

            // The duration covered by the single timecode sample.
            final CMTimeHeader.CMTime tcDuration = CMTimeHeader.CMTime.createFrom(timecodeDuration);

            try {
                final CMSampleBuffer.CMSampleTimingInfo timing = timingInfoPointer.get();
                timing.duration(tcDuration);
                // An invalid decode time and a zero presentation time place the sample at the
                // start of the track.
                timing.decodeTimeStamp(CMTimeHeader.kCMTimeInvalid);
                timing.presentationTimeStamp(CMTimeHeader.kCMTimeZero);

                // Data is marked ready, with one sample, one timing entry and one sample size
                // entry.
                status = CMSampleBuffer.CMSampleBufferCreate(
                    CFBase.kCFAllocatorDefault,
                    blockBufferPointer.get(),
                    true,
                    null,
                    null,
                    formatDescriptionPointer.get(),
                    1,
                    1,
                    timingInfoPointer,
                    1,
                    sampleSizePointer,
                    sampleBufferPointer);
                Preconditions.checkState(status == 0,
                    "Failed to create sample buffer, error code: %s", status);
            } finally {
                CMTimeHeader.CMTime.safeFreeCMTime(tcDuration);
            }

            // On refusal the sample buffer is released and the writer's error is thrown.
            if (!input.appendSampleBuffer(sampleBufferPointer.get())) {
                CFBase.release(sampleBufferPointer.get());
                throw new NSErrorException(writer.error());
            }
            // No more timecode samples can follow on this input.
            input.markAsFinished();
        } finally {
            // Runs even when a checkState fails part way, releasing the Core Foundation objects
            // and freeing every native allocation.
            CFBase.release(blockBufferPointer.get());
            CFBase.release(formatDescriptionPointer.get());
            STDLib.free(fromFrames);
            STDLib.free(blockBufferPointer);
            STDLib.free(formatDescriptionPointer);
            STDLib.free(timingInfoPointer);
            STDLib.free(sampleSizePointer);
            STDLib.free(sampleBufferPointer);
        }
    }

}
