/*
 * Scans bytes for KLV packets (16-byte key, BER length, value) and turns each recognised one into
 * a typed object passed to a PacketVisitor. parseChannel maps a file window by window into
 * parseBuffer, and parseStream reads a byte source; both resync byte by byte on a four-byte key
 * prefix, read a KlvPacket, create the class of the first matching packetTypes entry reflectively
 * and call its parse. KlvPacket.read leaves the shared BitReader at the first value byte, so parse
 * must follow it directly. Most sets then loop over entries of a two-byte tag and a two-byte size
 * up to the packet end, checking each expected size.
 */
package de.lanteno.media.av.stats;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static de.lanteno.base.DebugDumps.hexDump;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import de.lanteno.base.Pair;
import de.lanteno.bitio.BitReader;
import de.lanteno.math.IntRational;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.FrameRate;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MxfParser {

	/**
	 * Big-endian int built from the first four bytes of the array; parseStream compares the next
	 * four input bytes with it to find where a key may start.
	 */
	private static int keyPrefix = ByteBuffer.wrap(new byte[] {}).getInt();
	
	private static Logger log =  LoggerFactory.getLogger(MxfParser.class);

	/**
	 * Lookup table from packet key to handler class. Both parse loops take the first entry whose
	 * key bytes all equal the leading bytes of the packet key, so order decides between
	 * overlapping keys, and several keys share one class. Each class needs an accessible
	 * no-argument constructor because it is created with newInstance. parseBuffer also uses the
	 * first four bytes of entry zero as its sync pattern.
	 */
	private static PacketType[] packetTypes = {
			new PacketType(new byte[] {}, FillItem.class),
			new PacketType(new byte[] {}, UnknownPacket.class),
			new PacketType(new byte[] {}, FillItem.class),
			new PacketType(new byte[] {}, FillItem.class),
			new PacketType(new byte[] {}, PrimerPack.class),
			new PacketType(new byte[] {}, RandomIndexPack.class),
			new PacketType(new byte[] {}, IndexTableSegment.class),
			new PacketType(new byte[] {}, IdentificationMetadata.class),
			new PacketType(new byte[] {}, ContentStorage.class),
			new PacketType(new byte[] {}, MaterialPackage.class),
			new PacketType(new byte[] {}, StaticTrack.class),
			new PacketType(new byte[] {}, Track.class),
			new PacketType(new byte[] {}, Sequence.class),
			new PacketType(new byte[] {}, Timecode.class),
			new PacketType(new byte[] {}, SourceClip.class),
			new PacketType(new byte[] {}, EssenceContainerData.class),
			new PacketType(new byte[] {}, ExtendedPictureDescriptor.class),
			new PacketType(new byte[] {}, Preface.class),
			new PacketType(new byte[] {}, DmSequence.class),
			new PacketType(new byte[] {}, SourcePackage.class),
			new PacketType(new byte[] {}, MultipleDescriptor.class),
			new PacketType(new byte[] {}, GenericDescriptor.class),
			new PacketType(new byte[] {}, PictureDescriptor.class),
			new PacketType(new byte[] {}, AES3AudioDescriptor.class),
			new PacketType(new byte[] {}, DynamicTagPictureDescriptor.class),
			new PacketType(new byte[] {}, WaveAudioDescriptor.class),
			new PacketType(new byte[] {}, SystemMetadataPack.class),
			new PacketType(new byte[] {}, PackageMetadata.class),
			new PacketType(new byte[] {}, TaggedInstancePacket.class),
			new PacketType(new byte[] {}, TaggedInstancePacket.class),
			new PacketType(new byte[] {}, ExtraTaggedPacket.class),
			new PacketType(new byte[] {}, ExtraTaggedPacket.class),
			new PacketType(new byte[] {}, HeaderPartitionPack.class),
			new PacketType(new byte[] {}, FooterPartitionPack.class),
			new PacketType(new byte[] {}, BodyPartitionPack.class),
			new PacketType(new byte[] {}, SystemItem.class),
			new PacketType(new byte[] {}, EssenceElement.class),
	};


	/**
	 * Ordered list of label prefixes and the Codec2 each stands for; lookupCodec returns the first
	 * pair whose prefix matches, so a longer prefix has to come before a shorter one it extends.
	 */
	private static List<Pair<byte[], ? extends Codec2>> codecs = new LinkedList<>();
	
	static {
		codecs.add(Pair.of(new byte[] {}, Codec2.MXF_ESSENCE));	
	}

	/**
	 * Callback for each parsed packet. Returning false stops parseStream at once; parseBuffer and
	 * parseChannel ignore the result and keep scanning.
	 */
	public interface PacketVisitor {
		
		public boolean visit(Packet packet);
	}
	
	/**
	 * Parses a whole file by mapping it read-only in windows of at most Integer.MAX_VALUE bytes,
	 * the most a MappedByteBuffer can index. Each window is parsed from its own offset 0, and the
	 * next window starts where parseBuffer stopped, so a packet cut by a window edge is parsed in
	 * full from the next window. Any Throwable, checked I/O errors included, is rethrown unwrapped
	 * through sneakyThrow.
	 */
	public static void parseChannel(FileChannel channel, PacketVisitor visitor) {

		try {
			log.debug("Parsing channel of size {}", channel.size());
			int chunkSize = Integer.MAX_VALUE;
			for (long offset = 0; offset < channel.size(); ) {
			long remaining = channel.size() - offset;
			// The last window is the remainder of the file; example: for 3,000,000,000 bytes the
			// first window is 2,147,483,647 bytes and, if all of it is consumed, the second holds
			// 852,516,353.
			long length = Math.min(remaining, chunkSize);
	        MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_ONLY, offset, length);
	        // load() asks the operating system to page the window in up front; it affects speed,
	        // not the result.
	        map.load();
			// parseBuffer returns the window-relative offset of the first byte it did not consume,
			// which is then added to the file offset.
			int parsedBytes = parseBuffer(map , 0, visitor);
			// Zero means no progress, for example a window whose first packet extends past its
			// end; remapping at the same offset would loop forever, so parsing stops.
			if (parsedBytes == 0) {
				log.debug("Terminating parse at {}", offset);
				break;
			}
			offset += parsedBytes;
			}
			
		} catch(Throwable ex) {
			// sneakyThrow throws in every case; the throw statement only satisfies the compiler.
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Sequential variant over a byte source, without random access. blockStart is the caller's
	 * count of bytes already consumed; it grows by each packet's total size and by each skipped
	 * byte, and the final count is returned. The outer loop alternates between reading packets
	 * while the next four bytes match keyPrefix and consuming one byte to resync, until the source
	 * reports end of input. Because the next key is read from wherever the reader stands, each
	 * handler's parse has to leave the reader at the end of its value.
	 */
	public static long parseStream(BitReader.ByteSource is, int blockStart, PacketVisitor visitor) {
		
		byte[] tmp = new byte[16];
		BitReader d = new BitReader(is);
		for (;;) {
		
			while (d.peekMatches(keyPrefix)) {
				KlvPacket packet = KlvPacket.read(d);
				boolean packetParsed = false;
				// The first entry whose key matches and whose class can be instantiated wins; if
				// newInstance fails, the stack trace is printed and later entries are still tried.
				for (PacketType packetType : packetTypes) {
					if (bytesMatch(packetType.key, packet.key)) {
						try {
							Packet parsedPacket = packetType.packetClass.newInstance().parse(packet); 
							packetParsed = true;
							// blockStart is advanced only further down, so an early stop returns
							// the start offset of the packet just visited.
							if (visitor.visit(parsedPacket) == false) {
								return blockStart;
							}
							break;
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}
				
				// packetParsed stays false when no table key matched or every matching class
				// failed to instantiate.
				if (!packetParsed) {
					System.err.println("unknown KLV packet: " + packet);
					// no handler read the value, so skip it here
					d.readBytes((int) packet.length);
				}
				
				// Advances by key, length field and value; example: a 16-byte key, one length byte
				// and 20 value bytes add 37.
				blockStart = (int) (blockStart + packet.getTotalSize());
			}
			
			// No key here: one byte is consumed and counted, so the scan re-synchronises one byte
			// further on; -1 marks end of input.
			int b = d.readByte();
			if (b == -1) break;
			blockStart++;
		}
		
		return blockStart;

	}

	/**
	 * Scans a random-access buffer with absolute get calls, so this loop does not move the
	 * buffer's position itself. Each candidate packet gets a fresh BitReader at its offset, and
	 * the loop advances by the packet's declared total size whatever the handler read, so a
	 * handler that reads too little or nothing does not shift later packets. Returns the offset of
	 * the first unconsumed byte, which parseChannel uses as the start of its next window.
	 */
	public static int parseBuffer(ByteBuffer buffer, int offset, PacketVisitor visitor) {
		log.debug("Parsing buffer of size {}, from offset {}", buffer.limit(), offset);
		byte[] tmp = new byte[16];
		// offset < limit - 15 keeps a full 16-byte key inside the buffer; with a limit of 100 the
		// last offset tried is 84.
		while (offset < buffer.limit() -15) {
			boolean match = true;
			// Cheap sync check: only the first four bytes are compared, against entry zero of
			// packetTypes; on a mismatch the scan moves on by one byte.
			for (int i = 0; i < 4; i++) {
				tmp[i] = buffer.get(offset + i);
				if (tmp[i] != packetTypes[0].key[i]) {
					match = false;
					break;
				}
			}
			if (match) {
				KlvPacket packet = KlvPacket.read(new BitReader(buffer, offset));
				// A packet running past the buffer end is not parsed; its start is returned so the
				// next window begins with it. Example: offset 1,000, total size 500 and limit
				// 1,200 return 1,000.
				if (offset + packet.getTotalSize() > buffer.limit()) {
					log.debug("Terminating because klv cannot be parsed till the end");
					return offset;
				}
				boolean packetParsed = false;
				for (PacketType packetType : packetTypes) {
					if (bytesMatch(packetType.key, packet.key)) {
						try {
							Packet parsedPacket = packetType.packetClass.newInstance().parse(packet); 
							packetParsed = true;
							// The visitor's answer is ignored here; scanning continues.
							visitor.visit(parsedPacket);
							break;
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}
				
				// No explicit skip is needed: offset moves past the value below in either case.
				if (!packetParsed) {
					System.err.println("unknown KLV packet: " + packet);
				}
				
				offset += packet.getTotalSize();
				
				// Stops once 24 or fewer bytes follow the packet, leaving that tail, with any key
				// it holds, for a fresh window. Example: limit 1,200 and new offset 1,176 give
				// 1,200 >= 1,200, so 1,176 is returned.
				if (offset + 24 >= buffer.limit()) {
					log.debug("Terminating because next klv header cannot be parsed till the end");
					return offset; 
				}
				
			} else {
				offset++;
			}

		}
		
		// Reached only when byte-wise sliding hits limit - 15, or when the starting offset is
		// already there or beyond. On the last window of a file the next call then sees at most 15
		// bytes, returns 0 and ends parseChannel.
		return offset;
	}

	/**
	 * Rejects a batch count before any array is allocated: count times item size must fit in the
	 * bytes left between the reader and the packet end. Example: packet at 0 with total size 100
	 * and reader at 60 leaves 40; count 3 with 16-byte items needs 48, so an IllegalStateException
	 * follows. The product is taken as long so a huge count cannot wrap, and a negative count
	 * fails too.
	 */
	private static void checkArrayCount(KlvPacket packet, int count, int itemSize) {
		long remaining = packet.offset + packet.getTotalSize() - packet.reader.getBytePosition();
		checkState(count >= 0 && (long) count * itemSize <= remaining, "array count %s does not fit into remaining %s bytes", count, remaining);
	}

	/**
	 * Compares only as many bytes as a holds, so it tests whether a is a prefix of b; b must be at
	 * least that long.
	 */
	private static boolean bytesMatch(byte[] a, byte[] b) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i])
				return false;
		}
		return true;
	}

	
	/**
	 * One packet's header as read from the input. offset is the reader's byte position at the key,
	 * headerSize counts the BER length bytes (one, plus any extension bytes), and reader is the
	 * same cursor the handler then continues from.
	 */
	public static class KlvPacket {

		private long offset;
		private byte[] key;
		private long length;
		private int headerSize = 1;
		private BitReader reader;

		/**
		 * Reads 16 key bytes and the length field, leaving reader at the first value byte; every
		 * parse method starts from that position.
		 */
		private static KlvPacket read(BitReader reader) {
			KlvPacket res = new KlvPacket();
			res.reader = reader;
			res.offset = reader.getBytePosition();
			res.key = reader.readBytes(16);
			res.readLength(reader);
			return res;
		}

		public long getOffset() {
			return offset;
		}

		public byte[] getKey() {
			return key;
		}

		public long getLength() {
			return length;
		}

		// BER length: with the high bit set, the low seven bits give the number of following length bytes
		private void readLength(BitReader reader) {

			// Short form: with the high bit clear this byte is the length itself, 0 to 127, and
			// headerSize stays 1. Long form example: 0x83 followed by 0x01 0x00 0x00 gives count
			// 3, headerSize 4 and length 65,536.
			long value = reader.readByte();
			if ((value & 0x80L) == 0x80L) {
				int count = (int) value & 0x7f;
				headerSize += count;
				// More than eight extension bytes would not fit in a long.
				if (count > 8) {
					throw new IllegalStateException(
							"size not allowed to exceed 8 bytes");
				}
				value = 0;
				while (count-- > 0) {
					value = (value << 8) | reader.readByte();
				}
			}
			length = value;
		}

		public String toString() {
			return "KLVPacket(" + offset + ", " + (offset + getTotalSize())
					+ ")[ [" + hexDump(key) + "] ," + offset + ", " + length
					+ "]"
					+ String.format("", offset, length, headerSize);
		}

		/**
		 * Key, length field and value together; example: 16 + 4 + 65,536 = 65,556 bytes, the
		 * distance from this packet's key to the next one.
		 */
		public long getTotalSize() {
			return length + key.length + headerSize;
		}
	}

	/**
	 * Header of one local-set entry: a two-byte tag and a two-byte size, both unsigned, so each
	 * lies in 0 to 65,535. equals and hashCode are not overridden, so two tags with equal numbers
	 * are still different map keys.
	 */
	static class KlvTag {
		int tag;
		int size;

		public KlvTag(int tag, int size) {
			this.tag = tag;
			this.size = size;
		}

		public static KlvTag read(BitReader reader) {
			int tag = reader.readUnsignedShort();
			int size = reader.readUnsignedShort();
			return new KlvTag(tag, size);
		}

		public boolean matches(int expectedTag) {
			return tag == expectedTag;
		}

		@Override
		public String toString() {
			return "Tag{tag=" + String.format("", tag & 0xffff) + ", size=" + size + "}";
		}
	}
	
	public interface Packet {
	    public KlvPacket getKlvPacket();
	}

	public interface HasLinkedTrackId {
		int getLinkedTrackId();
	}

	public interface HasInstanceUid {
		UniversalLabel getInstanceUid();
	}

	/**
	 * Common base of every table class. parse must call bind first so that getKlvPacket works,
	 * toString included; the loop bounds of most parse methods come from the bound packet.
	 */
	private abstract static class BasePacket implements Packet {
		protected KlvPacket klvPacket;

		protected void bind(KlvPacket packet) {
			klvPacket = packet;
		}

		@Override
		public KlvPacket getKlvPacket() {
			return klvPacket;
		}

		abstract Packet parse(KlvPacket packet);
	}

	/**
	 * Adds the instance label that many sets carry under local tag 0x3C0A.
	 */
	private abstract static class InstancePacket extends BasePacket implements HasInstanceUid {
		protected UniversalLabel instanceUid;

		protected void setInstanceUid(UniversalLabel uid) {
			instanceUid = uid;
		}

		@Override
		public UniversalLabel getInstanceUid() {
			return instanceUid;
		}
	}

	private static void dumpUninterpreted(KlvPacket packet, KlvTag tag) {
		dumpUninterpreted(packet, tag, 0);
	}

	/**
	 * Consumes whatever is left of a tag's value so the tag loop stays aligned, then prints it to
	 * standard error. alreadyRead is how much of the value a caller has already taken; a remaining
	 * count of zero or less throws, so a zero-size unhandled tag ends the parse.
	 */
	private static void dumpUninterpreted(KlvPacket packet, KlvTag tag, int alreadyRead) {
		int remaining = tag.size - alreadyRead;
		if (remaining <= 0) {
			throw new IllegalArgumentException("size has to be > 0, but was " + remaining);
		}
		byte[] content = new byte[remaining];
		packet.reader.fillBytes(content);
		System.err.println("FIXME: Uninterpreted content for tag " + tag + " of size " + remaining);
		System.err.println(hexDump(content));
	}
	
	/**
	 * Structural clip set. decode shows the loop most sets share: read a tag header, check the
	 * size the tag must have, read the value, continue; the loop ends when the reader reaches the
	 * packet end, and any unlisted tag throws.
	 */
	public static class SourceClip extends InstancePacket {
		private UniversalLabel generationUid;
		UniversalLabel dataDefinitionUid;
		private long startPosition;
		private long duration;
		Umid sourcePackageUid;
		private int sourceTrackId;

		public int getSourceTrackId() {
			return sourceTrackId;
		}

		public SourceClip decode(KlvPacket d) {
			bind(d);
			// offset + getTotalSize() is the absolute position just past this packet, in the same
			// coordinates as getBytePosition.
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x0102)) {
					// Size checks keep the loop aligned: reading a value with the wrong width
					// would misplace the next tag header.
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.generationUid = UniversalLabel.read(d.reader);
					continue;
				} if (t.matches(0x0201)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.dataDefinitionUid = UniversalLabel.read(d.reader);
					continue;
				} if (t.matches(0x0202)) {
					checkState(t.size==8, "expected size 8, was " + t.size);
					this.duration = d.reader.readLong();
					continue;
				} if (t.matches(0x1101)) {
					checkState(t.size==32, "expected size 32, was " + t.size);
					// Umid.read consumes 32 bytes, matching the size check.
					this.sourcePackageUid=Umid.read(d.reader);
					continue;
				} if (t.matches(0x1102)) {
					checkState(t.size==4, "expected size 4, was " + t.size);
					this.sourceTrackId = d.reader.readInt();
					continue;
				} if (t.matches(0x1201)) {
					checkState(t.size==8, "expected size 8, was " + t.size);
					this.startPosition = d.reader.readLong();
					continue;
				} if (t.matches(0x3C0A)) {
					// Unlike the other tags here, the size of 0x3C0A is not checked before the
					// label is read.
					setInstanceUid(UniversalLabel.read(d.reader));
					continue;
				}
				throw new IllegalStateException("unknown tag " + t);
			}
			return this;
		}

		public String toString() {
			return "SourceClip{uid=" + instanceUid + ", generationUID=" + generationUid + ", startPosition=" + startPosition + ", duration=" + duration + ", sourcePackageUID=" + sourcePackageUid + ", sourceTrackID=" + sourceTrackId + ", dataDefinitionUID=" + dataDefinitionUid + ", " + "klvPacket=" + getKlvPacket() + "}";
		}

		@Override
		public Packet parse(KlvPacket d) {
			return decode(d);
		}

	}

	/**
	 * Source package set: package identity, name, dates, a batch of track references and one
	 * descriptor reference.
	 */
	public static class SourcePackage extends InstancePacket {
		Umid packageUid;
		private String name;
		long modificationDate;
		long creationDate;
		private int tracksCount;
		private UniversalLabel[] trackRefs;
		UniversalLabel descriptorRefUid;

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + getKlvPacket().getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x3C0A)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					setInstanceUid(UniversalLabel.read(d.reader));
					continue;
				} if (t.matches(0x4401)) {
					checkState(t.size==32, "expected size 32, was " + t.size);
					this.packageUid=Umid.read(d.reader);
					continue;
				} if (t.matches(0x4402)) {
					// The name takes exactly the tag's size in bytes, so the loop stays aligned
					// whatever the text.
					this.name = d.reader.readString(t.size);
					continue;
				} if (t.matches(0x4403)) {
					// Batch layout: a four-byte element count, a four-byte element size, then the
					// elements. The tag size is not compared here; instead the element size must
					// be 16 and the count must fit in what is left of the packet.
					this.tracksCount = d.reader.readInt();
					int size = d.reader.readInt();
					checkState(size ==16, "expected 16, was " + size);
					checkArrayCount(d, tracksCount, 16);
					this.trackRefs = new UniversalLabel[tracksCount];
					for (int i = 0; i < tracksCount ; i++) {
						this.trackRefs[i] = UniversalLabel.read(d.reader);
					}					
					continue;
				} if (t.matches(0x4404)) {
					checkState(t.size==8, "expected size 8, was " + t.size);
					this.modificationDate = d.reader.readLong();
					continue;
				} if (t.matches(0x4405)) {
					checkState(t.size==8, "expected size 8, was " + t.size);
					this.creationDate = d.reader.readLong();
					continue;
				} if (t.matches(0x4701)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.descriptorRefUid = UniversalLabel.read(d.reader);
					continue;
				}
				
				throw new IllegalStateException("unknown tag " + t);
							
			}
			return this;

		}

		public String toString() {
			return "SourcePackage{uid=" + instanceUid + ", packageUID=" + packageUid + ", name=" + name + ", creationDate=" + timestampToString(creationDate) + ", modificationDate=" + timestampToString(modificationDate) + ", tracksCount=" + tracksCount + ", trackRefs=" + Arrays.toString(trackRefs) + ", descriptorRefUID=" + descriptorRefUid + ", klvPacket=" + getKlvPacket() + "}";
		}
	}

	/**
	 * Preface set with version, modification time, content storage reference, operational pattern
	 * and batches of identification, essence container and scheme labels.
	 */
	public static class Preface extends InstancePacket {

		private UniversalLabel generationUid;
		private long lastModified;
		private int version;
		private int objectModelVersion;
		private UniversalLabel[] identifications;
		private UniversalLabel contentStorage;
		private OperationalPattern operationalPatternRef;
		private UniversalLabel[] essenceContainers;
		private UniversalLabel[] dmSchemes;

		public Preface decode(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x0102)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.generationUid = UniversalLabel.read(d.reader);
					continue;
				} if (t.matches(0x3b02)) {
					checkState(t.size==8, "expected size 8, was " + t.size);
					this.lastModified = d.reader.readLong();
					continue;
				} if (t.matches(0x3b03)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.contentStorage=UniversalLabel.read(d.reader);
					continue;
				} if (t.matches(0x3B05)) {
					// Only versions 0x0102 and 0x0103 pass; the message splits a value into its
					// high and low byte, so 0x0104 would print as 1.4.
					checkState(t.size==2, "expected size 8, was " + t.size);
					this.version = d.reader.readUnsignedShort();
					checkState(version ==0x0102 || version == 0x0103, "unexpected version found, expected 1.2 or 1.3, was " + (version >> 8) + "." + (version & 0xff));
					continue;
				} if (t.matches(0x3B06)) {
					int count = d.reader.readInt();
					int size = d.reader.readInt();
					checkState(size ==16, "expected 16, was " + size);
					checkArrayCount(d, count, 16);
					this.identifications = new UniversalLabel[count];
					for (int i =0; i < count;i++) {
						this.identifications[i]=UniversalLabel.read(d.reader);
					}
					continue;
				} if (t.matches(0x3B07)) {
					checkState(t.size==4, "expected size 4, was " + t.size);
					this.objectModelVersion = d.reader.readInt();
					// The object model version must be exactly 1.
					checkState(objectModelVersion == 1, "illegal object version, according spec == 1, was " + objectModelVersion);					
					continue; 
				} if (t.matches(0x3B09)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.operationalPatternRef = OperationalPattern.read(d.reader);
					continue;
				} if (t.matches(0x3B0A)) {
					int count = d.reader.readInt();
					int size = d.reader.readInt();
					checkState(size ==16, "expected 16, was " + size);
					checkArrayCount(d, count, 16);
					this.essenceContainers = new UniversalLabel[count];
					for (int i =0; i < count;i++) {
						this.essenceContainers[i]=UniversalLabel.read(d.reader);
					}
					continue;
				} if (t.matches(0x3B0B)) {
					// Here the element size is checked only when the count is positive, so an
					// empty batch with any declared element size yields an empty array.
					int count = d.reader.readInt();
					int size = d.reader.readInt();
					checkArrayCount(d, count, 16);
					this.dmSchemes = new UniversalLabel[count];
					if (count > 0) {
						checkState(size ==16, "expected 16, was " + size);
						for (int i =0; i < count;i++) {
							this.dmSchemes[i]=UniversalLabel.read(d.reader);
						}						
					}

					continue;
				} if (t.matches(0x3C0A)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					setInstanceUid(UniversalLabel.read(d.reader));
					continue;
				}
				
				throw new IllegalStateException("unknown tag " + t + " in preface");
			}
			return this;
		}

		public String toString() {
			return "Preface{uid=" 
			+ instanceUid + ", generationUID=" + generationUid + ", lastModified=" + timestampToString(lastModified) + ", version=" + version + ", objectModelVersion=" + objectModelVersion + ", identifications=" + Arrays.toString(identifications) + ", contentStorage=" + contentStorage + "" + this.operationalPatternRef + ", essenceContainers=" + Arrays.toString(essenceContainers) + ", dmSchemes=" + Arrays.toString(dmSchemes) + ", klvPacket=" + getKlvPacket() + "}";
		}

		@Override
		public Packet parse(KlvPacket d) {
			return decode(d);
		}
		
	}

	/**
	 * Content storage set: batches of package and essence container data references, each
	 * validated as in SourcePackage.
	 */
	public static class ContentStorage extends InstancePacket {

		private UniversalLabel generationUid;
		private UniversalLabel[] packages;
		private UniversalLabel[] essenceContainerData;

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x0102)) {
					checkState(t.size == 16, "expected size 16, was " + t.size);
					this.generationUid = UniversalLabel.read(d.reader);
					continue;
				}
				if (t.matches(0x1901)) {
					int count = d.reader.readInt();
					int size = d.reader.readInt();
					checkState(size ==16, "Expected size 16, was " + size);
					checkArrayCount(d, count, 16);
					this.packages = new UniversalLabel[count];
					for (int i = 0; i < count; i++) {
						this.packages[i] = UniversalLabel.read(d.reader);
					}

					continue;
				}
				if (t.matches(0x1902)) {
					int count = d.reader.readInt();
					int size = d.reader.readInt();
					checkState(size ==16, "Expected size 16, was " + size);
					checkArrayCount(d, count, 16);
					this.essenceContainerData = new UniversalLabel[count];
					for (int i = 0; i < count; i++) {
						this.essenceContainerData[i] = UniversalLabel.read(d.reader);
					}
					continue;
				}
				if (t.matches(0x3C0A)) {
					checkState(t.size == 16, "Expected size 16, was "
							+ t.size);
					setInstanceUid(UniversalLabel.read(d.reader));
					continue;
				}

				throw new IllegalStateException("unknown tag " + t);
			}
			return this;
		}

		public String toString() {
			return "ContentStorage{uid=" + instanceUid + ", generationUID=" + generationUid + ", packages=" + Arrays.toString(packages) + ", essenceContainerDatas=" + Arrays.toString(essenceContainerData) + ", klvPacket=" + getKlvPacket() + "}";
		}
	}

	/**
	 * Material package set. Local tag 0x4401 goes through Umid.read into descriptorUid, and 0x4404
	 * is stored as a raw long in packageUid.
	 */
	public static class MaterialPackage extends InstancePacket {

		private UniversalLabel generationUid;
		long packageUid;
		long creationDate;
		private int tracksCount;
		private UniversalLabel[] tracks;
		private Umid descriptorUid;

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x0102)) {
					checkState(t.size == 16, "expected size 16, was " + t.size);
					this.generationUid = UniversalLabel.read(d.reader);
					continue;
				}
				if (t.matches(0x3c0a)) {
					checkState(t.size==16, "Expected size 16, was " + t.size);
					setInstanceUid(UniversalLabel.read(d.reader));
					continue;
				}
				if (t.matches(0x4401)) {
					checkState(t.size==32, "expected size 32, was " + t.size);
					this.descriptorUid = Umid.read(d.reader);
					continue;
				}
				if (t.matches(0x4403)) {
					this.tracksCount = d.reader.readInt();
					int size = d.reader.readInt();
					checkState(size == 16, "Expected size 16, was " + size);
					checkArrayCount(d, tracksCount, 16);
					this.tracks = new UniversalLabel[tracksCount];
					for (int i = 0; i < tracksCount; i++) {
						this.tracks[i] = UniversalLabel.read(d.reader);
					}
					continue;
				}
				if (t.matches(0x4404)) {
					checkState(t.size==8, "expected size 8, was " + t.size);
					this.packageUid = d.reader.readLong();
					continue;
				}
				if (t.matches(0x4405)) {
					checkState(t.size==8, "expected size 8, was " + t.size);
					this.creationDate = d.reader.readLong();
					continue;
				}

				throw new IllegalStateException("unknown tag " + t);
			}
			return this;
		}
		
		public String toString() {
			return "MaterialPackage{uid=" + instanceUid + ", generationUID=" + generationUid + ", packageUID=" + descriptorUid + ", creationDate=" + timestampToString(creationDate) + ", modificationDate=" + timestampToString(packageUid) + ", tracksCount=" + tracksCount + ", tracks=" + Arrays.toString(tracks) + ", klvPacket=" + getKlvPacket() + "}";
		}

	}

	/**
	 * Track set with id, number, edit rate and sequence reference. It has no instance label field
	 * and, unlike most sets, steps over tags it does not know instead of throwing.
	 */
	public static class Track extends BasePacket {
		private int trackId;
		private int trackNumber;
		private IntRational editRate;
		private UniversalLabel sequenceRef;

		public int getTrackId() {
			return trackId;
		}

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x4801)) {
					checkState(t.size == 4, "expected size 4, was " + t.size);
					this.trackId = d.reader.readInt();
					continue;
				} else if (t.matches(0x4b01)) {
					checkState(t.size == 8, "expected size 8, was " + t.size);
					this.editRate = IntRational.of(d.reader.readInt(), d.reader.readInt());
					continue;
				} else if (t.matches(0x4803)) {
					checkState(t.size == 16, "expected size 16, was " + t.size);
					this.sequenceRef = UniversalLabel.read(d.reader);
					continue;
				} else if (t.matches(0x4804)) {
					checkState(t.size == 4, "expected size 4, was " + t.size);
					this.trackNumber = d.reader.readInt();
					continue;
				}
				// not interpreted: skip the value
				d.reader.readBytes(t.size);
			}
			return this;
		}

		public String toString() {
			return "Track{trackId=" + trackId + ", trackNumber=" + trackNumber + ", editRate=" + editRate + ", sequenceRef=" + sequenceRef + ", klvPacket=" + getKlvPacket()+ "}";
		}
		
	}

	/**
	 * Sequence set: duration, data definition and a batch of structural component references.
	 */
	public static class Sequence extends InstancePacket {

		private long duration;
		private UniversalLabel[] structuralComponents;
		private UniversalLabel dataDefinitionUl;
		private UniversalLabel generationUid;


		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x0102)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.generationUid = UniversalLabel.read(d.reader);
					continue;
				} if (t.matches(0x0201)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.dataDefinitionUl = UniversalLabel.read(d.reader);
					continue;
				} else if (t.matches(0x0202)) {
					checkState(t.size == 8, "expected size 8, was " + t.size);
					this.duration = d.reader.readLong();
					continue;
				} else if (t.matches(0x3c0a)) {
					checkState(t.size == 16, "expected size 16, was " + t.size);
					setInstanceUid(UniversalLabel.read(d.reader));
					continue;
				} else if (t.matches(0x1001)) {
					int count = d.reader.readInt();
					int size = d.reader.readInt();
					checkState(size == 16, "expected size 16, was " + size);
					checkArrayCount(d, count, 16);
					this.structuralComponents = new UniversalLabel[count];
					for (int i=0; i < count; i++) {
						this.structuralComponents[i] = UniversalLabel.read(d.reader);
					}
					continue;
				}
				throw new IllegalStateException("unknown tag " + t);
			}
	 		return this;
		}

		public String toString() {
			return "Sequence{duration=" + duration + ", uid=" + instanceUid + ", generationUID=" + generationUid + ", structuralComponents=" + Arrays.toString(structuralComponents) + ", dataDefinitionUL=" + dataDefinitionUl + ", klvPacket=" + getKlvPacket() + "}";
		}
	}
	
	/**
	 * Timecode set; as in SourceClip, tag 0x3C0A is read without a size check.
	 */
	public static class Timecode extends InstancePacket {
		private UniversalLabel dataDefinitionUid;
		private UniversalLabel generationUid;
		private long startFrame;
		private int timecodeBase;
		private long duration;
		private boolean dropFrame;
		
		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x0102)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.generationUid = UniversalLabel.read(d.reader);
					continue;
				} else if (t.matches(0x0201)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.dataDefinitionUid = UniversalLabel.read(d.reader);
					continue;
				} else if (t.matches(0x0202)) {
					checkState(t.size == 8, "expected size 8, was " + t.size);
					this.duration = d.reader.readLong();
					continue;
				} else if (t.matches(0x1501)) {
					checkState(t.size==8, "expected size 8, was " + t.size);
					this.startFrame = d.reader.readLong();
					continue;
				} else if (t.matches(0x1502)) {
					checkState(t.size==2, "expected size 2, was " + t.size);
					this.timecodeBase = d.reader.readUnsignedShort();
					continue;
				} else if (t.matches(0x1503)) {
					checkState(t.size==1, "expected size 1, was " + t.size);
					// Any nonzero byte counts as drop frame.
					this.dropFrame = d.reader.readByte() != 0;
					continue;
				} else if (t.matches(0x3c0a)) {
					setInstanceUid(UniversalLabel.read(d.reader));
					continue;
				} 
				throw new IllegalStateException("unknown tag " + t);
			}
		return this;

		}

		public String toString() {
			return "Timecode{uid=" + instanceUid + ", generationUID=" + generationUid + ", startFrame=" + startFrame + ", timecodeBase=" + timecodeBase + ", duration=" + duration + ", dropFrame=" + dropFrame + ", dataDefinitionUID=" + dataDefinitionUid + ", klvPacket=" + getKlvPacket() + "}";
		}
	}

	/**
	 * Base of a chain of descriptor sets: parse reads each tag header and calls parseTag, and
	 * subclasses override parseTag to handle their own tags and pass the rest to super, so the
	 * most derived class is asked first. Tags no level handles reach dumpUninterpreted, which
	 * prints and skips them instead of failing.
	 */
	public abstract static class GenericDescriptor extends InstancePacket implements HasLinkedTrackId {
		protected int linkedTrackId;
		protected FrameRate frameRate;
		protected long containerDuration;
		protected UniversalLabel essenceContainerUl;
		protected UniversalLabel codec;

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			// getKlvPacket() is the packet just bound, so this is the same end position as
			// d.offset + d.getTotalSize().
			while (d.reader.getBytePosition() < d.offset + getKlvPacket().getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				parseTag(d, t);
			}
			return this;
		}

		protected void parseTag(KlvPacket d, KlvTag t) {
			if (t.matches(0x3001)) {
				checkState(t.size == 8, "expected size 8, was " + t.size);
				this.frameRate=FrameRate.of2(d.reader.readInt(), d.reader.readInt());
			} else if (t.matches(0x3002)) {
				checkState(t.size == 8, "expected size 8, was " + t.size);
				this.containerDuration = d.reader.readLong();
			} else if (t.matches(0x3004)) {
				checkState(t.size == 16, "expected size 16, was " + t.size);
				this.essenceContainerUl = UniversalLabel.read(d.reader);
			} else if (t.matches(0x3005)) {
				checkState(t.size == 16, "expected size 16, was " + t.size);
				this.codec = UniversalLabel.read(d.reader);
			} else if (t.matches(0x3006)) {
				checkState(t.size == 4, "expected size 4, was " + t.size);
				this.linkedTrackId = d.reader.readInt();
			} else if (t.matches(0x3c0a)) {
				setInstanceUid(UniversalLabel.read(d.reader));
			} else {
				dumpUninterpreted(d, t);
			}
		}
		public String toString() {
			return getClass().getSimpleName() + "{uid=" + instanceUid + ", linkedTrackID=" + linkedTrackId + ", containerDuration=" + containerDuration + ", frameRate=" + frameRate + ", codec=" + codec + ", essenceContainerUL=" + essenceContainerUl + ", klvPacket=" + getKlvPacket() + "}";
		}
		@Override
		public int getLinkedTrackId() {
			return linkedTrackId;
		}
	}

	/**
	 * Audio descriptor. audioSamplingRate starts at 48000/1 and keeps that value when tag 0x3d03
	 * is absent; the single-byte fields keep whatever readByte returns.
	 */
	public static class AES3AudioDescriptor extends GenericDescriptor {
		
		protected IntRational audioSamplingRate=IntRational.of(48000,1);
		protected boolean lockedFrameSize;
		protected int audioRefLevel;
		protected int channelCount;
		protected int dialNorm;

		protected int quantizationBits;
		protected int dialNormValue;
		protected UniversalLabel soundEssenceCompression;

		@Override
		protected void parseTag(KlvPacket d, KlvTag t) {
			if (t.matches(0x3d01)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.quantizationBits= d.reader.readInt();
			} else if (t.matches(0x3d02)) {
				checkState(t.size==1, "expected size 1, was " + t.size);
				this.lockedFrameSize = d.reader.readByte() != 0;
			} else if (t.matches(0x3d03)) {
				checkState(t.size ==8, "expected size 8, was " + t.size);
				this.audioSamplingRate = IntRational.of(d.reader.readInt(), d.reader.readInt());
			} else if (t.matches(0x3d04)) {
				checkState(t.size==1, "expected size 1, was " + t.size);
				this.audioRefLevel = d.reader.readByte();
			} else if (t.matches(0x3d05)) {
				checkState(t.size ==1, "expected size 1, was " + t.size);
				this.dialNorm = d.reader.readByte();
			} else if (t.matches(0x3d06)) {
				checkState(t.size==16, "expected size 16, was " + t.size);
				this.soundEssenceCompression = UniversalLabel.read(d.reader);
			} else if (t.matches(0x3d07)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.channelCount = d.reader.readInt();
			} else if (t.matches(0x3d0c)) {
				checkState(t.size==1, "expected size 1, was " + t.size);
				this.dialNormValue = d.reader.readByte();
			} else {
				super.parseTag(d, t);
			}
		}

		public String toString() {
			return "AES3AudioEssenceDescriptor{uid=" + instanceUid + ", audioRefLevel=" + audioRefLevel + ", sampleRate=" + frameRate + ", containerDuration=" + containerDuration + ", essenceContainer=" + essenceContainerUl + ", codec=" + codec + ", lockedFrameSize=" + lockedFrameSize + ", quantizationBits=" + quantizationBits + ", channelCount=" + channelCount + ", audioSamplingRate=" + audioSamplingRate + ", dialNorm=" + this.dialNormValue + ", linkedTrackID=" + linkedTrackId + ", soundEssenceCompression=" + soundEssenceCompression + ", klvPacket=" + getKlvPacket() + "}";
		}

	}

	/**
	 * Picture descriptor with sizes, offsets, layout, aspect ratio and coding labels.
	 * sampledXOffset, sampledYOffset, alphaTransparency and fieldDominance stay 0 when their tags
	 * are absent.
	 */
	public static class PictureDescriptor extends GenericDescriptor {

		
		protected int frameLayout;
		protected int storedWidth;
		protected int width;
		protected int height;
		protected int storedHeight;
		protected int sampledWidth;
		protected int sampledHeight;
		protected int sampledXOffset=0;
		protected int sampledYOffset=0;
		protected int displayXOffset;
		protected int displayYOffset;

		protected int displayWidth;
		protected int displayHeight;
		protected int activeHeight;
		protected AspectRatio aspectRatio;
		protected ActiveFormatDescriptor activeFormatDescriptor;
		protected byte[] videoLineMap;
			
		protected int alphaTransparency=0;
		protected UniversalLabel alternateCodingUl;
		protected int fieldDominance = 0;
		protected int scanLines;
		protected int captureWidth;
		protected int captureHeight;
		protected UniversalLabel essenceCodingUl;

		protected Codec2 essenceCodec;

		@Override
		protected void parseTag(KlvPacket d, KlvTag t) {
			if (t.matches(0x3201)) {
				checkState(t.size==16, "expected size 16, was " + t.size);
				this.essenceCodingUl = UniversalLabel.read(d.reader);
				// The coding label is also resolved against the codecs list; essenceCodec stays
				// null when no prefix matches, which toString shows as UNKNOWN.
				this.essenceCodec = lookupCodec(this.essenceCodingUl);
			} else if (t.matches(0x3202)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.height = d.reader.readInt();
			} else if (t.matches(0x3203)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.width = d.reader.readInt();
			} else if (t.matches(0x3204)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.sampledHeight = d.reader.readInt();
			} else if (t.matches(0x3205)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.sampledWidth = d.reader.readInt();
			} else if (t.matches(0x3206)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.sampledXOffset = d.reader.readInt();
			} else if (t.matches(0x3207)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.sampledYOffset = d.reader.readInt();
			} else if (t.matches(0x3208)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.displayHeight = d.reader.readInt();
			} else if (t.matches(0x3209)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.displayWidth = d.reader.readInt();
			} else if (t.matches(0x320a)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.displayXOffset = d.reader.readInt();
			} else if (t.matches(0x320b)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.displayYOffset = d.reader.readInt();
			} else if (t.matches(0x320c)) {
				checkState(t.size==1, "expected size 1, was " + t.size);
				this.storedWidth = d.reader.readByte();
			} else if (t.matches(0x3218)) {
				checkState(t.size==1, "expected size 1, was " + t.size);
				// fromCode accepts 0 to 15 only; any other byte makes the descriptor parse throw.
				this.activeFormatDescriptor = ActiveFormatDescriptor.fromCode(d.reader.readByte());
			} else if (t.matches(0x320d)) {
				// The video line map is kept raw at whatever size the tag declares.
				videoLineMap = d.reader.readBytes(t.size);
			} else if (t.matches(0x320e)) {
				checkState(t.size==8, "expected size 8, was " + t.size);
				this.aspectRatio = AspectRatio.of4(d.reader.readInt(), d.reader.readInt());
			} else if (t.matches(0x320f)) {
				checkState(t.size ==1, "expected size 1, was " + t.size);
				this.alphaTransparency = d.reader.readByte();	
			} else if (t.matches(0x3210)) {
				checkState(t.size==16, "expected size 16, was " + t.size);
				this.alternateCodingUl = UniversalLabel.read(d.reader);
			} else if (t.matches(0x3211)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.fieldDominance = d.reader.readInt();	
			} else if (t.matches(0x3212)) {
				checkState(t.size ==1, "expected size 1, was " + t.size);
				this.scanLines = d.reader.readByte();	
			} else if (t.matches(0x3213)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.captureWidth = d.reader.readInt();	
			} else if (t.matches(0x3214)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.captureHeight = d.reader.readInt();	
			} else if (t.matches(0x3215)) {
				checkState(t.size==1, "expected size 1, was " + t.size);
				this.frameLayout = d.reader.readByte();
			} else if (t.matches(0x3216)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.storedHeight = d.reader.readInt();
			} else if (t.matches(0x3217)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.activeHeight = d.reader.readInt();	
			} else {
				super.parseTag(d, t);
			}
		}
		
		public String toString() {
			return getClass().getSimpleName() + "{uid=" + instanceUid + ", linkedTrackID=" + linkedTrackId + ", essenceContainerUL=" + essenceContainerUl + (essenceCodec != null ? ", essenceCodec=" + essenceCodec : ", essenceCodec=UNKNOWN") + ", containerDuration=" + containerDuration + ", width=" + width + ", height=" + height + ", sampledWidth=" + sampledWidth + ", sampledHeight=" + sampledHeight + ", sampledXOffset=" + sampledXOffset + ", sampledYOffset=" + sampledYOffset + ", displayWidth=" + displayWidth + ", displayHeight=" + displayHeight + ", displayXOffset=" + displayXOffset + ", displayYOffset=" + displayYOffset + ", frameLayout=" + storedWidth + ", aspectRatio=" + aspectRatio +", activeFormatDescriptor=" + activeFormatDescriptor + ", frameRate=" + frameRate  + ", videoLineMap=" + hexDump(videoLineMap) + ", alphaTransparency=" + alphaTransparency + ", essenceCodingUL=" + essenceCodingUl + ", klvPacket=" + getKlvPacket() + "}";
		}

		// the first codec whose label is a prefix of the essence coding label wins
		private Codec2 lookupCodec(UniversalLabel label) {
			Codec2 ret = null;
			for (Pair<byte[], ? extends Codec2> c : codecs) {
				boolean match = true;
				// Compares as many bytes as the prefix holds against the 16-byte label; the method
				// returns null when no pair matches.
				for (int i = 0; i < c.first.length; i++) {
					if (c.first[i] != label.bytes[i]) {
						match = false;
						break;
					}
				}
				if (match) {
					ret = c.second;
					break;
				}
			}
			
			return ret;
		}
	} 

	/**
	 * Extended picture descriptor adding depth, subsampling, siting and reference levels; its
	 * parseTag runs before PictureDescriptor's.
	 */
	public static class ExtendedPictureDescriptor extends PictureDescriptor {

		protected int depth;
		protected int horizontalSubsampling;
		protected int verticalSubsampling;
		protected int sitingMode=0;
		protected boolean colorSiting;
		protected int componentBits;
		protected int blackRefLevel;
		protected int whiteRefLevel;
		protected int chromaRefLevel;

		@Override
		protected void parseTag(KlvPacket d, KlvTag t) {
			if (t.matches(0x3301)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.depth = d.reader.readInt();
			} else if (t.matches(0x3302)) {
				checkState(t.size==4, "expected size 4, was " + t.size);
				this.horizontalSubsampling = d.reader.readInt();
			} else if (t.matches(0x3303)) {
				checkState(t.size==1, "expected size 1, was " + t.size);
				this.sitingMode = d.reader.readByte();
			} else if (t.matches(0x3304)) {
				checkState(t.size ==4, "expected size 4, was " + t.size);
				this.blackRefLevel = d.reader.readInt();
			} else if (t.matches(0x3305)) {
				checkState(t.size ==4, "expected size 4, was " + t.size);
				this.whiteRefLevel = d.reader.readInt();
			} else if (t.matches(0x3306)) {
				checkState(t.size ==4, "expected size 4, was " + t.size);
				this.chromaRefLevel = d.reader.readInt();
			} else if (t.matches(0x3307)) {
				checkState(t.size ==2, "expected size 2, was " + t.size);
				this.componentBits = d.reader.readUnsignedShort();
			} else if (t.matches(0x3308)) {
				checkState(t.size ==4, "expected size 4, was " + t.size);
				this.verticalSubsampling = d.reader.readInt();
			} else if (t.matches(0x330B)) {
				checkState(t.size ==1, "expected size 1, was " + t.size);
				this.colorSiting = d.reader.readByte() != 0;	
			} else {
				super.parseTag(d, t);				
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "{uid=" + instanceUid + ", linkedTrackID=" + linkedTrackId + ", essenceContainerUL=" + essenceContainerUl + (essenceCodec != null ? ", essenceCodec=" + essenceCodec : ", essenceCodec=UNKNOWN") + ", containerDuration=" + containerDuration + ", width=" + width + ", height=" + height + ", sampledWidth=" + sampledWidth + ", sampledHeight=" + sampledHeight + ", sampledXOffset=" + sampledXOffset + ", sampledYOffset=" + sampledYOffset + ", displayWidth=" + displayWidth + ", displayHeight=" + displayHeight + ", displayXOffset=" + displayXOffset + ", displayYOffset=" + displayYOffset + ", depth=" + depth + ", horizontalSubsampling=" +this.horizontalSubsampling + ", verticalSubsampling=" + verticalSubsampling + ", frameLayout=" + storedWidth + ", aspectRatio=" + aspectRatio +", activeFormatDescriptor=" + activeFormatDescriptor + ", frameRate=" + frameRate  + ", videoLineMap=" + hexDump(videoLineMap) + ", alphaTransparency=" + alphaTransparency + ", essenceCodingUL=" + essenceCodingUl + ", colorSiting=" + sitingMode + ", blackRefLevel=" + blackRefLevel + ", klvPacket=" + getKlvPacket() + "}";
		}
		
	} 
	
	/**
	 * Picture descriptor that also keeps dynamic tags. Tags from 0x8000 up are captured raw before
	 * any other lookup, so none of them reaches the inherited handlers; 0x321a is kept raw as
	 * well.
	 */
	public static class DynamicTagPictureDescriptor extends ExtendedPictureDescriptor {
		
		private Map<KlvTag, byte[]> dynamicTags = new HashMap<>();
		private byte[] rawVideoLineMap;

		/**
		 * Returns the field itself, so callers see and can change the parsed map.
		 */
		Map<KlvTag, byte[]> getDynamicTags() {
			return dynamicTags;
		}

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + getKlvPacket().getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				parseTag(d, t);
			}
			return this;
		}

		@Override
		protected void parseTag(KlvPacket d, KlvTag t) {
			if (isDynamicTag(t)) {
				readDynamicTag(d.reader, t);
			} else if (t.matches(0x321a)) {
				this.rawVideoLineMap = d.reader.readBytes(t.size);
			} else {
				super.parseTag(d, t);				
			}
		}

		// content of dynamic tags is kept raw, keyed by its tag
		private void readDynamicTag(BitReader d, KlvTag t) {
			// Reads exactly the declared size; example: tag 0x8001 with size 3 stores three bytes
			// under that KlvTag instance.
			byte[] b = new byte[t.size];
			d.fillBytes(b);
			this.dynamicTags.put(t, b);
		}

		private boolean isDynamicTag(KlvTag t) {
			// Tags are unsigned 16-bit values, so the upper half, 0x8000 to 0xFFFF, counts as
			// dynamic.
			return t.tag >= 0x8000;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "{uid=" + instanceUid + ", linkedTrackID=" + linkedTrackId + ", essenceContainerUL=" + essenceContainerUl + (essenceCodec != null ? ", essenceCodec=" + essenceCodec : ", essenceCodec=UNKNOWN") + ", containerDuration=" + containerDuration + ", width=" + width + ", height=" + height + ", sampledWidth=" + sampledWidth + ", sampledHeight=" + sampledHeight + ", sampledXOffset=" + sampledXOffset + ", sampledYOffset=" + sampledYOffset + ", displayWidth=" + displayWidth + ", displayHeight=" + displayHeight + ", displayXOffset=" + displayXOffset + ", displayYOffset=" + displayYOffset + ", depth=" + depth + ", horizontalSubsampling=" +this.horizontalSubsampling + ", verticalSubsampling=" + verticalSubsampling + ", frameLayout=" + storedWidth + ", aspectRatio=" + aspectRatio +", activeFormatDescriptor=" + activeFormatDescriptor + ", frameRate=" + frameRate  + ", videoLineMap=" + hexDump(videoLineMap) + ", alphaTransparency=" + alphaTransparency + ", essenceCodingUL=" + essenceCodingUl + ", colorSiting=" + sitingMode + ", blackRefLevel=" + blackRefLevel + ", dynamicTags=" + formatDynamicTags(dynamicTags) + ", klvPacket=" + getKlvPacket() + "}";
		}

		private String formatDynamicTags(Map<KlvTag, byte[]> dynamicTags) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<KlvTag, byte[]> e : dynamicTags.entrySet()) {
				sb.append(e.getKey()).append("=[").append(hexDump(e.getValue())).append("] ");
			}
			return sb .append("}").toString();
		}

	}

	/**
	 * Descriptor holding a batch of sub-descriptor references; as with Preface's scheme batch, the
	 * element size is checked only for a non-empty batch.
	 */
	public static class MultipleDescriptor extends GenericDescriptor {

		private UniversalLabel[] subDescriptorUids;

		@Override
		protected void parseTag(KlvPacket d, KlvTag t) {
			if (t.matches(0x3f01)) {
				int count = d.reader.readInt();
				int size = d.reader.readInt();
				checkArrayCount(d, count, 16);
				this.subDescriptorUids = new UniversalLabel[count];
				if (count > 0) {
					checkState(size == 16, "expected 16, was " + size);
					for (int i = 0; i < count; i++) {
						this.subDescriptorUids[i] = UniversalLabel.read(d.reader);
					}
				}
			} else {
				super.parseTag(d, t);
			}
		}

		public String toString() {
			return "MultipleDescriptor{uid=" + instanceUid + ", frameRate=" + frameRate + ", containerDuration=" + containerDuration + ", essenceContainer=" + essenceContainerUl + ", subDescriptorUIDs=" + Arrays.toString(subDescriptorUids) + ", klvPacket=" + getKlvPacket() + "}";
		}
	}

	/**
	 * The three partition classes share PartitionPack.decode; the kind is taken from key byte 13,
	 * not from which class the table chose.
	 */
	public static class HeaderPartitionPack extends PartitionPack {
	}

	public static class BodyPartitionPack extends PartitionPack {
	}

	public static class FooterPartitionPack extends PartitionPack {
	}

	/**
	 * Essence container data set linking a package to container and index stream ids.
	 */
	public static class EssenceContainerData extends InstancePacket {

		private Umid linkedPackageUid;
		private int indexSid;
		private int containerSid;

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x2701)) {
					checkState(t.size ==32, "expected size 32, was " + t.size);
					this.linkedPackageUid = Umid.read(d.reader);
				} else if (t.matches(0x3c0a)) {
					checkState(t.size ==16, "expected size 16, was " + t.size);
					setInstanceUid(UniversalLabel.read(d.reader));
				} else if (t.matches(0x3f06)) {
					checkState(t.size ==4, "expected size 4, was " + t.size);
					this.containerSid = d.reader.readInt();
				} else if (t.matches(0x3f07)) {
					checkState(t.size ==4, "expected size 4, was " + t.size);
					this.indexSid = d.reader.readInt();
				} else {
					throw new IllegalStateException("unknown tag " + t);
				}

			}
			return this;
		}

		public String toString() {
			return "EssenceContainerData{uid=" + instanceUid + ", linkedPackageUID=" + linkedPackageUid + "" + indexSid + ", indexSID=" + containerSid + ", klvPacket=" + getKlvPacket() + "}";
		}
	}

	/**
	 * Partition index: the value is read as 12-byte entries of a four-byte stream id and an
	 * eight-byte offset. The loop subtracts 12 before testing, so it stops once 12 or fewer bytes
	 * are left: with length 28 it reads after 16 and after 4, then -8 ends it, giving two entries
	 * and four unread bytes.
	 */
	public static class RandomIndexPack extends BasePacket {

		private List<Pair<Integer, Long>> entries = new ArrayList<>();

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			long bytesLeft = d.length;
			while ((bytesLeft -= 12) > 0) {
				int bodySid = d.reader.readInt();
				long partitionOffset = d.reader.readLong();
				entries.add(Pair.of(bodySid, partitionOffset));
			}
			return this;
		}
		
		public String toString() {
			return "RandomIndexPack{randomIndex=" + entries + ", klvPacket=" + getKlvPacket() + "}";
		}

	}

	/**
	 * Partition pack: decode reads its fixed-layout value; the header, body and footer classes
	 * only inherit it.
	 */
	public static class PartitionPack extends BasePacket {

		private String typeName;
		private int majorVersion;
		private int minorVersion;
		private int kagSize;
		private long partition;
		private long prevPartition;
		private long footerPartition;
		private long headerByteCount;
		private long indexByteCount;
		private int indexSid;
		private long bodyOffset;
		private int bodySid;
		private OperationalPattern operationalPattern;
		private int essenceContainerCount;
		private String statusText;

		public OperationalPattern getOperationalPattern() {
			return this.operationalPattern;
		}

		public String getStatusText() {
			return statusText;
		}

		public int getKagSize() {
			return kagSize;
		}

		public int getMajorVersion() {
			return majorVersion;
		}

		public int getMinorVersion() {
			return minorVersion;
		}

		public PartitionPack decode(KlvPacket d) {
			bind(d);

			// Key byte 13 picks the kind, 2, 3 or 4. Any other value marks it UNKNOWN and returns
			// before the value is read.
			if (d.key[13] == 0x02) {
				typeName = "Header";
			} else if (d.key[13] == 0x03) {
				typeName = "BodyPartition";
			} else if (d.key[13] == 0x04) {
				typeName = "Footer";
			} else {
				typeName = "UNKNOWN";
				return this;
			}

			// Key byte 14 gives the status, 1 to 4; other values only set the text to unknown.
			if (d.key[14] == 0x01) {
				statusText = "Open and Incomplete";
			} else if (d.key[14] == 0x02) {
				statusText = "Closed and Incomplete";
			} else if (d.key[14] == 0x03) {
				statusText = "Open and Complete";
			} else if (d.key[14] == 0x04) {
				statusText = "Closed and Complete";
			} else {
				statusText = "unknown";
			}
			
			// A kind-4 pack must carry status 2 or 4, else an IllegalStateException follows.
			if (d.key[13] == 0x04) {
				checkState(d.key[14] == 2 || d.key[14] == 4,
						"Header partition pack is not closed");
			}

			// Fields are read back to back in this order: 2 + 2 + 4 + 5×8 + 4 + 8 + 4 + 16 + 4 =
			// 84 bytes, up to and including the essence container count; nothing after the count
			// is read.
			this.majorVersion = d.reader.readUnsignedShort();
			this.minorVersion = d.reader.readUnsignedShort();
			this.kagSize = d.reader.readInt();
			this.partition = d.reader.readLong();
			this.prevPartition = d.reader.readLong();
			this.footerPartition = d.reader.readLong();
			this.headerByteCount = d.reader.readLong();
			this.indexByteCount = d.reader.readLong();
			this.indexSid = d.reader.readInt();
			this.bodyOffset = d.reader.readLong();
			this.bodySid = d.reader.readInt();
			this.operationalPattern = OperationalPattern.read(d.reader);
			this.essenceContainerCount = d.reader.readInt();

			// Fails when those 84 bytes reached past the packet end, that is for a value shorter
			// than 84 bytes.
			checkState(d.reader.getBytePosition() <= d.offset + d.getTotalSize(), "overread buffer");
			return this;
		}

		public String toString() {
			return "PartitionPack{type='" + this.typeName
					+ "', status='" + statusText +
					"', majorVersion=" + majorVersion +
					", minorVersion=" + minorVersion + "" + kagSize + ", partition=" + partition + ", prevPartition=" + prevPartition + ", footerPartition=" + footerPartition + ", headerByteCount=" + headerByteCount + ", indexByteCount=" + indexByteCount + ", indexSid=" + indexSid + ", bodyOffset=" + bodyOffset + "" + bodySid + "" + operationalPattern + ", numEssenceContainer=" + essenceContainerCount + ", klvPacket=" + getKlvPacket() + "}";
		}

		@Override
		public Packet parse(KlvPacket d) {
			return decode(d);
		}

	}

	/**
	 * Index table segment. decode differs from the other sets: it notes where each value starts
	 * and afterwards skips any bytes the handlers left, so unknown tags and partly read values are
	 * stepped over rather than rejected.
	 */
	public static class IndexTableSegment extends InstancePacket {

		private IntRational editRate;
		private long indexStartPosition;
		private long indexDuration;
		private int editUnitByteCount=0;
		private int indexSid;
		private int bodySid;
		private int sliceCount=0;
		private int posTableCount=0;

		
		/**
		 * One index entry: two signed offset bytes, a flag byte, an eight-byte value, then one int
		 * per slice and one rational per position-table entry, so its length depends on the
		 * segment's counts.
		 */
		private static class IndexEntry {
			private byte temporalOffsetEntry;
			private byte keyframeOffset;
			private int flags;
			private long val;
			private int[] sliceOffsets;
			private IntRational[] posTable;

			/**
			 * The entry's length follows from sliceCount and posTableCount: with 2 slices and 1
			 * position entry it is 11 + 2×4 + 1×8 = 27 bytes.
			 */
			public static IndexEntry read(BitReader d, long size, int sliceCount, int posTableCount) {
				IndexEntry entry = new IndexEntry();
				entry.temporalOffsetEntry = (byte)d.readByte();
				entry.keyframeOffset = (byte)d.readByte();
				entry.flags = d.readByte();
				entry.val = d.readLong();
				entry.sliceOffsets = readSliceOffsets(d, sliceCount);
				entry.posTable = readPosTable(d, posTableCount);
				 
				return entry;
			}

			private static IntRational[] readPosTable(BitReader d, int posTableCount) {
				IntRational[] posTable = new IntRational[posTableCount];
				for (int i = 0; i < posTableCount ; i++) {
					// Each position entry is two consecutive ints passed to IntRational.of.
					posTable[i] = IntRational.of(d.readInt(), d.readInt());
				}
				return posTable;
			}

			private static int[] readSliceOffsets(BitReader d, int sliceCount) {
				int[] sliceOffsets = new int[sliceCount];
				for (int i =0; i < sliceCount; i++) {
					sliceOffsets[i] = d.readInt();					
				}
				return sliceOffsets;
			}
			
			@Override
			public String toString() {
				return "IndexEntry{"
						+ "temporalOffsetEntry=" + temporalOffsetEntry
						+ ", keyframeOffset=" + keyframeOffset 
						+ ", flags=" + flags 
						+ ", val=" + Long.toHexString(val)
						+ ", sliceOffsets=" + Arrays.toString(sliceOffsets)
						+ ", posTable=" + Arrays.toString(posTable)
						+  '}';
			}

			public String format() {
				return Joiner.on(' ').join(temporalOffsetEntry, keyframeOffset, describeFlags(flags), Long.toHexString(val), Arrays.toString(sliceOffsets), Arrays.toString(posTable));
			}

			/**
			 * Tests bit 0x80, bit 0x40 and the two low bits, which form one of four cases, and
			 * appends text for each.
			 */
			private String describeFlags(int flags) {
				String res = "";
				if ((flags & 0x80) != 0) {
					res += "";
				} 
				if ((flags & 0x40) != 0) {
					res += "";
				}
				
				int test = flags & 0x3;
				
				if (test == 0) {
					res += "";
				} else if (test == 2) {
					res += "";
				}  else if (test == 1) {
					res += "";
				} else if (test == 3) {
					res += "";
				} 
				
				return res;
				
			}
		}

		private IndexEntry[] indexEntries;


		/**
		 * Delta entry: two signed bytes and an int, six bytes in all.
		 */
		private static class DeltaEntry {

			private byte posTableIndex;
			private byte slice;
			private int elementDelta;

			public static DeltaEntry read(BitReader d, long size) {
				DeltaEntry entry = new DeltaEntry();
				entry.posTableIndex = (byte) d.readByte();
				entry.slice = (byte) d.readByte();
				entry.elementDelta = d.readInt();
				return entry;
			}
			
			@Override
			public String toString() {
				return "DeltaEntry{"
						+ "posTableIndex=" + posTableIndex 
						+ ", slice=" + slice 
						+ ", elementDelta=" + elementDelta 
						+ '}';
			}
			
			public String format() {
				return Joiner.on(' ').join(posTableIndex, slice, elementDelta);
			}
		}

		private DeltaEntry[] deltaEntries;
		


		public IndexTableSegment decode(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				// Position right after the tag header; used below to skip to the end of this
				// value.
				long valueStart = d.reader.getBytePosition();
				if (t.matches(0x3c0a)) {
					setInstanceUid(UniversalLabel.read(d.reader));
				}
 				if (t.matches(0x3f0a)) {
 					// Entries are read with the slice and position counts known at this point, so
 					// tags 0x3f08 and 0x3f0e must come before 0x3f0a for entries to be read at the
 					// right length. 11 bytes, an entry without slices or positions, is the minimum
 					// checked per entry.
 					int entryCount = d.reader.readInt();
					int entrySize = d.reader.readInt();
					checkArrayCount(d, entryCount, 11);
					this.indexEntries = new IndexEntry[entryCount];
					for (int i = 0; i < entryCount; i++) {
						this.indexEntries[i] = IndexEntry.read(d.reader, entrySize, sliceCount, posTableCount);
					}
				}
				if (t.matches(0x3f0b)) {			
					checkState(t.size == 8, "expected size of 8, was " + t.size);
					this.editRate = IntRational.of(d.reader.readInt(), d.reader.readInt());
				}				
				if (t.matches(0x3f0c)) {
					checkState(t.size == 8, "expected size of 8, was " + t.size);
					this.indexStartPosition = d.reader.readLong();
				}
				if (t.matches(0x3f0d)) {
					checkState(t.size == 8, "expected size of 8, was " + t.size);
					this.indexDuration = d.reader.readLong();
				}
				 if (t.matches(0x3f05)) {
					checkState(t.size==4, "expected size of 4, was " + t.size);
					this.editUnitByteCount = d.reader.readInt();
				} else if (t.matches(0x3f06)) {
					checkState(t.size==4, "expected size of 4, was " + t.size);
					this.indexSid = d.reader.readInt();
				} else if (t.matches(0x3f07)) {
					checkState(t.size==4, "expected size of 4, was " + t.size);
					this.bodySid = d.reader.readInt();
				} else if (t.matches(0x3f08)) {
					checkState(t.size==1, "expected size of 1, was " + t.size);
					// The counts stored here size every index entry read after them.
					this.sliceCount = d.reader.readByte();
				} else if (t.matches(0x3f0e)) {
					checkState(t.size==1, "expected size of 1, was " + t.size);
					this.posTableCount = d.reader.readByte();
				} else if (t.matches(0x3f09)) {
					int deltaEntryCount = d.reader.readInt();
					int entrySize = d.reader.readInt();
					// Six bytes per delta entry: two bytes and an int.
					checkArrayCount(d, deltaEntryCount, 6);
					this.deltaEntries = new DeltaEntry[deltaEntryCount];
					for (int i = 0; i < deltaEntryCount; i++) {
						this.deltaEntries[i] = DeltaEntry.read(d.reader, entrySize);
					}
				} 
				// Skips what the handler left of the value; example: an unknown tag of size 5 has
				// all 5 bytes skipped, a 0x3f0b tag of size 8 none. If a handler read more than
				// the size, nothing is skipped.
				while (d.reader.getBytePosition() < valueStart + t.size) {
					d.reader.readByte();
				}
			}
			return this;
			
		}

		public IntRational getEditRate() {
			return editRate;
		}

		public long getIndexDuration() {
			return indexDuration;
		}

		/**
		 * Lists the segment fields, then one line per index entry and per delta entry via
		 * format(); each entry section appears only when its array was read.
		 */
		public String toString() {
			return "IndexSegment{"
					+ "uid=" + instanceUid +
					", editRate=" + editRate +
					", indexStartPosition=" + indexStartPosition +
					", indexDuration=" + indexDuration +
					", editUnitByteCount=" + editUnitByteCount +
					", indexSid=" + indexSid + "" +
					bodySid +
					", sliceCount=" + sliceCount +
					", posTableCount=" + posTableCount +
					", klvPacket=" + getKlvPacket() +
					'}'
					+"\nIndexEntries:\n"
					+ ((indexEntries != null) ? Joiner.on('\n').join(Iterables.transform(Arrays.asList(indexEntries), new Function<IndexEntry, String>(){

				@Override
				public String apply(IndexEntry input) {
					return input.format();
				};
			} )) : "")
					+ (deltaEntries != null ? "\nDeltaEntries:\n" + Joiner.on('\n').join(Iterables.transform(Arrays.asList(deltaEntries), new Function<DeltaEntry, String>(){

						@Override
						public String apply(DeltaEntry input) {
							return input.format();
						};
					} )) : "");
		}

		@Override
		public Packet parse(KlvPacket d) {
			return decode(d);
		}

	}

	/**
	 * Descriptive metadata sequence set with data definition and framework labels.
	 */
	public static class DmSequence extends InstancePacket {

		private UniversalLabel dataDefinitionUl;
		private UniversalLabel dmFramework;

		public DmSequence decode(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x0201)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.dataDefinitionUl = UniversalLabel.read(d.reader);
					continue;
				} if (t.matches(0x3c0a)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					setInstanceUid(UniversalLabel.read(d.reader));
					continue;
				} if (t.matches(0x6101)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.dmFramework = UniversalLabel.read(d.reader);
					continue;
				}
				throw new IllegalStateException("unknown tag " + t);
			}
			return this;
		}

		public String toString() {
			return "DMSequence{uid=" + instanceUid + ", dataDefinitionUL=" + dataDefinitionUl + ", dmFramework=" + dmFramework + ", klvPacket=" + getKlvPacket() + "}";
		}

		@Override
		public Packet parse(KlvPacket d) {
			return decode(d);
		}

	}

	/**
	 * Static track set: like Track but with an instance label, and unknown tags throw.
	 */
	public static class StaticTrack extends InstancePacket {

		private int trackId;
		private int trackNumber;
		private UniversalLabel sequenceRef;

		public StaticTrack decode(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag t = KlvTag.read(d.reader);
				if (t.matches(0x3c0a)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					setInstanceUid(UniversalLabel.read(d.reader));
				} else if (t.matches(0x4801)) {
					checkState(t.size==4, "expected size 4, was " + t.size);
					this.trackId = d.reader.readInt();
				} else if (t.matches(0x4803)) {
					checkState(t.size==16, "expected size 16, was " + t.size);
					this.sequenceRef = UniversalLabel.read(d.reader);
				} else if (t.matches(0x4804)) {
					checkState(t.size==4, "expected size 4, was " + t.size);
					this.trackNumber = d.reader.readInt();
				} else {
					throw new IllegalStateException("unknown tag " + t);
				}
			}
			return this;
		}

		public String toString() {
			return "StaticTrack{uid=" + instanceUid + ", trackId=" + trackId + ", trackNumber=" + trackNumber + ", sequenceRef=" + sequenceRef + ", klvPacket=" + getKlvPacket() + "}";
		}

		@Override
		public Packet parse(KlvPacket d) {
			return decode(d);
		}

	}

	/**
	 * Essence packet kept as a header only: the value is not read, and parseBuffer steps over it
	 * by the packet's total size.
	 */
	public static class EssenceElement extends BasePacket {

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			return this;
		}
		
		public String toString() {
			return "EssenceElement{klvPacket=" + getKlvPacket() + "}";
		}
	} 

	/**
	 * Keeps the whole value as raw bytes; the length is cast to int for the read.
	 */
	public static class SystemItem extends BasePacket {

		private byte[] content;

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			this.content = d.reader.readBytes((int) d.length);
			return this;
		}

		public String toString() {
			return "SystemItem{content=" + hexDump(content) + ", klvPacket=" + getKlvPacket() + "}";
		}
	}

	
	/**
	 * Wave audio descriptor: adds block alignment, average byte rate and two raw channel status
	 * fields before falling back to the AES3 tags.
	 */
	public static class WaveAudioDescriptor extends AES3AudioDescriptor {

		private int sampleblockAlignment;
		private int avgBytesPerSecond;
		private byte[] channelStatusMode;
		private byte[] fixedChannelStatusData;

		@Override
		protected void parseTag(KlvPacket d, KlvTag t) {
			if (t.matches(0x3d09)) {
				checkState(t.size == 4, "expected size 4, was " + t.size);				
				this.avgBytesPerSecond = d.reader.readInt();
			} else if (t.matches(0x3d0a)) {
				checkState(t.size==2, "expected size 2, was " + t.size);
				this.sampleblockAlignment = d.reader.readUnsignedShort();
			} else if (t.matches(0x3d10)) {
				this.channelStatusMode = d.reader.readBytes(t.size);
			} else if (t.matches(0x3d11)) {
				this.fixedChannelStatusData = d.reader.readBytes(t.size);
			} else {
				super.parseTag(d, t);
			}
		}

		public String toString() {
			return "AES3AudioEssenceDescriptor{uid=" + instanceUid + ", audioRefLevel=" + audioRefLevel + ", sampleRate=" + frameRate + ", containerDuration=" + containerDuration + ", essenceContainer=" + essenceContainerUl + ", codec=" + codec + ", lockedFrameSize=" + lockedFrameSize + ", quantizationBits=" + quantizationBits + ", channelCount=" + channelCount + ", audioSamplingRate=" + audioSamplingRate + ", sampleblockAlignment=" + sampleblockAlignment + ", avgBytesPerSecond=" + avgBytesPerSecond + ", dialNorm=" + dialNormValue + ", channelStatusMode=" + hexDump(channelStatusMode) + ", fixedChannelStatusData=" + hexDump(fixedChannelStatusData) + ", linkedTrackID=" + linkedTrackId + ", soundEssenceCompression=" + soundEssenceCompression + ", klvPacket=" + getKlvPacket() + "}";
		}
	}

	/**
	 * Key and class pair used by the table; the class is instantiated once for each matching
	 * packet.
	 */
	private static class PacketType {

		private final byte[] key;
		private final Class<? extends BasePacket> packetClass;

		public PacketType(byte[] key, Class<? extends BasePacket> packetClass) {
			this.key = key;
			this.packetClass = packetClass;
		}

	}

	/**
	 * Identification set stored as a string map. Inside the switch, continue resumes the while
	 * loop; a tag with no case drops out of the switch and throws.
	 */
	public static class IdentificationMetadata extends BasePacket {

		private Map<String, String> metadataDict = new HashMap<>();

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			while (d.reader.getBytePosition() < d.offset + d.getTotalSize()) {
				KlvTag tag = KlvTag.read(d.reader);
				switch (tag.tag) {
				case 0x3c01:
					metadataDict.put("company_name", d.reader.readString(tag.size));
					continue;
				case 0x3c02:
					metadataDict.put("product_name", d.reader.readString(tag.size));
					continue;
				case 0x3c03:
					// readVersion takes a fixed ten bytes, five unsigned shorts, whatever the tag
					// size says.
					metadataDict.put("product_version", readVersion(d.reader));
					continue;
				case 0x3c04:
					metadataDict.put("version_string", d.reader.readString(tag.size));
					continue;
				case 0x3c05:
					// A fixed 16 bytes, stored as a hex dump.
					metadataDict.put("product_uid", hexDump(d.reader.readBytes(16)));
					continue;
				case 0x3c06:
					metadataDict.put("modification_date", readTimestamp(d.reader));
					continue;
				case 0x3c07:
					metadataDict.put("toolkit_version", readVersion(d.reader));
					continue;
				case 0x3c08:
					metadataDict.put("application_platform", d.reader.readString(tag.size));
					continue;
				case 0x3c09:
					metadataDict.put("generation_uid", hexDump(d.reader.readBytes(16)));
					continue;
				case 0x3c0a:
					metadataDict.put("uid", hexDump(d.reader.readBytes(16)));
					continue;
				}
				throw new IllegalStateException("unknown tag " + tag);
			}
			return this;
		}

		private String readVersion(BitReader d) {
			int v1 = d.readUnsignedShort();
			int v2 = d.readUnsignedShort();
			int v3 = d.readUnsignedShort();
			int v4 = d.readUnsignedShort();
			int v5 = d.readUnsignedShort();
			return String.format("", v1, v2, v3, v4, v5);
		}

		/**
		 * Eight bytes: a two-byte year, then bytes for month, day, hour, minute and second and a
		 * byte counting units of four milliseconds; a last byte of 125 prints as 500.
		 */
		private String readTimestamp(BitReader d) {
			int year = d.readUnsignedShort();
			byte[] rest = d.readBytes(6);
			return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", year,
					rest[0] & 0xFF, rest[1] & 0xFF, rest[2] & 0xFF,
					rest[3] & 0xFF, rest[4] & 0xFF, (rest[5] & 0xFF) * 4);
		}

		public String getCompanyName() {
			return metadataDict.get("company_name");
		}

		public String getProductName() {
			return metadataDict.get("product_name");
		}

		public String getProductVersion() {
			return metadataDict.get("product_version");
		}

		public String getApplicationPlatform() {
			return metadataDict.get("application_platform");
		}

		public String getGenerationUid() {
			return metadataDict.get("generation_uid");
		}

		public String getUid() {
			return metadataDict.get("uid");
		}

		public String toString() {
			return "IdentificationMetadata{dict=" + metadataDict + ", klvPacket=" + getKlvPacket() + "}";
		}

	}

	/**
	 * Primer pack mapping two-byte local tags to 16-byte labels. Each item is 18 bytes, a two-byte
	 * tag plus a label; any other item length throws.
	 */
	public static class PrimerPack extends BasePacket {

		private int numItems;
		private int itemLength;
		private LocalTag[] localTags;


		public Packet parse(KlvPacket d) {
			bind(d);
			this.numItems = d.reader.readInt();
			this.itemLength = d.reader.readInt();
			checkState(this.itemLength == 18, "unknown item length, expected 18, was " + itemLength);
			checkArrayCount(d, numItems, 18);
			this.localTags = new LocalTag[numItems];
			for (int i = 0; i < numItems; i++) {
				this.localTags[i] = LocalTag.read(d.reader);
			}
			return this;

		}

		public String toString() {
			return "PrimerPack{numItems=" + numItems + ", localTags=" + Arrays.toString(localTags) + ", klvPacket=" + getKlvPacket() + "}";
		}
		
		/**
		 * Linear search by label content; returns null when absent. Usable only after parse has
		 * filled localTags.
		 */
		public LocalTag findByUid(UniversalLabel uid) {
			checkNotNull(uid, "uid is null");
			for (LocalTag localTag : localTags) {
				if (uid.equals(localTag.uid)) {
					return localTag;
				}
			}
			return null;
		}

		public static class LocalTag {

			private int localTag;
			private UniversalLabel uid;

			public static LocalTag read(BitReader d) {
				LocalTag res = new LocalTag();
				res.localTag = d.readUnsignedShort();
				res.uid = UniversalLabel.read(d);
				return res;
			}

			public int getLocalTag() {
				return localTag;
			}

			public String toString() {
				return "LocalTag{tag=" + String.format("", localTag).replace(' ', '0') + ", uid=" + uid + "}";
			}
		}
	}

	/**
	 * Same layout as TaggedInstancePacket; a separate class lets the table and visitors tell its
	 * keys apart.
	 */
	public static class ExtraTaggedPacket extends TaggedInstancePacket {

	}

	/**
	 * Packet read as a one-byte tag, a two-byte length and a 16-byte label, 19 bytes, with the
	 * rest of the value kept raw.
	 */
	public static class TaggedInstancePacket extends InstancePacket {

		private int tag;
		private int length;
		private byte[] content;

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			this.tag = d.reader.readByte();
			this.length = d.reader.readUnsignedShort();
			setInstanceUid(UniversalLabel.read(d.reader));
			// Value length minus the 19 header bytes; example: length 30 leaves 11 content bytes.
			// At a length of 19 or less, content stays null.
			int remaining = (int) (d.length - 4 - 15);
			if (remaining > 0) {
				this.content = d.reader.readBytes(remaining);
			}
			// Confirms the reads did not pass the packet end.
			checkState(d.reader.getBytePosition() <= d.offset + d.getTotalSize(), "illegal reader position, expected " + (d.offset + d.getTotalSize()) + ", but was " + d.reader.getBytePosition());
			return this;
		}

		public String toString() {
			return getClass().getSimpleName() + 
					"{tag=" + Integer.toHexString(tag) + 
					", length=" + length + 
					", uid=" + instanceUid +
					", content=" + hexDump(content) +
					", klvPacket=" + getKlvPacket() + "}";
		}
	}

	/**
	 * Operational pattern label: the raw 16 bytes plus a name picked from bytes 12 and 13.
	 */
	public static class OperationalPattern {

		String name;
		byte[] rawBytes;

		public static OperationalPattern read(BitReader d) {
			byte[] rawBytes = new byte[16];
			d.fillBytes(rawBytes);
			String name = nameFor(rawBytes);
			OperationalPattern res = new OperationalPattern();
			res.rawBytes = rawBytes;
			res.name = name;
			return res;
		}

		private static String nameFor(byte[] rawBytes) {
			String name = null;
			// Bytes 12 and 13, each 1 to 3, select one of nine names; unmatched combinations leave
			// name null.
			if (rawBytes[12] == 0x01 && rawBytes[13] == 0x01) {
				name = "";
			} else if (rawBytes[12] == 0x01 && rawBytes[13] == 0x02) {
				name = "";
			} else if (rawBytes[12] == 0x01 && rawBytes[13] == 0x03) {
				name = "";
			} else if (rawBytes[12] == 0x02 && rawBytes[13] == 0x01) {
				name = "";
			} else if (rawBytes[12] == 0x02 && rawBytes[13] == 0x02) {
				name = "";
			} else if (rawBytes[12] == 0x02 && rawBytes[13] == 0x03) {
				name = "";
			} else if (rawBytes[12] == 0x03 && rawBytes[13] == 0x01) {
				name = "";
			} else if (rawBytes[12] == 0x03 && rawBytes[13] == 0x02) {
				name = "";
			} else if (rawBytes[12] == 0x03 && rawBytes[13] == 0x03) {
				name = "";
			} else if (rawBytes[12] == 0x10) {
				name = "OpAtom";
			}
			return name;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			// Without a name, each raw byte is formatted and the results are joined with single
			// spaces.
			if (name != null) {
				return name;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < rawBytes.length; i++) {
				sb.append(String.format("", rawBytes[i] & 0xff));
				if (i < rawBytes.length - 1) {
					sb.append(" ");
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Sixteen-byte label compared by content: equals and hashCode use the array contents, so equal
	 * labels match in findByUid and as map keys.
	 */
	public static class UniversalLabel {

		byte[] bytes = new byte[16];

		public static UniversalLabel read(BitReader d) {
			UniversalLabel result = new UniversalLabel();
			d.fillBytes(result.bytes);
			return result;
		}

		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			UniversalLabel that = (UniversalLabel) o;
			if (!Arrays.equals(bytes, that.bytes))
				return false;
			return true;
		}

		public int hashCode() {
			return Arrays.hashCode(bytes);
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				sb.append(String.format("", bytes[i] & 0xff));
				if (i < bytes.length - 1) {
					sb.append(" ");
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Keeps the whole value raw for the key the table maps to this class.
	 */
	public static class UnknownPacket extends BasePacket {

		private byte[] content;

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			this.content = d.reader.readBytes((int) d.length);
			return this;
		}

		public String toString() {
			return "Unknown{content=" + hexDump(content) + ", klvPacket=" + getKlvPacket() + "}";
		}
	}

	public static class Umid {
		byte[] bytes = new byte[16];

		// the first 16 bytes are skipped, only the second half is kept
		public static Umid read(BitReader d) {
			Umid res = new Umid();
			d.readBytes(16);
			d.fillBytes(res.bytes);
			return res;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				sb.append(String.format("", bytes[i] & 0xff));
				if (i < bytes.length - 1) {
					sb.append(" ");
				}
			}
			return sb.toString();
		}

	}

	/**
	 * Filler packet: every value byte must be zero, else an IllegalStateException follows.
	 */
	public static class FillItem extends BasePacket {

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			for (byte b : d.reader.readBytes((int)d.length)) {
				checkState(b == 0x00, "Expected 0x00, was " + b);
			}
			return this;
		}

		public String toString() {
			return "Fill{klvPacket=" + getKlvPacket() + "}";
		}
	}

	/**
	 * Reads nothing and then requires the reader to be at the packet end, which after
	 * KlvPacket.read holds only for a value of length zero.
	 */
	public static class PackageMetadata extends BasePacket {

		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			checkState(d.reader.getBytePosition() == d.offset + d.getTotalSize(), "illegal reader position, expected " + (d.offset + d.getTotalSize()) + ", but was " + d.reader.getBytePosition());
			return this;
		}

		public String toString() {
			return "PackageMetadata{klvPacket=" + getKlvPacket() + "}";
		}
	}

	/**
	 * System metadata pack of fixed layout: three bytes, two unsigned shorts, a 16-byte label and
	 * two 17-byte timestamps, 57 bytes in all.
	 */
	public static class SystemMetadataPack extends BasePacket {

		private byte systemMetadataBtimap;
		private byte contentPackageRate;
		private byte contentPackageType;
		private int channelHandle;
		private int continuityCount;
		private UniversalLabel smpteUniversalLabel;
		private long creationDate;
		private long userDate;


		@Override
		public Packet parse(KlvPacket d) {
			bind(d);
			this.systemMetadataBtimap = (byte)d.reader.readByte();
			this.contentPackageRate = (byte)d.reader.readByte();
			this.contentPackageType = (byte)d.reader.readByte();
			this.channelHandle = d.reader.readUnsignedShort();
			this.continuityCount = d.reader.readUnsignedShort();
			this.smpteUniversalLabel = UniversalLabel.read(d.reader);
			this.creationDate = readTimestamp(d.reader);
			this.userDate = readTimestamp(d.reader);
			return this;			
		} 

		/**
		 * One id byte, then 16 bytes. 0x81 returns the first eight as a long and drops the rest,
		 * 0x00 skips them and returns 0, 0x82 skips them and returns -82; any other id throws.
		 */
		private long readTimestamp(BitReader d) {
			int timestampId = d.readByte();
			switch(timestampId) {
			case 0x81:
				long ret = d.readLong(); 
				d.readLong();
				return ret;
			case 0x00:
				d.readBytes(16);
				return 0;
			case 0x82:
				d.readBytes(9);
				d.readBytes(7);
				return -82;
			} 
			throw new IllegalStateException("unknown code: " + Integer.toHexString(timestampId));
		}

		public String toString() {
			return "SystemMetaPack{"
					+ "systemMetadataBtimap="  + String.format("",Integer.toBinaryString(systemMetadataBtimap)).replace(' ', '0') 
					+ ", contentPackageRate=" + String.format("",Integer.toBinaryString(contentPackageRate)).replace(' ', '0') 
					+ ", contentPackageType=" + String.format("",Integer.toBinaryString(contentPackageType)).replace(' ', '0') 
					+ ", channelHandle=" + channelHandle 
					+ ", continuityCount=" + continuityCount 
					+ ", smpteUniversalLabel=" + smpteUniversalLabel 
					+ ", creationDate=" + timestampToString(creationDate)
					+ ", userDate=" + timestampToString(userDate) 
					+ ", klvPacket=" + getKlvPacket() + "}";
		}
	}

	/**
	 * Active format codes 0 to 15, each with a description that toString returns.
	 */
	public enum ActiveFormatDescriptor {
		UNKNOWN(0, "AFD unknown"),
		RESERVED_1(1, "Reserved"),
		BOX_16_9(2, "box 16:9 (top)"),
		BOX_14_9(3, "box 14:9 (top)"),
		BOX_G_16_9(4, "box > 16:9 (centre)"),
		RESERVED_5(5, "Reserved"),
		RESERVED_6(6, "Reserved"),
		RESERVED_7(7, "Reserved"),
		SAME(8, " Active format is the same as the coded frame"),
		_4_3_CENTRE(9, "4:3 (centre)"),
		_16_9_CENTRE(10, "16:9 (centre)"),
		_14_9_CENTRE(11, "14:9 (centre)"),
		RESERVED_12(12, "Reserved"),
		_4_3_14_9_CENTTRE(13, "4:3 (with shoot and protect 14:9 centre)"),
		_16_9_14_9_CENTRE(14, "16:9 (with shoot and protect 14:9 centre)"),
		_16_9_4_3_CENTRE(15, "16:9 (with shoot and protect 4:3 centre)");

		private final int code;
		private final String description;

		ActiveFormatDescriptor(int code, String description) {
			this.code = code;
			this.description = description;
		}

		/**
		 * Codes outside 0 to 15 fail the argument checks first; since all 16 codes have a
		 * constant, the final throw is not reached for codes in range.
		 */
		public static ActiveFormatDescriptor fromCode(int code) {
			checkArgument(code < 16);
			checkArgument(code >= 0);
			for (ActiveFormatDescriptor afd : values()) {
				if (afd.getCode() == code) {
					return afd;
				}
			}
			throw new IllegalStateException("unknown active format descriptor " + code);
		}

		public int getCode() {
			return code;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	// packed timestamp: year in the top 16 bits, then month, day, hour, minute, second and quarter milliseconds
	public static String timestampToString(long timestamp) {
		// The year is the top 16 bits; each lower field is one byte, taken by shifting and masking
		// with 0xff.
		int year = (int)(timestamp >> 48);
		// Minus one because Calendar months start at 0.
		int month = (int)((timestamp >> 40) & 0xff) - 1;
		int day = (int)((timestamp >> 32) &0xff);
		int hour = (int)((timestamp >> 24) & 0xff);
		int minutes = (int)((timestamp >> 16) & 0xff);
		int secs = (int)((timestamp >> 8) & 0xff);
		int quarterMillis = (int)(timestamp & 0xff);
		int millis = 4 * quarterMillis;
		
		 // Calendar.getInstance uses the default time zone and locale, so the text depends on the
		 // JVM's settings.
		 Calendar calendar  = Calendar.getInstance();
		 calendar.set(year, month, day, hour, minutes, secs);
		 return calendar.getTime().toString();
	}
	
	/**
	 * Relies on erasure: the cast to T is unchecked, so any Throwable, checked ones included, is
	 * thrown as is without being declared or wrapped.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
	    throw (T) t;
	}
	
	/**
	 * Command-line entry: parses the file named by the first argument and prints every packet
	 * except fill items to standard output; the visitor returns true each time, so the whole file
	 * is scanned.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			throw new IllegalArgumentException("file name to process required");
		}
		
		System.err.println("Processing " + args[0]);
		RandomAccessFile raf = new RandomAccessFile(args[0], "");
		FileChannel ch = raf.getChannel();
		parseChannel(ch, new  PacketVisitor() {
			@Override
			public boolean visit(Packet packet) {				
				if (!(packet instanceof FillItem)) {
					System.out.println(packet);
				}
				return true;
			}
		});
		// Closes the channel, then the file.
		ch.close();
		raf.close();

				
	}
}
