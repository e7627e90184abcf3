/*
 * Encodes each RGB24 or RGBA frame into one JPEG or WebP image in memory through ImageOutput and
 * emits the compressed bytes as a new buffer. configure checks the input track and the chosen
 * codec, and it builds the output track that every emitted buffer is tagged with, so it must run
 * before process2. process2 builds an ImageSpec from the frame's width, height and component count
 * and adds codec-specific settings. It then writes the frame into an IOMemOutput and wraps the
 * result in a MediaBuffer whose callback disposes that IOMemOutput.
 */
package de.lanteno.imageio.encode;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.imageio.oiio.IOMemOutput;
import de.lanteno.imageio.oiio.ImageIOException;
import de.lanteno.imageio.oiio.ImageOutput;
import de.lanteno.imageio.oiio.ImageSpec;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoStreamBuilder;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OiioEncoder extends BaseFilter {

    private final static Logger logger = LoggerFactory.getLogger(OiioEncoder.class);

    /**
     * Defaults to 75 and is written both to the generic CompressionQuality key and to the
     * codec-specific quality key.
     */
    private final Attribute2<Integer> compressionQuality = Attributes2.create("compressionQuality", 75, false, Integer.class, this);
    /**
     * Only JPG and WEBP pass the checks in configure and process2; any other value throws
     * IllegalArgumentException.
     */
    private final Attribute2<Codec2> compressionFormat = Attributes2.create("compressionFormat", Codec2.JPG, false, Codec2.class, this);

    private VideoTrack stream;

    public Attribute2<Integer> getCompressionQuality() {
        return compressionQuality;
    }

    public Attribute2<Codec2> getCompressionFormat() {
        return compressionFormat;
    }

    @Override
    public FrameFilter.Decision configure(final Track stream) {
        Preconditions.checkArgument(stream instanceof VideoTrack);
        Preconditions.checkArgument(Codec2.JPG.equals(getCompressionFormat().getValue()) || Codec2.WEBP.equals(getCompressionFormat().getValue()), "Supported output formats: jpeg, webp");

        final VideoTrack videoStream = (VideoTrack)stream;

        final PixelFormat pixelFormat = videoStream.getPixelFormat();
        Preconditions.checkArgument(pixelFormat == PixelFormat.RGB24 || pixelFormat == PixelFormat.RGBA);

        final VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
        streamBuilder.copyFromVideoStream(videoStream);
        // The output track advertises YUV420P together with the chosen codec; the JPEG path below
        // also requests 4:2:0 subsampling.
        streamBuilder.setPixelFormat(PixelFormat.YUV420P);
        streamBuilder.setCodec(getCompressionFormat().getValue());
        streamBuilder.setFourCC(null);
        streamBuilder.setBitRate(0);
        // FourCC, bit rate, packed values and every extension type copied from the input are
        // cleared, leaving the copied fields plus the ones set here.
        streamBuilder.setPackedLongs(new long[0]);
        for (final Object type : streamBuilder.getExtensionTypes()) {
            streamBuilder.removeExtensionType((Class<?>) type);
        }
        this.stream = streamBuilder.buildVideoStream();

        return FrameFilter.Decision.of(this.stream, FrameFilter.Action.APPLY, FrameFilter.Delivery.STANDARD);
    }

    @Override
    public MediaBuffer process2(final MediaBuffer original) {
        // Checked here as well as in configure, because the format attribute is read again for
        // every frame.
        Preconditions.checkArgument(Codec2.JPG.equals(getCompressionFormat().getValue()) || Codec2.WEBP.equals(getCompressionFormat().getValue()), "Supported output formats: jpeg, webp");

        if (original == null) {
            // A null input yields no output, since nothing is held between calls.
            return null;
        }

        // Prepare data and image specification
        final ByteBuffer inputBuffer = original.getBuffer(0);
        final Frame streamMetadata = original.getMetadata(Frame.class);
        final PixelFormat pixelFormat = streamMetadata.getPixelFormat();
        // The per-frame format is checked, not only the track's, because the component count given
        // to ImageSpec comes from it.
        Preconditions.checkArgument(pixelFormat == PixelFormat.RGB24 || pixelFormat == PixelFormat.RGBA);

        final boolean isJpg = Codec2.JPG.equals(getCompressionFormat().getValue());

        logger.info("Applying format {} for {}", getCompressionFormat().getValue(), stream.getUri());

        // Prepare encoding
        final ImageSpec spec = ImageSpec.create(
                streamMetadata.getWidth(),
                streamMetadata.getHeight(),
                pixelFormat.getComponentCount()
        );

        spec.setIntAttribute("CompressionQuality", getCompressionQuality().getValue());

        spec.setStringAttribute("oiio:ColorSpace", "None");
        spec.setStringAttribute("Exif:DateTimeOriginal", "");
        spec.setStringAttribute("IPTC:Caption", "");

        // isJpg picks the key set: JPEG gets optimize and 4:2:0 subsampling, WebP gets lossy mode
        // with method 4. Both use the same quality value.
        if (isJpg) {
            spec.setIntAttribute("jpeg:quality", getCompressionQuality().getValue());
            spec.setStringAttribute("jpeg:optimize", "1");
            spec.setStringAttribute("jpeg:subsampling", "4:2:0");
        } else {
            spec.setIntAttribute("webp:quality", getCompressionQuality().getValue());
            spec.setStringAttribute("webp:lossless", "0");
            spec.setIntAttribute("webp:method", 4);
        }

        // Do the conversion
        final IOMemOutput outBuffer = IOMemOutput.create();

        ImageOutput im = null;
        try {
            // The codec's name selects the writer, and output goes to outBuffer rather than to a
            // file.
            im = ImageOutput.createInMemory(getCompressionFormat().getValue().getName(), outBuffer);
            im.open(spec);
            // Rows are read using the frame's plane-0 stride rather than width times components.
            im.writeImage(inputBuffer, streamMetadata.getStride(0));
        } catch (ImageIOException e) {
            // On failure, the in-memory output is disposed here because no MediaBuffer will be
            // created to own it.
            outBuffer.dispose();
            throw new RuntimeException(String.format("Failed to create or write image data for %s", stream.getUri()), e);
        } finally {
            try {
                // Runs on both success and failure, so the ImageOutput is closed before outBuffer
                // is read below.
                ImageOutput.close(im);
            } catch (ImageIOException e) {
                logger.error("Failed to safe destroy image output for {}", stream.getUri(), e);
            }
        }

        // Provide result with custom buffer disposal
        final ByteBuffer buffer = outBuffer.createInputBuffer().asByteBuffer();

        // The encoded bytes are read back from outBuffer as a ByteBuffer, and disposal of
        // outBuffer is left to the callback passed to setFlags.
        final MediaBufferBuilder bufferBuilder = new MediaBufferBuilder();
        bufferBuilder.setMetadata(Track.class, stream);
        bufferBuilder.setBuffers(buffer);
        // Only Track metadata is attached; the encoded buffer carries no Frame metadata.
        bufferBuilder.setFlags(outBuffer::dispose);
        return bufferBuilder.create();
    }
}
