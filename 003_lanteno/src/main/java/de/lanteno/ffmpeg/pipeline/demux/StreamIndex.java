/*
 * Serializes a list of stream indexes into a binary "indx" file and parses it back. writeIndex
 * first deflates each stream's key frames (24 bytes each: pos, dts, pts as big-endian longs)
 * through serializeKeyFrames and deflate. It then writes a 9-byte header and one 44-byte "sidx"
 * entry per stream, each followed by its compressed key frame bytes. readIndex checks the header,
 * then calls readStreamEntry until the reader reaches the length stored in the header, inflating
 * each key frame block under a size cap.
 */
package de.lanteno.ffmpeg.pipeline.demux;

import com.google.common.primitives.UnsignedInteger;

import de.lanteno.content.ByteUnit;
import de.lanteno.content.InputSource2;
import de.lanteno.content.OutputSink;
import de.lanteno.media.isom.ByteReader;
import de.lanteno.media.isom.BoxReader;
import de.lanteno.media.isom.ByteWriter;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Index of a single stream.
 *
 * @param timeBase the timebase used within this stream
 * @param startTime start timestamp in timebase
 * @param duration duration in timebase
 */
public record StreamIndex(
    int streamIndex, TimeBase2 timeBase,
    long startTime, long duration, List<KeyFrame> keyFrames
) {

    // Format specs
    private static final int ENTRY_SIZE = 44;
    /**
     * 4-byte total length, 4-byte fourcc and 1-byte version; ENTRY_SIZE adds up the same way:
     * length, fourcc, index, numerator, denominator (4 each), start and duration (8 each), key
     * frame count and byte length (4 each).
     */
    private static final int HEADER_SIZE = 9;

    @SneakyThrows
    public static void writeIndex(OutputSink outputSink, List<StreamIndex> streams) {

        WritableByteChannel wc = outputSink.openChannel();

        // The writer needs a SeekableByteChannel. The channel is closed before throwing so it is
        // not left open.
        if (!(wc instanceof SeekableByteChannel)) {
            wc.close();
            throw new IllegalArgumentException("SeekableByteChannel required");
        }

        final var bbSize = (int) ByteUnit.KIBIBYTES.toBytes(16);
        try (ByteWriter writer = new ByteWriter((SeekableByteChannel) wc, bbSize)) {

            // Serialize keyframes
            Map<Integer, ByteBuffer> serializedIndexes = serializeKeyFrames(streams);

            // Calculate total length: Size + Fourcc + Version + NbStreams*StreamIndexLength + Index Bytes
            int serializedKeyFramesLen = serializedIndexes.values().stream().map(bb -> bb.remaining()).reduce(0, Integer::sum);
            // The first field covers the whole file, not just the header; for example two streams,
            // one with 100 compressed key frame bytes, give 9 + 88 + 100 = 197.
            int headerLength = HEADER_SIZE + (ENTRY_SIZE * streams.size()) + serializedKeyFramesLen;

            // Write header
            writer.writeInt(headerLength);
            writer.writeInt(BoxReader.fromFourCC("indx"));
            writer.writeByte((byte) 0x01); // Version

            for (StreamIndex stream : streams) {

                // Null for a stream with no key frames, since serializeKeyFrames leaves those out
                // of the map.
                var serializedKeyFrames = serializedIndexes.get(stream.streamIndex());

                // Write stream info
                writer.writeInt(UnsignedInteger.valueOf(ENTRY_SIZE + (serializedKeyFrames != null ? serializedKeyFrames.remaining() : 0)).intValue());
                writer.writeInt(BoxReader.fromFourCC("sidx"));
                writer.writeInt(stream.streamIndex());
                // Guava's valueOf throws IllegalArgumentException unless the value fits in 0 to
                // 2^32-1, so both timebase parts must fit in an unsigned 32-bit int.
                writer.writeInt(UnsignedInteger.valueOf(stream.timeBase().numerator()).intValue());
                writer.writeInt(UnsignedInteger.valueOf(stream.timeBase().denominator()).intValue());
                writer.writeLong(stream.startTime());
                writer.writeLong(stream.duration());

                // Here serializedKeyFrames is non-null, because serializeKeyFrames stores an entry
                // for every stream with a non-empty key frame list.
                if ((stream.keyFrames() != null) && !stream.keyFrames().isEmpty()) {
                    writer.writeInt(stream.keyFrames().size());
                    writer.writeInt(serializedKeyFrames.remaining());
                    writer.write(serializedKeyFrames);
                } else {
                    // Writing zeros keeps each entry at exactly ENTRY_SIZE bytes.
                    writer.writeInt(0); // key frames
                    writer.writeInt(0); // key frame length
                }

            }

        }

    }

    public static List<StreamIndex> readIndex(InputSource2 indexSource) throws IOException {

        // Open channel
        ReadableByteChannel rc = indexSource.openChannel();

        // List of stream indexes
        List<StreamIndex> streams = new ArrayList<>();

        // Setup reader
        final var bbSize = (int) ByteUnit.KIBIBYTES.toBytes(16);
        // A channel that is not a SeekableByteChannel fails here with ClassCastException.
        try (ByteReader reader = new ByteReader((SeekableByteChannel) rc, bbSize)) {

            // Read header
            long headerLen = Integer.toUnsignedLong(reader.readInt());
            String fourcc = BoxReader.toFourCC(reader.readInt());

            if (!"indx".equals(fourcc)) {
                throw new IOException("Not an index file!");
            }

            int version = Byte.toUnsignedInt(reader.readByte());

            if (version != 0x01) {
                throw new IOException("Unsupported index file version: " + version + " (Supported versions: 1)");
            }

            // Right after the 9 header bytes; a stored length of 9 or less means no entries
            // follow.
            long position = reader.position();

            if (position >= headerLen) {
                throw new IOException("Index file must contain at least one stream!");
            }

            // Read stream index entries
            while (reader.position() < headerLen) {
                // Stops only because each entry read moves the position forward by its fixed
                // fields plus its compressed bytes.
                streams.add(readStreamEntry(reader));
            }

        }

        // Return
        return streams;
    }

    private static StreamIndex readStreamEntry(ByteReader reader) throws IOException {

        // Not checked against the bytes actually consumed, so entries are located purely by their
        // field layout.
        reader.readInt(); // stream entry length, not needed
        String streamIndexFourcc = BoxReader.toFourCC(reader.readInt());

        if (!"sidx".equals(streamIndexFourcc)) {
            throw new IOException("Expected a stream index!");
        }

        // Read stream header info
        int streamIndex = reader.readInt();
        long timeBaseNum = Integer.toUnsignedLong(reader.readInt());
        long timeBaseDenom = Integer.toUnsignedLong(reader.readInt());
        long startTime = reader.readLong();
        long duration = reader.readLong();

        // Read serialized frames

        List<KeyFrame> keyFrames = new ArrayList<>();
        long keyFramesCount = Integer.toUnsignedLong(reader.readInt());
        int serializedKeyFramesLen = reader.readInt();

        // If either the count or the byte length is zero, the stream gets an empty key frame list.
        if ((keyFramesCount > 0) && (serializedKeyFramesLen > 0)) {

            // Each keyFrame has 3 longs
            long keyFramesLen = keyFramesCount * Long.BYTES * 3;
            // For example 100 key frames need 2400 bytes; the limit makes the int cast passed to
            // inflate safe.
            if (keyFramesLen > Integer.MAX_VALUE) {
                throw new IOException("Too many key frames: " + keyFramesCount);
            }
            // Rejects a block larger than deflate could produce for this much input, before a
            // buffer of that size is allocated; 2400 bytes allow at most 2413.
            if (serializedKeyFramesLen > compressBound(keyFramesLen)) {
                throw new IOException("Invalid key frame data length: " + serializedKeyFramesLen);
            }

            // Read compressed bytes
            ByteBuffer frameBB = ByteBuffer.allocate(serializedKeyFramesLen);
            reader.read(frameBB);

            // Inflate
            try {
                // Passing the expected length caps the inflated output, so a small block cannot
                // expand without limit.
                frameBB = inflate(frameBB.flip(), (int) keyFramesLen);
            } catch (DataFormatException e) {
                throw new IOException(e);
            }

            // Deflate output may hold fewer bytes than the count promises; without this check
            // getLong would throw BufferUnderflowException.
            if (frameBB.remaining() < keyFramesLen) {
                throw new IOException("Key frame data is truncated");
            }

            // Read key frames
            for (long i = 0; i < keyFramesCount; i++) {
                long pos = frameBB.getLong();
                long dts = frameBB.getLong();
                long pts = frameBB.getLong();
                keyFrames.add(new KeyFrame(pos, dts, pts));
            }

        }

        return new StreamIndex(streamIndex, new TimeBase2(timeBaseNum, timeBaseDenom), startTime, duration, keyFrames);
    }

    /**
     * The zlib compressBound formula, computed on a long so large counts do not overflow.
     */
    private static long compressBound(long sourceLen) {
        return sourceLen + (sourceLen >> 12) + (sourceLen >> 14) + (sourceLen >> 25) + 13;
    }

    /**
     * A cap of Integer.MAX_VALUE is never exceeded, so this overload limits nothing.
     */
    private static ByteBuffer inflate(ByteBuffer compressed) throws DataFormatException {
        return inflate(compressed, Integer.MAX_VALUE);
    }

    private static ByteBuffer inflate(ByteBuffer compressed, int maxLength) throws DataFormatException {

        Inflater decompresser = new Inflater();
        decompresser.setInput(compressed);

        // Create an expandable byte array to hold the decompressed data
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Decompress the data
        byte[] buf = new byte[1024];
        while (!decompresser.finished()) {
            int count = decompresser.inflate(buf);
            // Zero output while more input or a dictionary is needed means the data ended early;
            // without this the loop would spin forever.
            if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                throw new DataFormatException("Incomplete compressed data");
            }
            bos.write(buf, 0, count);
            // Checked after each chunk, so output stops at most 1024 bytes past maxLength.
            if (bos.size() > maxLength) {
                throw new DataFormatException("Decompressed data exceeds " + maxLength + " bytes");
            }
        }

        // Result
        return ByteBuffer.wrap(bos.toByteArray()).order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Keyed by streamIndex in insertion order, holding compressed buffers positioned at their
     * start.
     */
    private static Map<Integer, ByteBuffer> serializeKeyFrames(List<StreamIndex> streams) {
        Map<Integer, ByteBuffer> result = new LinkedHashMap<>();

        for (StreamIndex stream : streams) {

            // Skip this stream if null or empty
            if ((stream.keyFrames() == null) || stream.keyFrames().isEmpty()) {
                continue;
            }

            // Calculate buffer capacity: Each keyFrame has 3 longs
            int neededBufferCapacity = stream.keyFrames().size() * Long.BYTES * 3;

            // Allocate
            ByteBuffer bb = ByteBuffer.allocate(neededBufferCapacity);
            // Big-endian matches the order inflate sets on the reading side.
            bb.order(ByteOrder.BIG_ENDIAN);

            // Write key frames
            for (KeyFrame keyFrame : stream.keyFrames()) {
                bb.putLong(keyFrame.pos());
                bb.putLong(keyFrame.dts());
                bb.putLong(keyFrame.pts());
            }

            // Compress key frames
            ByteBuffer deflated = deflate(bb.flip());
            result.put(stream.streamIndex(), deflated);
        }

        return result;
    }

    private static ByteBuffer deflate(ByteBuffer bb) {

        // Create the compressor with the default compression level
        Deflater compresser = new Deflater();
        compresser.setInput(bb);
        // Without finish the deflater never reports finished and the loop below would not end.
        compresser.finish();

        // Create an expandable byte array to hold the compressed data, as the compressed data is not guaranteed to be smaller than the uncompressed data.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Compress the data
        byte[] buf = new byte[1024];
        // Reads the output in 1024-byte chunks until the whole stream, including its end marker,
        // has been produced.
        while (!compresser.finished()) {
            int count = compresser.deflate(buf);
            bos.write(buf, 0, count);
        }

        // Result
        return ByteBuffer.wrap(bos.toByteArray());
    }

}
