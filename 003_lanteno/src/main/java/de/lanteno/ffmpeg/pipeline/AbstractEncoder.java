/*
 * Wraps an FFmpeg encoder as a pipeline filter. configure resolves the encoder named by the
 * encoder config, has the subclass build the codec context, opens it with the configured options
 * and asks the subclass for the output track. process2 then sends each MediaBuffer through
 * avcodec_send_frame and pulls at most one packet per call with avcodec_receive_packet, which
 * toFrame turns back into a MediaBuffer. An end-of-stream buffer sends a null flush frame and
 * switches to draining, after which calls only return delayed packets until the codec reports EOF.
 * configure must run once before process2, and the needsInput and draining flags carry state from
 * one call to the next.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.CodecSource;
import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.CodecNamedLibrary;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;

import jakarta.annotation.Nonnull;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractEncoder<S extends Track> extends EncoderConfigFilter {

    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /** stream of the frames fed to the encoder */
    private S inputTrack;
    /** stream for delivering encoded packets from the codec */
    private S outputTrack;

    private AVCodecContext codecContext;
    /**
     * Set once an end-of-stream buffer has sent the flush frame; from then on process2 sends
     * nothing and only collects delayed packets.
     */
    private boolean draining;

    /**
     * true while the codec needs more input before it can produce output
     */
    private boolean needsInput = true;

    S getOutputTrack() {
        return this.outputTrack;
    }

    S getInputTrack() {
        return this.inputTrack;
    }

    @Nonnull
    abstract AVCodecContext createCodecContext(@Nonnull AVCodec codec);

    @Nonnull
    abstract S createOutputTrack(@Nonnull AVCodecContext codecContext);

    /**
     * Convert a {@link MediaBuffer} to {@link AVFrame}.
     */
    abstract AVFrame createFrame(@Nonnull AVCodecContext context, MediaBuffer frame);

    /**
     * Create a {@link MediaBuffer} from an encoded {@link AVPacket}.
     * @param context Codec context of the AVPacket.
     * @param packet The encoded packet.
     * @param frame The input frame passed to the encoder call, may be null.
     * @return MediaBuffer holding the packet data.
     */
    @Nonnull
    abstract MediaBuffer toFrame(@Nonnull AVCodecContext context, @Nonnull AVPacket packet, MediaBuffer frame);

    /**
     * Called after the codec was opened, when debug logging is enabled.
     *
     * @param codecContext the avcodec context.
     */
    abstract void onOpened(AVCodecContext codecContext);

    @Override
    public FrameFilter.Decision configure(Track inputTrack) {
        // A non-null output track marks a finished configure, so a second call fails with
        // IllegalStateException before any codec state is replaced.
        Preconditions.checkState(outputTrack == null, "Must only be called once");
        this.inputTrack = (S) inputTrack;

        // create the codec context
        EncoderConfig config = getEncoderConfig().getValue();
        AVCodec codec = findEncoder(config);
        codecContext = createCodecContext(codec);

        // open the codec
        PPointer<AVDictionary> opts = PPointer.allocate(1L, AVDictionary.class);
        AVDictionary.setFromMap(opts, config.getOptions().getValue());
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("opening AVCodec with options {}", AVDictionary.avDictToMap(opts.getPointer()));
            }
            codecContext.open(codec, opts);
            if (logger.isDebugEnabled()) {
                // Entries still present after open are the options the codec did not accept.
                Map<String, String> stringStringMap = AVDictionary.avDictToMap(opts.getPointer());
                if (!stringStringMap.isEmpty()) {
                    logger.debug("options not used by codec: {}", stringStringMap);
                }
                onOpened(codecContext);
            }
        } finally {
            // The dictionary contents and the pointer holder are freed even when open throws.
            AVDictionary.safeFree(opts);
            STDLib.release(opts);
        }

        // create output stream
        outputTrack = createOutputTrack(codecContext);
        return FrameFilter.Decision.of(outputTrack, FrameFilter.Action.APPLY, FrameFilter.Delivery.INSERT);
    }

    @Override
    public MediaBuffer process2(MediaBuffer input) {
        // Before any input, or after the codec last answered EAGAIN, a null poll returns without a
        // native call; any other call clears the flag, and receivePacket sets it again on EAGAIN.
        if (input == null && needsInput) return null;
        needsInput = false;

        // In draining mode nothing is sent; each call returns one delayed packet, or null once the
        // codec reports EOF.
        if (draining) {
            MediaBuffer delayed = receivePacket(input);
            if (logger.isDebugEnabled() && delayed != null)
                logger.debug("Returning delayed buffer for {}, pts: {}", outputTrack.getTitle(), delayed.getPts());
            return delayed;
        }

        // if EOS, then send a flush frame and drain the codec
        if (FlowControl.isEos(input)) {
            if (logger.isDebugEnabled()) {
                logger.debug("EOS for {}, sending frame to encoder", outputTrack.getTitle());
            }
            draining = true;
            // The EOS marker itself never reaches the codec; clearing it skips the normal send
            // below and makes receivePacket pass null on to createFrame and toFrame.
            input = null;
            sendFrame(null /* flush frame*/);
        }
        if (input != null) {
            sendFrame(input);
        }
        // Only one packet is collected per call even if the codec holds several; further calls,
        // including null polls, fetch the rest.
        return receivePacket(input);
    }

    /**
     * Converts the buffer through the subclass, sends it (or a null flush frame when input is
     * null) and frees the converted frame before checking the result, so the native frame is
     * released on error too.
     */
    private void sendFrame(MediaBuffer input) {
        AVFrame frame = null;
        if (input != null) {
            frame = createFrame(codecContext, input);
            Preconditions.checkNotNull(frame);
        }
		int err = AVCodecLib.avcodec_send_frame(codecContext.ptr, frame == null ? null : frame.ptr);
        if (frame != null) {
            frame.free();
        }
        FfmpegException.checkError(err);
    }

    /**
     * Example: an EAGAIN result sets needsInput and returns null, so the next null poll stops
     * early in process2; EOF while draining returns null; any other negative code is thrown
     * through FfmpegException. On success the packet goes to toFrame and is freed here only if
     * toFrame throws, which is rethrown wrapped in a RuntimeException.
     */
    private MediaBuffer receivePacket(MediaBuffer input) {
        AVFrame copyTo = createFrame(codecContext, input);
        AVPacket packet = AVPacket.allocAndInit();
        int ret = AVCodecLib.avcodec_receive_packet(codecContext.ptr, packet.ptr);
        if (copyTo != null) {
            copyTo.free();
        }
        if (ret < 0) {
            packet.free();
            needsInput = ret == AVUtilLib.eagainError;
            if (needsInput || draining && ret == AVUtilLib.eofError) {
                return null;
            }
            FfmpegException.checkError(ret);
        }
        try {
            return toFrame(codecContext, packet, input);
        } catch (Exception e) {
            packet.free();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void reset() {
        if (codecContext != null) {
            // flush_buffers drops the data held inside the codec; the context stays open for
            // further use.
            codecContext.flush_buffers();
        }
    }

    @Override
    public void dispose() {
        if (codecContext != null) {
            codecContext.free();
        }
    }

    /**
     * Follows config, codec library entry, FfmpegCodec, native AVCodec by name, and fails with
     * NullPointerException naming the stream or codec at the first missing step; an entry that is
     * not a CodecSource fails the cast.
     */
    private AVCodec findEncoder(EncoderConfig config) {
        Preconditions.checkNotNull(config, "config not provided for stream: %s", inputTrack);
        CodecNamedLibrary encoder = config.getCodec().getValue();
        Preconditions.checkNotNull(encoder, "Encoder not provided for stream: %s", inputTrack);
        FfmpegCodec ffmpegCodec = ((CodecSource)encoder).getFfmpegCodec();
        Preconditions.checkNotNull(ffmpegCodec, "Unsupported codec %s", encoder.getName());
        String ffmpegCodecName = ffmpegCodec.getName();
        logger.debug("Codec {} (FFmpeg: {})", encoder.getCodec().getName(), ffmpegCodecName);
        AVCodec av = AVCodec.find_encoder_by_name(ffmpegCodecName);
        Preconditions.checkNotNull(av, "Codec %s does not have encoding capability", ffmpegCodecName);
        return av;
    }

}
