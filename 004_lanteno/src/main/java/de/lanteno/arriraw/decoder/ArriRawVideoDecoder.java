/*
 * Decodes one ARRIRAW frame per call into an interleaved 16-bit RGB picture and wraps it as a
 * media buffer for the stream described in open. open must run first: it creates the native image
 * decoder and the output stream description that decode reads on every frame, and dispose releases
 * that decoder. Within decode, the frame's header is read from the input bytes; if its magic marks
 * HDE compression, the frame is first expanded into native memory. Header-derived settings are
 * then applied and the decoder writes into a fresh host image. The returned buffer owns that image
 * until it is disposed.
 */
package de.lanteno.arriraw.decoder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.arriraw.ArriRawDecoderSettings;
import de.lanteno.arriraw.ArriRawGenericImage;
import de.lanteno.arriraw.ArriRawImageDecoder;
import de.lanteno.arriraw.CodexHDE;
import de.lanteno.arriraw.CodexHDE.codex_hde_file_decode_context;
import de.lanteno.arriraw.ColourFormat;
import de.lanteno.arriraw.ImageLayout;
import de.lanteno.arriraw.ImageType;
import de.lanteno.arriraw.MemoryType;
import de.lanteno.arriraw.RawImageMetadata;
import de.lanteno.arriraw.header.ArriFileHeaderV3;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeCodecs;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.BaseDecoder;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeQuality;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.stream.FrameInfo;
import de.lanteno.media.av.stream.FrameInfo2;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.StreamMatcher;
import de.lanteno.media.av.stream.builder.FrameInfoBuilder;
import de.lanteno.media.av.stream.builder.ParamsBuilder;

import java.nio.ByteBuffer;
import java.util.List;

public class ArriRawVideoDecoder extends BaseDecoder {
    /**
     * Output stream description built in open; attached to every decoded frame and used as the
     * source of its colour space and range.
     */
    private MediaStream stream;

    /**
     * Native decoder created in open, reused by every decode call and destroyed in dispose, so
     * decode before open has no decoder to use.
     */
    private ArriRawImageDecoder decoder;

    public ArriRawVideoDecoder() {
        // Fixes the output to little-endian 48-bit RGB at full range, the one format
        // supportedPixelFormats lists.
        super(NativeCodecs.supported(), PixelFormat.RGB48LE, ColorRange.FULL);
    }

    @Override
    public DecodeResult open(StreamInfo streamInfo) {
        // Both checks throw IllegalArgumentException, so an unsupported stream or a different
        // requested output format fails before any native object is created.
        Preconditions.checkArgument(StreamMatcher.supported().apply(streamInfo), "Unsupported stream %s", streamInfo);
        Preconditions.checkArgument(supportedPixelFormats().contains(getOutputFormat().get()));

        decoder = ArriRawImageDecoder.create();

        // The cast requires the StreamInfo to be a MediaStream; any other implementation throws
        // ClassCastException here.
        final MediaStream mediaStream = (MediaStream) streamInfo;
        final ParamsBuilder paramsBuilder = new ParamsBuilder();

        // Copies every parameter of the input stream, then overrides only pixel format and codec
        // id, so size, timing and colour fields carry over to the output.
        paramsBuilder.from(mediaStream);
        paramsBuilder.setPixelFormat((PixelFormat) getOutputFormat().get());
        paramsBuilder.setCodecId(CodecIds.RAW_VIDEO);

        stream = paramsBuilder.build();

        return DecodeResult
                .of(stream, DecodeMode.APPLY, DecodeQuality.STANDARD);
    }

    @Override
    public MediaBuffer decode(final MediaBuffer input) {
        // Metadata, settings and input image are native objects created per call and released in
        // the finally block whether decoding succeeds or throws.
        final RawImageMetadata metadata = RawImageMetadata.create();
        final ArriRawDecoderSettings settings = ArriRawDecoderSettings.create();
        final ArriRawGenericImage image = ArriRawGenericImage.create(MemoryType.HOST_MEM);
        final ByteBuffer buffer = input.getBuffer(0);
        BytePointer dataPointer = BytePointer.fromByteBuffer(buffer);
        long size = buffer.limit();
        // Set only when dataPointer points at memory from STDLib.malloc, so the finally block
        // frees that copy and never the input buffer.
        boolean isHDE = false;
        try {
            decoder.readMetadata(metadata, dataPointer, size);

            // The header is read from the undecoded bytes, so an HDE frame is recognised by its
            // root magic before it is expanded.
            final boolean hdeFrame = metadata.getFileHeader().rootInfo().MagicNum() == ArriFileHeaderV3.ARRI_HDE_MAGIC;
            if (hdeFrame) {
                // HDE-compressed frame: decode it into a newly allocated ARRIRAW buffer, freed again below.
                final codex_hde_file_decode_context result = CodexHDE.createFileDecodeContext(BytePointer.fromByteBuffer(buffer), buffer.limit(), 1, false);
                try {
                    // size and dataPointer are replaced here, so every later step, including
                    // mapRawBuffer, works on the expanded frame.
                    size = CodexHDE.getDecodedSize(result);
                    dataPointer = STDLib.malloc(size).asBytePointer();
                    // Marked before decodeFile runs, so the malloc'd block is still freed if
                    // decodeFile throws.
                    isHDE = true;
                    CodexHDE.decodeFile(result, dataPointer, size, 0);
                } finally {
                    // The decode context is destroyed on success and on failure, as soon as the
                    // expanded bytes are written.
                    if (result != null && result.getPeer() != 0) {
                        CodexHDE.destroyFileDecodeContext(result);
                    }
                }
            }

            settings.applyFileHeaderUnscaled(metadata);
            // A colour code that ColourFormat does not recognise falls back to the D21 ALEXA
            // colour format instead of failing.
            settings.setColourOrder2(ColourFormat.fromColourCode(metadata.getFileHeader().imageContentInfo().ColorOrder())
                    .orElse(ColourFormat.ARRIRAW_COLOUR_D21_ALEXA));

            decoder.applySettings(settings);
            image.mapRawBuffer(dataPointer, size);

            // Not released in the finally block: its pixel memory backs the returned buffer and is
            // destroyed only through the onDispose hook.
            final ArriRawGenericImage scaledImage = ArriRawGenericImage.create(MemoryType.HOST_MEM);
            scaledImage.setImageType(ImageLayout.INTERLEAVED_RGB_16BIT);
            scaledImage.setDataType2(ImageType.INTEGER_TYPE);

            decoder.decode(scaledImage, image);

            final Pointer localData = scaledImage.getData(MemoryType.HOST_MEM);

            final FrameInfoBuilder frameInfoBuilder = new FrameInfoBuilder();

            final FrameInfo frameInfo = input.get(FrameInfo.class);
            frameInfoBuilder.setPts(frameInfo.getPts());
            frameInfoBuilder.setDuration(frameInfo.getDuration());
            // Every output frame is marked as a key frame, since each one is decoded from its own
            // complete ARRIRAW payload.
            frameInfoBuilder.setKeyFrame(true);
            frameInfoBuilder.setWidth(scaledImage.getWidth());
            frameInfoBuilder.setHeight(scaledImage.getHeight());

            frameInfoBuilder.setColorSpace(stream.getColorSpace());
            frameInfoBuilder.setColorRange(stream.getColorRange());
            // A single plane of interleaved RGB, so one line size, the image row width in bytes,
            // describes the whole picture.
            frameInfoBuilder.setLineSizes(new int[] {
                    (int) scaledImage.getWidthInBytes()
            });

            final MediaBufferBuilder frameBuilder = new MediaBufferBuilder();

            frameBuilder.put(StreamInfo.class, stream);
            frameBuilder.put(FrameInfo2.class, frameInfoBuilder.build());
            // The view spans row bytes times rows; for example 24576 bytes per row and 2160 rows
            // give 53,084,160 bytes.
            frameBuilder.setData(localData.asByteBuffer(scaledImage.getWidthInBytes() * scaledImage.getHeight()));
            frameBuilder.onDispose(() -> ArriRawGenericImage.destroy(scaledImage));

            return frameBuilder.build();
        } finally {
            ArriRawGenericImage.destroy(image);
            ArriRawDecoderSettings.destroy(settings);
            RawImageMetadata.destroy(metadata);
            if (isHDE) {
                STDLib.free(dataPointer);
            }
        }
    }

    @Override
    public void dispose() {
        // Releases the decoder created in open; frames already returned keep their own images
        // until they are disposed.
        ArriRawImageDecoder.destroy(decoder);
    }

    @Override
    public List<PixelFormat> supportedPixelFormats() {
        return ImmutableList.of(PixelFormat.RGB48LE);
    }
}
