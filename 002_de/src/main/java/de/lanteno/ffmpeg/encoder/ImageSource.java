/*
 * Presents a single still image file as a one-frame video source. processInput checks the input,
 * maps its content type to an ffmpeg decoder and opens it through the image2pipe demuxer only to
 * extract track metadata into stream. onStart registers that track, and produceBuffer then reads
 * the whole file into one native buffer and emits it as a single key-frame packet at time zero.
 * Every later produceBuffer call returns end-of-stream, so processInput must run before onStart,
 * and onStart before produceBuffer.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avformat.AVFormatContext;
import de.lanteno.ffmpeg.jni.avformat.AVFormatLib;
import de.lanteno.ffmpeg.jni.avformat.AVInputFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.io.ByteSizeFormat;
import de.lanteno.content.IoSource;
import de.lanteno.io.FileSource;
import de.lanteno.content.ContentType2;
import de.lanteno.content.FsException;
import de.lanteno.content.StreamCopier;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.TrackPair;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.PacketBuilder;
import de.lanteno.media.av.pipeline.AbstractInputElement;
import de.lanteno.media.av.pipeline.ProcessorConfig;
import de.lanteno.media.av.pipeline.flow.FlowControl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

public class ImageSource extends AbstractInputElement implements ProcessorConfig {
    private TrackPair stream;
    /**
     * Set once the single packet has been produced; afterwards produceBuffer returns
     * end-of-stream.
     */
    private boolean decoded;

    @Override
    public TrackPair getStreamFormat() {
        return stream;
    }

    @Override
    protected void processInput(FileSource source) {
        IoSource handle = getInput().getValue();
        Preconditions.checkNotNull(handle, "please set input first");
        // An IOException from the size query surfaces as a FsException.
        try {
            // Only a negative size is rejected here.
            Preconditions.checkArgument(handle.getSize() >= 0, "cannot extract metadata from empty content " + handle.getName());
        } catch (IOException e) {
            throw new FsException(e);
        }

        // find and read metadata
        AVFormatLib.av_register_all();
        AVFormatContext ic = AVFormatContext.alloc_context();
        Pointer<AVInputFormat> inputFormatPointer = AVFormatLib.av_find_input_format("image2pipe");

        // Content types without a mapping give null, which is rejected before any input is opened.
        FfmpegCodec codec = findCodec(handle);
        if (codec == null)
            throw new IllegalArgumentException("No avcodec found for " + handle);
        // Fixes the video decoder on the context instead of leaving the choice to probing.
        ic.video_codec(AVCodec.find_decoder_by_name(codec.getName()));

        // open a file
        ReadableByteChannel io = null;
        boolean opened = false;
        try {
            io = handle.openChannel();
            // Opens the channel with a 4096-byte I/O buffer, 4 KiB as computed by ByteSizeFormat.
            ic.open_input(io, (int)ByteSizeFormat.KIBIBYTES.toBytes(4), inputFormatPointer.get(), null);
            // Marks a successful open so the finally block closes the input only when it was
            // opened.
            opened = true;
            stream =new MetadataExtractor().createImageMetaData(ic, handle);
        } catch (IOException e) {
            throw new RuntimeException("Error opening container " + source + ":" + e.getMessage(), e);
        } finally {
            if (opened)
                ic.close_input();
            // Runs on success and failure, closing the channel even if open_input threw.
            StreamCopier.close(io);
        }
    }

    /**
     * Recognises seven image content types; any other gives null, and a failure to read the type
     * throws IllegalStateException.
     */
    private FfmpegCodec findCodec(IoSource handle) {
        FfmpegCodec codec;
        try {
            ContentType2 contentType = handle.getMediaType();

            if (contentType.equals(ContentType2.JPEG)) {
                codec = FfmpegCodec.MJPEG;
            } else if (contentType.equals(ContentType2.JPEG2000)) {
                codec = FfmpegCodec.JPEG2000;
            } else if (contentType.equals(ContentType2.PNG)) {
                codec = FfmpegCodec.PNG;
            } else if (contentType.equals(ContentType2.DPX)) {
                codec = FfmpegCodec.DPX;
            } else if (contentType.equals(ContentType2.GIF)) {
                codec = FfmpegCodec.GIF;
            } else if (contentType.equals(ContentType2.BMP)) {
                codec = FfmpegCodec.BMP;
            } else if (contentType.equals(ContentType2.TARGA)) {
                codec = FfmpegCodec.TARGA;
            } else {
                codec = null;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not extract content type from " + handle, e);
        }
        return codec;
    }

    @Override
    protected void onStart() {
        // Uses the track found by processInput; if that has not run, stream is null and this
        // throws NullPointerException.
        getElementStreams().add(stream.getFirst());
    }

    @Override
    protected MediaBuffer produceBuffer() {
        // The first element stream is the track registered in onStart.
        VideoTrack track = (VideoTrack) getElementStreams().getAll().get(0);

        if (decoded)
            return FlowControl.createEos(track);

        IoSource handle = getInput().getValue();
        SeekableByteChannel io = null;
        try {
            // The channel must be seekable, both for size() and because the cast throws
            // ClassCastException otherwise.
            io = (SeekableByteChannel) handle.openChannel();
            // The buffer is sized to the whole file and released with av_free when the resulting
            // buffer is disposed.
            Pointer pointer = AVUtilLib.av_malloc(io.size()).asPointer(Byte.class);
            ByteBuffer buffer = pointer.asByteBuffer(io.size());
            io.read(buffer);
            // Flipping sets the limit to the bytes actually read so consumers see only the file
            // contents.
            buffer.flip();
            MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(buffer);
            builder.setDisposable(() -> AVUtilLib.av_free(pointer));
            builder.setMetadata(MediaTrack.class, track);

            PacketBuilder packetBuilder = new PacketBuilder();
            // Decode and presentation timestamps are both zero, derived from the track duration
            // via Timestamp2.zeroIn.
            packetBuilder.setDts(Timestamp2.zeroIn(track.getDuration()));
            packetBuilder.setPts(Timestamp2.zeroIn(track.getDuration()));
            packetBuilder.setKeyFrame(true);
            builder.setMetadata(Sample.class, packetBuilder.build());
            // Set before returning so the next call yields end-of-stream; an IOException on the
            // read leaves it false.
            decoded = true;
            return builder.build();
        } catch (IOException e) {
            throw new FsException(e);
        } finally {
            StreamCopier.close(io);
        }
    }
}
