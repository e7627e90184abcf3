/*
 * Copies a MediaBuffer's timing, format and plane pointers into a newly allocated native AVFrame,
 * and wraps a frame's planes back into ByteBuffers. toFrame picks fillVideoFrame or fillAudioFrame
 * by media type. Both set pts, format fields and linesize, then point data at the buffer's own
 * planes. toByteBuffers goes the other way and prefers extended_data over data.
 */
package de.lanteno.ffmpeg;

import de.lanteno.ffmpeg.jni.avutil.AVColorPrimaries;
import de.lanteno.ffmpeg.jni.avutil.AVColorRange;
import de.lanteno.ffmpeg.jni.avutil.AVColorSpace;
import de.lanteno.ffmpeg.jni.avutil.AVColorTransferCharacteristic;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVPictureType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ChannelLayouts;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.ScanType;
import de.lanteno.media.av.info.AudioStreamInfo;
import de.lanteno.media.av.info.FrameInfo2;
import de.lanteno.media.av.info.MediaStream;
import de.lanteno.media.av.info.StreamInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * static utility methods to convert to and from AVFrames.
 *
 */
public class FrameConverter {
    /**
     * A null buffer yields null; media types other than audio and video throw
     * IllegalArgumentException.
     */
    public static AVFrame toFrame(final MediaBuffer enc) {
        if (enc == null) return null;

        AVFrame frame = AVFrame.alloc();

        if (MediaType.AUDIO == enc.getMediaType()) {
            return fillAudioFrame(enc, frame);
        } else if (MediaType.VIDEO == enc.getMediaType()){
            return fillVideoFrame(enc, frame);
        }
        throw new IllegalArgumentException("Unsupported media type " + enc.getMediaType());
    }

    private static AVFrame fillVideoFrame(MediaBuffer enc, AVFrame frame) {
        // Expects both a FrameInfo2 and a MediaStream registered as StreamInfo on the buffer; the
        // cast fails for other StreamInfo types.
        FrameInfo2 info = enc.getInfo(FrameInfo2.class);
        MediaStream si = (MediaStream) enc.getInfo(StreamInfo.class);
        frame.quality(1); //TODO macht das sinn?
        // An invalid timestamp is stored as AV_NOPTS_VALUE, so the frame carries no presentation
        // time.
        if (enc.getTimestamp().isValid()) {
            frame.pts(enc.getTimestamp().value);
        } else {
            frame.pts(AVUtilLib.AV_NOPTS_VALUE);
        }
        frame.width(info.getWidth());
        frame.height(info.getHeight());
        frame.format(AVPixelFormat.fromPixelFormat(info.getPixelFormat()).value());

        AVRational aspectRatio = AVRational.createFromRational(info.getPixelAspectRatio());
        // The temporary native rational is freed in finally, even when setting it throws.
        try {
            frame.sample_aspect_ratio(aspectRatio);
        } finally {
            STDLib.free(aspectRatio);
        }

        frame.color_range(AVColorRange.fromColorRange(si.getColorRange()));
        frame.color_primaries(AVColorPrimaries.fromColorPrimaries(si.getColorPrimaries()));
        frame.color_trc(AVColorTransferCharacteristic.fromColorTransferCharacteristic(si.getTransferCharacteristic()));
        frame.colorspace(AVColorSpace.fromColorMatrix(si.getColorMatrix()));
        // Any scan type other than PROGRESSIVE counts as interlaced, and top_field_first is 1 only
        // for INTERLACED_TOP_FIELD_FIRST; a bottom-field-first buffer gives interlaced_frame 1 and
        // top_field_first 0.
        boolean interlaced = si.getScanType() != ScanType.PROGRESSIVE;
        frame.interlaced_frame(interlaced ? 1 : 0);
        frame.top_field_first(interlaced && (si.getScanType() == ScanType.INTERLACED_TOP_FIELD_FIRST) ? 1 : 0);

        if (info.getFrameType() != null) {
            frame.pict_type(AVPictureType.fromVideoFrameType(info.getFrameType()));
        }

        // fill planes
        int numPlanes = info.getPixelFormat().isPlanar() ? info.getPixelFormat().getPlaneCount() : 1;
        // Packed formats keep all components in one plane, so only index 0 is filled; a plane with
        // line size 0 keeps a zero size and a null pointer.
        int[] sizes = new int[AVFrame.AV_NUM_DATA_POINTERS];
        Pointer[] pointers = new Pointer[AVFrame.AV_NUM_DATA_POINTERS];
        for (int i = 0; i < numPlanes; i++) {
            int size = info.getLineSize(i);
            if (size != 0) {
                sizes[i] = size;
                pointers[i] = Pointer.fromByteBuffer(enc.getPlane(i));
            }
        }
        frame.linesize(sizes);
        frame.data(pointers);

        return frame;
    }

    private static AVFrame fillAudioFrame(MediaBuffer enc, AVFrame frame) {
        // Audio buffers must carry an AudioStreamInfo as their StreamInfo, or this cast fails.
        AudioStreamInfo ai = (AudioStreamInfo) enc.getInfo(StreamInfo.class);
        int nbSamples = 0;

        if (enc.getTimestamp().isValid()) {
            frame.pts(enc.getTimestamp().value);
        } else {
            frame.pts(AVUtilLib.AV_NOPTS_VALUE);
        }

        frame.sample_rate(ai.getSampleRate());
        frame.channel_layout(ChannelLayouts.toMask(ai.getChannelLayout()));
        frame.channels(ai.getChannelLayout().getChannelCount());
        frame.format(AVSampleFormat.fromSampleFormat(ai.getSampleFormat()).value());

        // get first plane size
        int size = enc.getPlane(0).limit();
        // The first plane's limit is the only line size set; the other entries stay 0.
        int[] linesizes = new int[AVFrame.AV_NUM_DATA_POINTERS];
        linesizes[0] = size;
        frame.linesize(linesizes);

        // compute nb_samples
        {
            nbSamples = ai.getSamplesPerFrame();

            // When the stream gives no samples per frame above 1, the count comes from the byte
            // size: interleaved 16-bit stereo with 4096 bytes gives 4096 / 2 channels = 2048, then
            // 2048 / 2 bytes = 1024 samples.
            if (nbSamples <= 1) {
                int size2 = size;
                if (!ai.getSampleFormat().isPlanar()) {
                    // alle samples teilen sich eine zeile
                    size2 = size / ai.getChannelLayout().getChannelCount();
                }

                nbSamples = size2 / (ai.getSampleFormat().getBitsPerSample() / 8);
            }
        }
        frame.nb_samples(nbSamples);

        ByteBuffer[] buffers = enc.getPlanes();
        Pointer[] planes = new Pointer[AVFrame.AV_NUM_DATA_POINTERS];
        // Native array holding one pointer per plane, sized buffers.length times the pointer size.
        PPointer extendedBuf = AVUtilLib.av_malloc(buffers.length * Library.POINTER_SIZE).asPPointer(Byte.class);

        for (int i = 0; i < buffers.length; i++) {
            BytePointer ptr = Pointer.fromByteBuffer(buffers[i]);
            // Only the first eight buffers also go into data; extended_data receives all of them,
            // so layouts with more planes stay reachable.
            if (i < 8) {
                planes[i] = ptr;
            }
            extendedBuf.set(i, ptr);
        }

        frame.data(planes);
        frame.extended_data(extendedBuf);

        return frame;
    }

    /**
     * Wraps the first planes pointers of a frame as ByteBuffers with limit bufInitiallimit; the
     * caller must not ask for more planes than the frame holds.
     */
    public static List<ByteBuffer> toByteBuffers(final AVFrame frame, final int planes, long bufInitiallimit) {
        List<ByteBuffer> result = new ArrayList<>();

        // convert frame -> dec
        PPointer extendedPtr = frame.extended_data();
        // wenn empty, dann wurde kein gesetzt
        if (extendedPtr == null) {
            // extended_data is unset here, so the fixed data array is read instead.
            Pointer[] p = frame.data();
            for (int i = 0; i < planes; i++) {
                Pointer bptr = p[i];
                result.add(bptr.asByteBuffer(bufInitiallimit));
            }
        } else {
            for (int i = 0; i < planes; i++) {
                Pointer bptr = extendedPtr.get(i);
                result.add(bptr.asByteBuffer(bufInitiallimit));
            }
        }

        return result;
    }
}
