/*
 * Compresses each RGB24 or RGBA frame to a JPEG with 4:2:0 chroma subsampling through TurboJPEG
 * and emits the compressed bytes as a new buffer. configure checks the track, derives a JPG output
 * track from it and creates the compressor handle that process2 reuses for every frame, so
 * configure must run first. dispose destroys that handle. Each output buffer carries a callback
 * that frees its bytes through TurboJPEG.free.
 */
package de.lanteno.imageio.encode;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.imageio.turbojpeg.TurboJPEG;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoStreamBuilder;

import java.nio.ByteBuffer;

public class TurboJpegEncoder extends BaseFilter {

    /**
     * Defaults to 75 and is passed unchanged to every compress call.
     */
    private final Attribute2<Integer> jpegQuality = Attributes2.create("jpegQual", 75, false, Integer.class, this);

    private VideoTrack stream;
    /**
     * Native compressor handle, created in configure and destroyed in dispose.
     */
    private TurboJPEG.tjhandle handle;

    public Attribute2<Integer> getJpegQuality() {
        return jpegQuality;
    }

    @Override
    public FrameFilter.Decision configure(final Track stream) {
        Preconditions.checkArgument(stream instanceof VideoTrack);

        final VideoTrack videoStream = (VideoTrack)stream;

        final PixelFormat pixelFormat = videoStream.getPixelFormat();
        Preconditions.checkArgument(pixelFormat == PixelFormat.RGB24 || pixelFormat == PixelFormat.RGBA);

        final VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
        streamBuilder.copyFromVideoStream(videoStream);
        // The output track advertises YUV420P, in line with the TJSAMP_420 subsampling used in
        // compress.
        streamBuilder.setPixelFormat(PixelFormat.YUV420P);
        streamBuilder.setCodec(Codec2.JPG);
        streamBuilder.setFourCC(null);
        streamBuilder.setBitRate(0);
        streamBuilder.setPackedLongs(new long[0]);
        for (final Object type : streamBuilder.getExtensionTypes()) {
            streamBuilder.removeExtensionType((Class<?>) type);
        }
        this.stream = streamBuilder.buildVideoStream();
        // The handle is created only after the preconditions and the track build have passed.
        this.handle = TurboJPEG.initCompressor();

        return FrameFilter.Decision.of(this.stream, FrameFilter.Action.APPLY, FrameFilter.Delivery.STANDARD);
    }

    @Override
    public MediaBuffer process2(final MediaBuffer original) {
        if (original == null) {
            // A null input yields no output.
            return null;
        }

        // Prepare data and image specification
        final ByteBuffer inputBuffer = original.getBuffer(0);
        final Frame streamMetadata = original.getMetadata(Frame.class);
        final PixelFormat pixelFormat = streamMetadata.getPixelFormat();
        // Checked per frame because the TurboJPEG pixel format is chosen from this value: RGB24
        // maps to TJPF_RGB and RGBA to TJPF_RGBA.
        Preconditions.checkArgument(pixelFormat == PixelFormat.RGB24 || pixelFormat == PixelFormat.RGBA);

        // Do the conversion
        final ByteBuffer buffer = TurboJPEG.compress(
                handle,
                inputBuffer,
                streamMetadata.getWidth(), streamMetadata.getStride(0),
                streamMetadata.getHeight(),
                pixelFormat == PixelFormat.RGB24 ? TurboJPEG.PixelFormat.TJPF_RGB : TurboJPEG.PixelFormat.TJPF_RGBA,
                TurboJPEG.ChromaSubsampling.TJSAMP_420,
                jpegQuality.getValue(),
                0
        );

        // The compress call above receives the frame's width, plane-0 stride and height, with
        // flags 0. The result is tagged only with the JPG track and carries no Frame metadata.
        final MediaBufferBuilder bufferBuilder = new MediaBufferBuilder();
        bufferBuilder.setMetadata(Track.class, stream);
        bufferBuilder.setBuffers(buffer);
        // Freeing the compressed buffer is left to the callback given to setFlags, so the returned
        // MediaBuffer owns that memory.
        bufferBuilder.setFlags(() -> TurboJPEG.free(buffer));

        return bufferBuilder.create();
    }

    @Override
    public void dispose() {
        TurboJPEG.destroy(handle);
    }
}
