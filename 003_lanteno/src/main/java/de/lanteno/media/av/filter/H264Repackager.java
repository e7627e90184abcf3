/*
 * Converts H.264 video from Annex B start-code framing to length-prefixed framing under the avc1
 * FourCC. configure applies only to tracks carrying a DataFrame extension, which it replaces with
 * a configuration record built from the parameter sets in that data. Once configured, process
 * copies each buffer into memory from the allocator attribute. It prefixes every NAL unit with its
 * 4-byte big-endian size.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.filter.FrameFilter.Decision;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.h264.nal.NalUnit;
import de.lanteno.media.av.h264.nal.NalUnitSplitter;
import de.lanteno.media.av.h264.nal.SequenceParameterSet;
import de.lanteno.media.av.h264.nal.NalUnitFactory.PictureParameterSet;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.metadata2.DataBlock;
import de.lanteno.media.av.metadata2.DataFrame;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class H264Repackager extends BaseFilter {
    private final Attribute2<Allocator> allocator;
    private VideoTrack outputStream;

    public H264Repackager() {
        allocator = Attributes2.create("allocator", Allocator.instance, false, Allocator.class, this);
    }

    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }

    @Override
    public Decision configure(Track track) {
        Preconditions.checkState(MediaType.VIDEO == track.getMediaType(), "only video streams supported, recieved %s", track);
        DataFrame frameMeta = track.getExtension(DataFrame.class);

        // Without DataFrame data the filter is ignored and outputStream stays null, so process
        // passes buffers through.
        if (frameMeta == null) {
            return Decision.of(Action.IGNORE);
        }
        Preconditions.checkState(Codec2.H264 == track.getCodec(), "found H264AnnexB extension, only h264 coded data supported");

        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.copyFrom(track);
        builder.setFourCC(FourCC.fromString("avc1"));
        builder.removeExtensionType(DataFrame.class);
        builder.putExtensionType(DataBlock.class, buildAvcConfigRecord(frameMeta));

        outputStream = builder.buildVideoStream();
        return Decision.of(outputStream, Action.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer frame) {
        // The input is returned retained rather than copied.
        if (outputStream == null) {
            // not configured
            return frame.retain();
        }

        MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(frame);
        builder.setMetadata(Track.class, outputStream);
        builder.setMetadata(Source.class, frame.getMetadata(Source.class));

        ByteBuffer inBuffer = frame.getBuffer(0);
        Allocator allocator = getAllocator().getValue();

        Iterable<NalUnit> units = NalUnitSplitter.AnnexBSplitter.split(inBuffer, 0L, inBuffer.limit());
        // Reserves 128 bytes beyond the input size for the length fields; e.g. a 1000-byte frame
        // gets a 1128-byte output buffer.
        ByteBuffer outBuffer = allocator.allocate(inBuffer.limit() + 128);

        for (NalUnit unit : units) {
            // reserve space for length
            int position = outBuffer.position();

            // putIntBigEndian writes at an absolute index without moving the position, so the
            // position is advanced by hand past the 4 length bytes.
            putIntBigEndian(outBuffer, position, unit.getSize());
            outBuffer.position(position + 4);

            unit.write(outBuffer);
        }

        // flip limits the output to the bytes written; rewind resets the input's position to zero.
        outBuffer.flip();
        inBuffer.rewind();

        builder.setBuffers(outBuffer);
        // The callback returns outBuffer to the same allocator that supplied it.
        builder.setFlags(() -> allocator.release(outBuffer));

        return builder.create();
    }

    /**
     * Builds a configuration record from the parameter sets. The header holds the version, then
     * the first SPS's profile, compatibility and level, then a length-size byte. After it come all
     * SPS and then all PPS, each prefixed with a 16-bit size. Data under 6 bytes is wrapped as is,
     * sharing its backing array.
     */
    private DataBlock buildAvcConfigRecord(DataFrame frameMeta) {
        final ByteBuffer inBuffer = frameMeta.getData();

        if (inBuffer.limit() < 6) {
            return () -> ByteBuffer.wrap(inBuffer.array());
        }

        Iterable<NalUnit> units = NalUnitSplitter.AnnexBSplitter.split(inBuffer, 0L, inBuffer.limit());

        List<SequenceParameterSet> sps = new ArrayList<>();
        List<PictureParameterSet> pps = new ArrayList<>();

        for (NalUnit unit : units) {
            if (unit instanceof SequenceParameterSet) {
                sps.add((SequenceParameterSet)unit);
            }

            if (unit instanceof PictureParameterSet) {
                pps.add((PictureParameterSet)unit);
            }
        }

        ByteBuffer buffer = ByteBuffer.allocate(inBuffer.limit() + 6 + 2 * sps.size() + 2 * pps.size());
        buffer.order(ByteOrder.BIG_ENDIAN);

        // At least one SPS is required because the header fields are read from the first one,
        // after it is parsed.
        if (sps.isEmpty()) {
            throw new IllegalStateException("no sequence parameter set found");
        }
        SequenceParameterSet first = sps.get(0);
        first.parse();

        // configurationVersion - version 1
        buffer.put((byte)1);
        buffer.put((byte)first.getProfileIdc());
        buffer.put((byte)first.getProfileCompat());
        buffer.put((byte)first.getLevelIdc());

        // (111111) | lengthSizeMinus1 - all ones, size = lengthSizeMinus1 + 1 = 4
        buffer.put((byte)0xFF);

        // (111) | numOfSequenceParameterSets
        buffer.put((byte)(0xE0 | sps.size()));

        for (SequenceParameterSet s : sps) {
            buffer.putShort((short)s.getSize());
            s.write(buffer);
        }

        buffer.put((byte)pps.size());

        for (PictureParameterSet p : pps) {
            buffer.putShort((short)p.getSize());
            p.write(buffer);
        }

        buffer.flip();

        // Each call returns a fresh copy of only the written bytes, so callers cannot alter the
        // stored record.
        return () -> ByteBuffer.wrap(Arrays.copyOf(buffer.array(), buffer.limit()));
    }

    /**
     * Writes value at index..index+3 with the most significant byte first, whatever order the
     * buffer uses; e.g. 300 becomes 00 00 01 2C.
     */
    private static void putIntBigEndian(ByteBuffer buffer, int index, int value) {
        buffer.put(index++, (byte)(value >> 24));
        buffer.put(index++, (byte)(value >> 16));
        buffer.put(index++, (byte)(value >> 8));
        buffer.put(index, (byte)value);
    }
}
