/*
 * Turns a .cube text stream into a Lut in a single pass over its lines. The title, type, size,
 * domain bounds and float buffer are kept as running state. The size line allocates the buffer,
 * and each entry line appends three scaled floats to it. At the end the buffer must be exactly
 * full before it is flipped and handed to Lut. A parse error ends the read with an unchecked
 * exception, and an IOException from the source is wrapped in UncheckedIOException.
 */
package de.lanteno.media.player;

import de.lanteno.content.ByteSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a LUT in the .cube text format: optional TITLE, LUT_1D_SIZE or LUT_3D_SIZE, DOMAIN_MIN and
 * DOMAIN_MAX, then one "r g b" line per entry, red changing fastest. Values are scaled from the
 * domain to 0..1. Comment lines start with '#'.
 */
public final class LutFactory {

	private LutFactory() {
	}

	public static Lut create(ByteSource source) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(source.openStream(), StandardCharsets.UTF_8))) {
			String title = null;
			LutType type = null;
			int size = 0;
			float[] min = {0f, 0f, 0f};
			float[] max = {1f, 1f, 1f};
			FloatBuffer data = null;
			int values = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split("\\s+");
				String keyword = parts[0].toUpperCase(Locale.ENGLISH);
				if (keyword.equals("TITLE")) {
					title = line.substring(parts[0].length()).trim().replace("\"", "");
				} else if (keyword.equals("LUT_1D_SIZE") || keyword.equals("LUT_3D_SIZE")) {
					type = keyword.equals("LUT_1D_SIZE") ? LutType.LUT_1D : LutType.LUT_3D;
					size = Integer.parseInt(parts[1]);
					// A 1D table has size entries and a 3D table has size cubed; LUT_3D_SIZE 33
					// gives 35937 entries, 107811 floats, 431244 bytes. A repeated size line
					// replaces the buffer and drops entries already read.
					long entries = type == LutType.LUT_1D ? size : (long) size * size * size;
					data = ByteBuffer.allocateDirect((int) (entries * 3 * Float.BYTES))
							.order(ByteOrder.nativeOrder()).asFloatBuffer();
				} else if (keyword.equals("DOMAIN_MIN") || keyword.equals("DOMAIN_MAX")) {
					float[] target = keyword.equals("DOMAIN_MIN") ? min : max;
					for (int i = 0; i < 3; i++) {
						target[i] = Float.parseFloat(parts[i + 1]);
					}
				} else if (Character.isDigit(keyword.charAt(0)) || keyword.charAt(0) == '-' || keyword.charAt(0) == '.') {
					// Only lines whose first character is a digit, '-' or '.' reach this branch.
					// They need the size line first, because the buffer is allocated there.
					if (data == null) {
						throw new IllegalArgumentException("LUT data before its size");
					}
					// Once the buffer is full, a surplus entry is rejected here instead of
					// overflowing it.
					if (parts.length < 3 || !data.hasRemaining()) {
						throw new IllegalArgumentException("Malformed LUT entry: " + line);
					}
					for (int i = 0; i < 3; i++) {
						// Each component is mapped from its domain to 0..1: with DOMAIN_MIN 0 and
						// DOMAIN_MAX 4, a value of 1 becomes 0.25. The default bounds of 0 and 1
						// leave values unchanged.
						data.put((Float.parseFloat(parts[i]) - min[i]) / (max[i] - min[i]));
					}
					values++;
				}
				// other keywords (e.g. LUT_IN_VIDEO_RANGE) are not used by the player
			}
			// Catches both a stream with no size line and one with fewer entries than the size
			// promised.
			if (data == null || data.hasRemaining()) {
				throw new IllegalArgumentException("Incomplete LUT: " + values + " entries read");
			}
			// Flip sets the limit to the floats written and rewinds to 0, so the renderer reads
			// from the start.
			data.flip();
			return new Lut(title, type, size, data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
