/*
 * Cuts an H.264 byte buffer into units made by NalUnitFactory.create, either by scanning for Annex
 * B start codes or by reading 4-byte big-endian length prefixes. Both splitters are static and
 * return a fully built list. Each unit's offset points at its header byte, just past the start
 * code or prefix.
 */
package de.lanteno.media.av.h264.nal;

import de.lanteno.base.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NalUnitSplitter {

	/**
	 * Buffer must be annex-b format bitstream
	 */
	public static class AnnexBSplitter extends NalUnitSplitter {
		/**
		 * Both constants are 1, and findNextStartCode adds 2 or 3 to them, giving 3 for 00 00 01
		 * and 4 for 00 00 00 01.
		 */
		final static int SHORT_START_CODE_LENGTH = 1;
		final static int LONG_START_CODE_LENGTH = 1;

		/**
		 * findStartCodes ends with a sentinel pair, so every entry except that one becomes a unit.
		 * A buffer without any start code yields an empty list.
		 */
		public static Iterable<NalUnit> split(ByteBuffer buffer, long start, long length) {
			List<Pair<Integer, Integer>> startCodes = findStartCodes(buffer, (int) start, (int) length);
			List<NalUnit> result = new ArrayList<>(startCodes.size() - 1);
			for (int i = 0; i < startCodes.size() - 1; i++) {
				result.add(NalUnitFactory.create(buffer, startCodes.get(i).first, startCodes.get(i).second));
			}
			return result;
		}

		private static List<Pair<Integer, Integer>> findStartCodes(ByteBuffer buffer, int start, int length) {
			int p = start;
			// Stopping three bytes early keeps the four-byte lookahead inside the data; length
			// serves as the end offset, and the last unit runs up to it.
			int end = length - 3;
			List<Pair<Integer, Integer>> result = new ArrayList<>();
			Pair<Integer, Integer> scp = findNextStartCode(buffer, p, end);
			while (scp.first != -1) {
				// A unit starts right after its start code and ends where the next start code
				// begins. For example, 00 00 01 67 at offset 0 gives a unit starting at 3.
				int nalUnitStart = scp.first + scp.second;
				Pair<Integer, Integer> nextScp = findNextStartCode(buffer, nalUnitStart, end);
				if (nextScp.first != -1) {
					result.add(Pair.of(nalUnitStart, nextScp.first - nalUnitStart));
				} else {
					// push last nal unit
					result.add(Pair.of(nalUnitStart, length - nalUnitStart));
				}
				// carry on looking
				scp = nextScp;
			}
			// add a fake last offset
			result.add(Pair.of(length, 0));
			return result;
		}

		private static Pair<Integer, Integer> findNextStartCode(ByteBuffer buffer, int p, int end) {
			while (p < end) {
				// At a 00 00 00 01 sequence, the three-byte test fails and the four-byte branch
				// matches at the same p, so the extra zero never ends up in the previous unit.
				if (buffer.get(p) == 0x0 && buffer.get(p + 1) == 0x0) {
					if (buffer.get(p + 2) == 0x01) {
						return Pair.of(p, SHORT_START_CODE_LENGTH + 2);
					} else if (buffer.get(p + 2) == 0x00 && buffer.get(p + 3) == 0x01) {
						return Pair.of(p, LONG_START_CODE_LENGTH + 3);
					}
				}
				p = p + 1;
			}
			return Pair.of(-1, -1);
		}
	}

	public static class LengthPrefixedSplitter extends NalUnitSplitter {

		public static Iterable<NalUnit> split(ByteBuffer buffer, long start, long limit) {
			List<NalUnit> result = new ArrayList<>();
			// A length is read only while at least four bytes remain before limit. Each step skips
			// the prefix, creates the unit, then jumps over its len bytes. The prefix size is
			// fixed at four bytes here.
			while (start < limit - 3) {
				int len = readLength(buffer, (int) start);
				start += 4;
				result.add(NalUnitFactory.create(buffer, (int) start, len));
				start += len;
			}
			return result;
		}

		/**
		 * Masking each byte with 0xFF stops sign extension before shifting; for example, 00 00 01
		 * 2C gives 300.
		 */
		public static int readLength(ByteBuffer buffer, int p) {
			// big-endian 32-bit length
			int len = 0;
			len |= (buffer.get(p++) & 0xFF) << 24;
			len |= (buffer.get(p++) & 0xFF) << 16;
			len |= (buffer.get(p++) & 0xFF) << 8;
			len |= buffer.get(p++) & 0xFF;
			return len;
		}
	}
}
