/*
 * Scans MXF data for KLV packets and turns each one into a parsed element handed to an
 * MxfPredicate visitor. A static table maps keys to MxfStructure subclasses. For each packet, the
 * first table entry whose key matches the start of the packet key is instantiated by reflection,
 * and its parse method reads the value. parseChannel memory-maps a file in chunks and feeds each
 * chunk to parseBuffer, which returns how far it got, so the next chunk begins at the first packet
 * not fully parsed. parseStream runs the same scan over a ByteInput and lets the visitor stop it
 * early; helpers print undecoded tag content and format packed timestamps.
 */
package de.lanteno.media.av.mxf;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.base.HexUtil;
import de.lanteno.base.Pair;
import de.lanteno.bits.BitReader;
import de.lanteno.io.binary.ByteInput;
import de.lanteno.media.codec.Codec;
import lombok.SneakyThrows;

/**
 * Parses klv packets from file containing MXF structure.
 */
public class KlvParser {

	private static int keyPrefix = ByteBuffer.wrap(new byte[] {}).getInt();

	private static Logger log = LoggerFactory.getLogger(KlvParser.class);

	/**
	 * Key table searched in index order; because dispatch stops at the first entry that
	 * instantiates and parses, an earlier entry shadows any later one whose key it prefixes. The
	 * static block below fills exactly its 0x25 slots, so adding a mapping also means growing the
	 * array.
	 */
	private static KeyMapping[] packetTypes = new KeyMapping[0x25];

	/**
	 * Extra key-to-codec pairs, filled in the static block alongside the packet table.
	 */
	static List<Pair<byte[], ? extends Codec>> extraTypes = new LinkedList<>();

	static {
		int i = 0;

		packetTypes[i++] = new KeyMapping(new byte[] {}, Fill.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, UnknownPacket.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, Fill.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, Fill.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, PrimerPack.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, RandomIndexPack.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, IndexSegment.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, IdentificationMetadata.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, ContentStorage.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, MaterialPackage.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, StaticTrack.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, Track.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, Sequence.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, Timecode.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, SourceClip.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, EssenceContainerData.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, VideoEssenceDescriptor.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, Preface.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, DMSequence.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, SourcePackage.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, MultipleDescriptor.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, EssenceDescriptor.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, PictureDescriptor.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, AES3AudioDescriptor.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, ExtendedPictureDescriptor.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, AES3AudioEssenceDescriptor.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, SystemMetaPack.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, PackageMetadata.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, GenericSet.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, GenericSet.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, GenericPacket.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, GenericPacket.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, SoundDescriptor.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, FooterPartition.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, BodyPartition.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, SystemItem.class);
		packetTypes[i++] = new KeyMapping(new byte[] {}, EssenceElement.class);

		extraTypes.add(Pair.of(new byte[] {}, Codec.MPEG2));

	}

	/**
	 * SneakyThrows lets the IOException from size and map escape unchecked. Each pass maps at most
	 * Integer.MAX_VALUE bytes read-only from the current offset, loads them into memory, and
	 * advances by the offset parseBuffer reached. A return of 0 means no packet could be completed
	 * in the chunk, and stopping there keeps the same region from being remapped forever.
	 */
	@SneakyThrows
	public static void parseChannel(FileChannel channel, MxfPredicate mxfVisitor) {

		log.debug("Parsing channel of size {}", channel.size());

		int mappedBytes = Integer.MAX_VALUE;
		for (long from = 0; from < channel.size() - 0;) {

			long nextChunkSize = Math.min((channel.size() - from), mappedBytes);
			MappedByteBuffer mappedByteBuffer = null;

			mappedByteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, from, nextChunkSize);
			mappedByteBuffer.load();

			// i is number of parsed bytes
			int i = KlvParser.parseBuffer(mappedByteBuffer, 0, mxfVisitor);
			if (i == 0) {
				log.debug("Terminating parse at {}", from);
				break;
			}
			from += i;
		}
	}

	/**
	 * Scans a stream and returns the offset counter j, which starts at i and grows by each
	 * packet's total length or by 1 per skipped byte. When the visitor rejects an element, the
	 * offset of that element's packet is returned before its length is added; at end of input the
	 * offset reached is returned.
	 */
	public static long parseStream(ByteInput is, int i, MxfPredicate mxfVisitor) {

		int j = i;
		byte[] readBuffer = new byte[16];
		BitReader bitReader = new BitReader(is);
		for (;;) {
			
			// Only a position matching the key prefix is read as a packet; otherwise the read
			// below consumes one byte, which both tests for end of input and moves the scan
			// forward.
			if(bitReader.matchesInt(keyPrefix)) {

				KlvPacket klvPacket = KlvPacket.read(bitReader);

				boolean found = false;
				for (KeyMapping possibleType : packetTypes) {
					if (keyMatches(possibleType.key, klvPacket.value)) {
						try {
							MxfElement mxfElement = ((MxfStructure) possibleType.type.newInstance()).parse(klvPacket);
							found = true;
							if(!mxfVisitor.accept(mxfElement)) {
								return j;
							}
							break;
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}
				// An unknown packet still has its value skipped so the reader lands on the next
				// key, because in the known case the handler's parse consumes the value instead.
				if (!found) {
					System.err.println("unknown KLV packet: " + klvPacket);
					// no handler read the value, so skip it here
					bitReader.readBytes((int) klvPacket.length);
				}

				j += klvPacket.getTotalLength();
			} else if (bitReader.read() == -1) {
				return j;
			}
			else {
				j += 1;
			}
		}

	}

	/**
	 * Scans the buffer by absolute index from offset i and returns the offset where scanning
	 * stopped, which parseChannel treats as the number of consumed bytes. Unlike parseStream, this
	 * ignores the visitor's answer, so every matched packet is delivered.
	 */
	public static int parseBuffer(ByteBuffer byteBuffer, int i, MxfPredicate mxfVisitor) {

		log.debug("Parsing buffer of size {}, from offset {}", byteBuffer.limit(), i);

		int j = i;
		byte[] readBuffer = new byte[16];
		// Stopping 15 bytes before the limit keeps a full 16-byte key inside the buffer at j.
		while (j < byteBuffer.limit() - 15) {

			boolean keyPrefixFound = true;
			// Compares the first four bytes at j with the first table entry's key as a cheap
			// prefix test before decoding a whole packet.
			for (int k = 0; k < 4; k++) {
				readBuffer[k] = byteBuffer.get(j + k);

				if (readBuffer[k] != packetTypes[0].key[k]) {
					keyPrefixFound = false;
					break;
				}
			}
			if (keyPrefixFound) {

				KlvPacket klvPacket = KlvPacket.read(new BitReader(byteBuffer, j));

				// A packet running past the limit is not parsed; returning its start lets the
				// caller map the next chunk from exactly this offset.
				if (j + klvPacket.getTotalLength() > byteBuffer.limit()) {
					log.debug("Terminating because klv cannot be parsed till the end");
					return j;
				}

				boolean found = false;
				for (KeyMapping possibleType : packetTypes) {
					if (keyMatches(possibleType.key, klvPacket.value)) {
						try {

							MxfElement mxfElement = ((MxfStructure) possibleType.type.newInstance()).parse(klvPacket);
							found = true;
							mxfVisitor.accept(mxfElement);
							break;
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}
				if (!found) {
					System.err.println("unknown KLV packet: " + klvPacket);
				}

				j += klvPacket.getTotalLength();
				// Loops only when more than 24 bytes follow the packet. Example: with limit 1000,
				// a packet ending at 950 gives 974 < 1000 and scanning continues; one ending at
				// 990 gives 1014, so 990 is returned and the next chunk starts there.
				if (j + 24 < byteBuffer.limit()) {
					continue;
				} else {
					log.debug("Terminating because next klv header cannot be parsed till the end");
					return j;
				}
			}

			j++;
		}

		return j;
	}

	/**
	 * Prefix match: only key.length bytes are compared, so value must be at least as long as key
	 * or the indexing fails.
	 */
	private static boolean keyMatches(byte[] key, byte[] value) {
		for (int k = 0; k < key.length; k++) {
			if (key[k] != value[k]) {
				return false;
			}
		}
		return true;
	}

	static void reportUninterpreted(KlvPacket packet, Tag tag) {
		dumpUninterpreted(packet, tag, 0);
	}

	/**
	 * Reads tag.size minus offset bytes, which also advances the packet reader past the value,
	 * then prints them as hex. Throws IllegalArgumentException when nothing would be left, e.g.
	 * size 4 with offset 4.
	 */
	private static void dumpUninterpreted(KlvPacket packet, Tag tag, int offset) {

		int size = tag.size - offset;
		if (size <= 0) {
			throw new IllegalArgumentException("size has to be > 0, but was " + size);
		}

		byte[] buffer = new byte[size];
		packet.reader.read(buffer);

		System.err.println("FIXME: Uninterpreted content for tag " + tag + " of size " + size);
		System.err.println(HexUtil.toHex(buffer));
	}

	/**
	 * Expects a file path as the first argument, parses the whole file with a PrintingVisitor,
	 * then closes the channel before the file.
	 */
	public static void main(String[] args) throws IOException {

		if (args.length < 1) {
			throw new IllegalArgumentException("file name to process required");
		}

		System.err.println("Processing " + args[0]);

		RandomAccessFile npfFile = new RandomAccessFile(args[0], "");
		FileChannel fileChannel = npfFile.getChannel();

		parseChannel(fileChannel, new PrintingVisitor());

		fileChannel.close();
		npfFile.close();
	}


	/**
	 * Unpacks a timestamp laid out as the year in the top 16 bits, then one byte each for month,
	 * day, hour, minute and second down to bit 8. The arithmetic shift means a set top bit gives a
	 * negative year. Month is lowered by one because Calendar months are zero-based, so a month
	 * byte of 1 becomes January; the result uses the default time zone.
	 */
	public static String formatTimestamp(long ts) {

		int year = (int) (ts >> 48);
		int month = (int) ((ts >> 40) & 0xFF) - 1;
		int day = (int) ((ts >> 32) & 0xFF);
		int hour = (int) ((ts >> 24) & 0xFF);
		int min = (int) ((ts >> 16) & 0xFF);
		int sec = (int) ((ts >> 8) & 0xFF);
		int ms = (int) (ts & 0xFF) * 4;

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day, hour, min, sec);
		return calendar.getTime().toString();
	}

}
