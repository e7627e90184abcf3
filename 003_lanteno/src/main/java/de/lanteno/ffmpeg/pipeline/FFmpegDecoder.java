/*
 * Wraps an FFmpeg decoder as a pipeline filter. configure maps the input stream's codec type to an
 * FFmpeg decoder, opens a context built by the subclass and asks the subclass for the output
 * stream. process sends each input buffer as an AVPacket and receives at most one decoded frame
 * per call, which wrapFrame turns into a MediaBuffer. End of stream sends a null flush packet and
 * switches to draining until the decoder reports EOF. The public methods are synchronized, so the
 * flags and the codec context are used by one thread at a time.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FFmpegDecoder<S extends Stream2> extends BaseFilter {
    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /** stream of the packets fed to the codec */
    private S inputTrack;
    /** stream for delivering raw frames from the codec */
    private S outputTrack;
    private AVCodecContext codecContext;
    private boolean draining;
    /** true while the codec needs more input before it can produce output */
    private boolean needsInput = true;

    @Override
    public StageResult configure(Stream2 inputTrack) {
        Preconditions.checkState(outputTrack == null, "Must only be called once");
        this.inputTrack = (S) inputTrack;
        Codec2 codecId = inputTrack.getCodecType();
        // Raw video in V210 layout is handled by the V210 codec.
        if (codecId == Codec2.RAW_VIDEO && ((VideoStream) inputTrack).getPixelFormat() == PixelFormat.V210) {
            codecId = Codec2.V210;
        }

        // An unknown codec type fails before any native object is created; a known type without a
        // native decoder fails at the next check.
        FfmpegCodec ffmpegCodec = FfmpegCodec.findDecoderBySpecification(codecId);
        if (ffmpegCodec == null) throw new IllegalArgumentException("Unsupported codec " + codecId);
        logger.debug("Codec {} (FFmpeg: {})", codecId, ffmpegCodec.getName());

        AVCodec codec = AVCodec.find_decoder_by_name(ffmpegCodec.getName());
        if (codec == null) throw new IllegalArgumentException("Codec " + ffmpegCodec.getName() + " does not have decoding capability");
        codecContext = createCodecContext(codec);
        // Opened without an options dictionary, so the decoder runs with whatever the subclass set
        // on the context.
        codecContext.open(codec, null);
        outputTrack = createStream(codecContext);
        return StageResult.of(outputTrack, FrameFilter.Action.APPLY, FrameFilter.Delivery.INSERT);
    }

    abstract AVCodecContext createCodecContext(AVCodec codec);

    abstract S createStream(AVCodecContext codecContext);

    abstract MediaBuffer wrapFrame(AVFrame frame);

    AVCodecContext getCodecContext() {
        return codecContext;
    }

    S getInput() {
        return inputTrack;
    }

    S getOutput() {
        return outputTrack;
    }

    @Override
    public synchronized MediaBuffer process(MediaBuffer input) {
        // Before any packet, or after the decoder last answered EAGAIN, a null poll returns
        // without a native call; receiveFrame sets the flag again on EAGAIN.
        if (input == null && needsInput) return null;
        needsInput = false;
        if (draining) {
            MediaBuffer delayed = receiveFrame();
            if (logger.isDebugEnabled() && delayed != null)
                logger.debug("Returning delayed buffer for {}, pts: {}", outputTrack.getUri(), delayed.getPts());
            return delayed;
        }
        if (FlowControl.isEos(input)) {
            if (logger.isDebugEnabled()) logger.debug("EOS for {}, sending flush packet to decoder", outputTrack.getUri());
            draining = true;
            input = null;
            // A null packet is FFmpeg's flush signal; from here on calls only collect the frames
            // still held by the decoder.
            FfmpegException.checkError(AVCodecLib.avcodec_send_packet(codecContext.ptr, null /* flush packet */));
        }
        if (input != null) {
            // The packet is built from the buffer and the input stream, and sendPacket frees it
            // after sending.
            sendPacket(AVPacket.allocFromMediaBuffer(input, (Stream2) inputTrack));
        }
        return receiveFrame();
    }

    private void sendPacket(AVPacket packet) {
        Preconditions.checkNotNull(packet);
        int err = AVCodecLib.avcodec_send_packet(codecContext.ptr, packet.ptr);
        // Freed before err is checked, so the native packet is released whether or not the send
        // failed.
        packet.free();
        FfmpegException.checkError(err);
    }

    private MediaBuffer receiveFrame() {
        AVFrame frame = AVFrame.alloc();
        int err = AVCodecLib.avcodec_receive_frame(codecContext.ptr, frame.ptr);
        if (err < 0) {
            frame.free();
            needsInput = err == AVUtilLib.eagainError;
            // Only EAGAIN, or EOF while draining, end quietly with null; EOF outside draining and
            // every other error code throw FfmpegException.
            if (!needsInput && (!draining || err != AVUtilLib.eofError)) {
                throw new FfmpegException(err);
            }
            return null;
        }
        // The frame is not freed here; wrapFrame receives it.
        return wrapFrame(frame);
    }

    @Override
    public synchronized void reset() {
        // The context stays open; only the decoder's buffers and the drain state are cleared, so
        // decoding can start again without configure.
        this.draining = false;
        this.needsInput = true;
        if (codecContext != null) {
            codecContext.flush_buffers();
        }
    }

    @Override
    public synchronized void dispose() {
        if (codecContext != null) {
            this.codecContext.free();
            // Nulling the context makes a second dispose do nothing and makes reset skip the
            // flush.
            this.codecContext = null;
        }
    }
}
