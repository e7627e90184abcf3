/*
 * Rewrites H.264 video from start-code-delimited units into length-prefixed units. configure swaps
 * the stream's H264ParameterSets extension for an H264ConfigData record built from the SPS and PPS
 * units it contains, sets the avc1 four-character code, and stores the resulting stream. process
 * depends on that stored stream: until configure has stored one, buffers pass through with an
 * extra retain. Otherwise each frame is split into NAL units and copied into a buffer taken from
 * the allocator, with each unit preceded by its size as a 4-byte big-endian integer.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.codec.h264.NalUnit;
import de.lanteno.media.av.codec.h264.NalUnitReader;
import de.lanteno.media.av.codec.h264.PictureParameterSet;
import de.lanteno.media.av.codec.h264.SpsNalUnit;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;
import de.lanteno.media.av.stream.properties.H264ParameterSets;
import de.lanteno.media.av.stream.properties.H264ConfigData;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Convert AnnexB extension to AVC extension // H264ConfigData on streams
 */
public class AnnexBToAvcConverter extends BaseFilter {

    /**
     * Defaults to Allocator.instance; process reads the current value once per buffer and uses it
     * both to allocate and to release the target buffer.
     */
    private final Attribute2<Allocator> allocator = AttributeFactory.create("allocator", Allocator.instance, false, Allocator.class, this);

    private VideoStream videoStream;

    public Attribute2<Allocator> getAllocator() {
        return allocator;
    }

    @Override
    public StageResult configure(Stream2 stream) {

        Preconditions.checkState(MediaType.VIDEO == stream.getMediaType(), "only video streams supported, recieved %s", stream);

        H264ParameterSets annex = stream.unwrap(H264ParameterSets.class);

        // Without parameter sets the stream is ignored and videoStream is not assigned here.
        if (annex == null) {
            return StageResult.of(FrameFilter.Action.IGNORE);
        }

        // The codec check runs only after parameter sets were found, so a non-H264 stream without
        // them is ignored rather than rejected.
        Preconditions.checkState(Codec2.H264 == stream.getCodecType(), "found H264AnnexB extension, only h264 coded data supported");

        VideoStreamBuilder streamBuilder = new VideoStreamBuilder();
        streamBuilder.fromVideoStream(stream);
        streamBuilder.setFourCC(FourCC.of("avc1"));

        // The parameter-set extension is removed before the config record is added, so the output
        // stream carries only the record.
        streamBuilder.removeExtensionType(H264ParameterSets.class);
        streamBuilder.addExtensionType(H264ConfigData.class, buildAvcConfig(annex));

        videoStream = streamBuilder.buildVideoStream();

        return StageResult.of(videoStream, FrameFilter.Action.APPLY);
    }

    @Override
    public MediaBuffer process(MediaBuffer buffer) {

        if (videoStream == null) {
            return buffer.retain();
        }

        MediaBufferBuilder bufferBuilder = MediaBufferBuilder.fromPropagated(buffer);
        bufferBuilder.setMetadata(Stream2.class, videoStream);
        bufferBuilder.setMetadata(Sample.class, buffer.getMetadata(Sample.class));

        ByteBuffer sourceBuffer = buffer.getBuffer(0);
        Allocator ba = getAllocator().getValue();

        Iterable<NalUnit> units = NalUnitReader.splitNalUnits(sourceBuffer, 0L, sourceBuffer.limit());

        // Capacity is the source size plus 128 spare bytes, e.g. a 1000-byte frame gets a
        // 1128-byte buffer.
        ByteBuffer targetBuffer = ba.allocate(sourceBuffer.limit() + 128);

        // Replace start codes by a 4 byte big endian length prefix
        for (NalUnit unit : units) {
            // The absolute put does not move the position, so it is advanced by 4 by hand before
            // the unit bytes follow.
            int p = targetBuffer.position();
            putBigEndianInt(targetBuffer, p, unit.getSize());
            targetBuffer.position(p + 4);
            unit.writeTo(targetBuffer);
        }

        // flip makes the limit equal to the bytes written; rewind puts the source position back to
        // 0.
        targetBuffer.flip();
        sourceBuffer.rewind();

        bufferBuilder.setBuffers(targetBuffer);
        // The builder is given a callback that returns the target buffer to the same allocator.
        bufferBuilder.setFlags(() -> ba.release(targetBuffer));

        return bufferBuilder.create();
    }

    private H264ConfigData buildAvcConfig(H264ParameterSets annex) {

        ByteBuffer raw = annex.getData();

        // Data under 6 bytes is not parsed; the supplier wraps its backing array unchanged.
        if (raw.limit() < 6) {
            return () -> ByteBuffer.wrap(raw.array());
        }

        Iterable<NalUnit> units = NalUnitReader.splitNalUnits(raw, 0L, raw.limit());

        List<SpsNalUnit> spsList = new ArrayList<>();
        List<PictureParameterSet> ppsList = new ArrayList<>();

        for (NalUnit unit : units) {
            if (unit instanceof SpsNalUnit) {
                spsList.add((SpsNalUnit) unit);
            }
            if (unit instanceof PictureParameterSet) {
                ppsList.add((PictureParameterSet) unit);
            }
        }

        // Capacity is the raw size plus 6 header bytes plus 2 length bytes per SPS and per PPS,
        // e.g. 30 raw bytes with one of each gives 40.
        ByteBuffer configRecord = ByteBuffer.allocate(raw.limit() + 6 + 2 * spsList.size() + 2 * ppsList.size());
        configRecord.order(ByteOrder.BIG_ENDIAN);

        // Only a simple record is written, without profile extension fields
        if (spsList.isEmpty()) {
            throw new IllegalStateException("no sequence parameter set found");
        }

        // Only the first SPS is parsed; its profile, constraint flags and level fill bytes 1 to 3
        // after the version byte 1.
        spsList.get(0).parse();

        configRecord.put((byte) 1);
        configRecord.put((byte) (spsList.get(0).getProfileIdc()));
        configRecord.put((byte) (spsList.get(0).getConstraintFlags()));
        configRecord.put((byte) (spsList.get(0).getLevelIdc()));

        byte reserved = (byte) 0xFF;
        // The low two bits of 0xFF give a length size of 3+1 = 4 bytes, matching the prefixes that
        // process writes.
        configRecord.put(reserved);

        // The top three bits are set and the low five hold the SPS count, e.g. one SPS gives 0xE1.
        reserved = (byte) (0xE0 | spsList.size());
        configRecord.put(reserved);

        for (SpsNalUnit sps : spsList) {
            // Each SPS and PPS is written as a 16-bit big-endian size followed by its bytes.
            configRecord.putShort((short) sps.getSize());
            sps.writeTo(configRecord);
        }

        configRecord.put((byte) ppsList.size());

        for (PictureParameterSet pps : ppsList) {
            configRecord.putShort((short) pps.getSize());
            pps.writeTo(configRecord);
        }

        configRecord.flip();

        // Only the written bytes are copied, and each call of the supplier returns a new wrapper.
        return () -> ByteBuffer.wrap(Arrays.copyOf(configRecord.array(), configRecord.limit()));
    }

    /**
     * Writes at an absolute offset without moving the position, high byte first, e.g. 300 becomes
     * 00 00 01 2C.
     */
    private static void putBigEndianInt(ByteBuffer bb, int offset, int value) {
        bb.put(offset, (byte) (value >> 24));
        bb.put(offset + 1, (byte) (value >> 16));
        bb.put(offset + 2, (byte) (value >> 8));
        bb.put(offset + 3, (byte) value);
    }
}
