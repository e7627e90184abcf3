/*
 * Scans MXF data for KLV packets, turns each one into a typed element through a signature table,
 * and passes it to a visitor. parseChannel maps a file in windows and hands each window to
 * parseBuffer, which returns where the last whole packet ends so that the next window starts
 * there. parseStream runs the same scan over a sequential ByteStream, and there the visitor can
 * stop it. Both paths share the static packetTypes table and search it in order. formatTimestamp
 * unpacks a packed date value into a Date string.
 */
package de.lanteno.media.av.mxf;

import de.lanteno.base.DebugDumps;
import de.lanteno.base.Pair;
import de.lanteno.bits.BitReader;
import de.lanteno.bits.ByteStream;
import de.lanteno.media.av.Codec2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MxfReader {

    /**
     * The packet key prefix as a big-endian int; parseStream treats bytes as a KLV packet only
     * when the reader matches it.
     */
    private static int packPrefix = ByteBuffer.wrap(new byte[]{}).getInt();

    private static Logger logger = LoggerFactory.getLogger(MxfReader.class);

    /**
     * Signature-to-class table holding exactly the 37 entries added in the static block. It is
     * searched in order and the first signature that prefixes a key wins, so an entry placed
     * behind a shorter overlapping signature is never chosen.
     */
    private static TypeEntry[] packetTypes = new TypeEntry[37];

    /**
     * Signature and codec pairs; the static block adds one pair.
     */
    static List<Pair<byte[], ? extends Codec2>> handlers = new LinkedList<>();

    static {

        // Entry 0 also serves as the header signature that parseBuffer compares against before it
        // parses a packet.
        int i1 = 0;
        packetTypes[i1++] = new TypeEntry(new byte[]{}, Fill.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, UnknownPacket2.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, Fill.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, Fill.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, PrimerPack.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, RandomIndexPack.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, IndexSegment.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, IdentificationMetadata.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, ContentStorage.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, MaterialPackage.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, StaticTrack.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, Track.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, Sequence.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, Timecode.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, SourceClip.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, EssenceContainerData.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, CDCIPictureDescriptor.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, Preface.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, DMSequence.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, SourcePackage.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, MultipleDescriptor.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, FileDescriptor.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, PictureEssenceDescriptor.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, AES3AudioEssenceDescriptor.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, CdciDescriptor.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, AES3AudioDescriptor.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, SystemMetaPack.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, PackageMetadata.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, UnknownPacket.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, UnknownPacket.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, GenericPacket.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, GenericPacket.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, PartitionPack.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, FooterPartition.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, BodyPartition.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, SystemItem.class);

        packetTypes[i1++] = new TypeEntry(new byte[]{}, EssenceElement.class);


        handlers.add(Pair.of(new byte[]{}, Codec2.MXF_ESSENCE));


    }

    /**
     * Parse metadata in given file channel.
     * @param channel channel to parse
     * @param visitor visitor, feed with parsed packets
     */
    @SneakyThrows
    public static void parseChannel(FileChannel channel, MxfPredicate visitor) {
        logger.debug("Parsing channel of size {}", channel.size());
        // Each mapping is capped at Integer.MAX_VALUE bytes, the most that a single
        // MappedByteBuffer can address.
        int maxStepSize = Integer.MAX_VALUE;
        int n;
        // n is the end of the last complete packet in the window, so the next window starts there
        // and a packet cut by a window edge is mapped again whole. For a 3 GiB file, the first
        // window covers 2^31-1 bytes.
        for (long offset = 0L; offset < channel.size(); offset += n) {
            long maxReadLen = Math.min(channel.size() - offset, maxStepSize);
            MappedByteBuffer byteBuffer = null;
            byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, offset, maxReadLen);
            // load() brings the mapped pages into memory before the byte-by-byte scan.
            byteBuffer.load();
            n = parseBuffer(byteBuffer, 0, visitor);
            // Zero means not even one whole packet fit from the window start, so advancing would
            // never make progress; parsing stops.
            if (n == 0) {
                logger.debug("Terminating parse at {}", offset);
                break;
            }
        }
    }


    /**
     * Parse MXF metadata from the given byte stream.
     * @param stream byte stream to read from, assumed to be at beginning
     *               of data to read.
     * @param offset byte count to start counting from
     * @param visitor visitor, fed with parsed packets; parsing stops once it returns false
     * @return number of bytes parsed
     */
    public static long parseStream(ByteStream stream, int offset, MxfPredicate visitor) {
        // Counting starts at the caller's offset, so the return value is the offset plus the bytes
        // consumed.
        int bytesRead = offset;
        byte[] uidBuffer = new byte[16];
        BitReader reader = new BitReader(stream);
        while (true) {
            // Bytes that don't start with the pack prefix are skipped one at a time, until a
            // packet or the end of the stream is reached.
            if (reader.matches(packPrefix)) {
                KlvPacket klv = KlvPacket.parse(reader);

                boolean processed = false;
                for (TypeEntry entry : packetTypes) {
                    // The first entry whose signature prefixes the key is used. If instantiating
                    // it fails, the error is printed and the search goes on to later matching
                    // entries.
                    if (matchesPrefix(entry.data, klv.key)) {
                        try {
                            MxfElement metadata = entry.type.newInstance().parse(klv);

                            processed = true;

                            // A false from the visitor ends parsing at once, and the returned
                            // count then excludes the packet just handled.
                            if (!visitor.accept(metadata)) {
                                return bytesRead;
                            }
                            break;
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!processed) {
                    System.err.println("unknown KLV packet: " + klv);
                    // no handler read the value, so skip it here
                    reader.readBytes((int) klv.length);
                }

                // Counts the packet's full key, length and value size, whether it was parsed or
                // skipped.
                bytesRead += klv.getTotalSize();
            } else {
                int b = reader.readUnsignedByte();
                // -1 signals the end of the stream, and the count so far is returned.
                if (b == -1) {
                    return bytesRead;
                }
                bytesRead += 1;
            }
        }
    }

    /**
     * Parse a buffer of data.
     * @param byteBuffer buffer of data to parse metadata from
     * @param offset offset of buffer to parse
     * @param visitor parsed packets will be pushed with it
     * @return offset into buffer beyond the last packet parsed.
     */
    public static int parseBuffer(ByteBuffer byteBuffer, int offset, MxfPredicate visitor) {
        logger.debug("Parsing buffer of size {}, from offset {}", byteBuffer.limit(), offset);
        int bytesRead = offset;

        byte[] uidBuffer = new byte[16];

        // Requires at least 16 bytes from bytesRead to the limit, enough for a key; with a limit
        // of 100, the scan stops once bytesRead reaches 85.
        while (bytesRead < byteBuffer.limit() - 15) {
            boolean headerMatched = true;


            // Only the first four bytes are compared, against entry 0's signature, as a quick
            // header test; the full key is matched against the table afterwards.
            for (int i = 0; i < 4; ++i) {
                uidBuffer[i] = byteBuffer.get(bytesRead + i);
                if (uidBuffer[i] != packetTypes[0].data[i]) {
                    headerMatched = false;
                    break;
                }
            }
            if (headerMatched) {
                // Each packet gets its own reader positioned at bytesRead, so packets are parsed
                // independently of one another.
                KlvPacket klv = KlvPacket.parse(new BitReader(byteBuffer, bytesRead));

                // A packet running past the limit is left unparsed and its start is returned, so
                // parseChannel can map a new window from there.
                if (bytesRead + klv.getTotalSize() > byteBuffer.limit()) {
                    logger.debug("Terminating because klv cannot be parsed till the end");
                    return bytesRead;
                }

                boolean processed = false;
                for (TypeEntry entry : packetTypes) {
                    if (matchesPrefix(entry.data, klv.key)) {
                        try {
                            MxfElement metadata = entry.type.newInstance().parse(klv);

                            processed = true;

                            // Unlike in parseStream, the visitor's return value is ignored here,
                            // so parsing cannot be stopped early.
                            visitor.accept(metadata);
                            break;
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Unknown packets are only reported; bytesRead still advances by their full size.
                if (!processed) {
                    System.err.println("unknown KLV packet: " + klv);
                }

                bytesRead += klv.getTotalSize();

                // Stops when 24 bytes or fewer remain, room for a 16-byte key plus 8 more. With a
                // limit of 1000 and bytesRead at 980, 1004 >= 1000, so 980 is returned.
                if (bytesRead + 8 + 16 >= byteBuffer.limit()) {
                    logger.debug("Terminating because next klv header cannot be parsed till the end");
                    return bytesRead;
                }
            } else {
                ++bytesRead;
            }

        }

        return bytesRead;
    }

    /**
     * Test if the beginning of array data actually matches a byte array prefix.
     * @param prefix prefix signature array to match against
     * @param data data array to match
     * @return true if given data array begins with the prefix signature.
     */
    private static boolean matchesPrefix(byte[] prefix, byte[] data) {
        // data must be at least as long as prefix, since only prefix.length bytes are compared.
        for (int i = 0; i < prefix.length; ++i) {
            if (prefix[i] != data[i]) return false;
        }
        return true;
    }

    private static void printUninterpreted(KlvPacket packet, Tag tag) {
        printUninterpreted(packet, tag, 0);
    }

    private static void printUninterpreted(KlvPacket packet, Tag tag, int pad) {
        // pad is subtracted from the tag size: a tag of size 10 with pad 2 reads and dumps 8
        // bytes.
        int remaining = tag.size - pad;
        // A tag with nothing left after the pad is rejected with IllegalArgumentException.
        if (remaining <= 0) {
            throw new IllegalArgumentException("size has to be > 0, but was " + remaining);
        }
        byte[] data = new byte[remaining];
        packet.reader.readBytesInto(data);

        System.err.println("FIXME: Uninterpreted content for tag " +tag + " of size " + remaining);
        System.err.println(DebugDumps.toHexString(data));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            throw new IllegalArgumentException("file name to process required");
        }

        System.err.println("Processing " + args[0]);
        RandomAccessFile randomAccessFile = new RandomAccessFile(args[0], "");
        FileChannel channel = randomAccessFile.getChannel();

        // Every packet except Fill is printed; the channel is closed before the file.
        parseChannel(channel, new PrintingVisitor());
        channel.close();
        randomAccessFile.close();
    }

    public static String formatTimestamp(long ts) {
        // The value packs its fields from high bits to low: year in the top 16 bits, then one byte
        // each for month, day, hour, minute and second, and the lowest byte last.
        int year = (int) (ts >> 48);
        // Month is stored 1-based but Calendar counts from 0, so a stored 3 becomes Calendar month
        // 2.
        int month = (int) ((ts >> 40) & 0xff) - 1;
        int day = (int) ((ts >> 32) & 0xff);
        int hours = (int) ((ts >> 24) & 0xff);
        int minutes = (int) ((ts >> 16) & 0xff);
        int seconds = (int) ((ts >> 8) & 0xff);
        int frames = (int) ((ts ) & 0xff);
        frames *= 4;
        Calendar cal = Calendar.getInstance();
        // set leaves the millisecond field at the current time's value, and Date.toString renders
        // the result in the default time zone.
        cal.set(year, month, day, hours, minutes, seconds);
        Date date = cal.getTime();

        return date.toString();
    }
}
