/*
 * Checks that LutFactory reads a .cube text into a 3D Lut with its type, size, title and data
 * scaled from the declared domain, and that it rejects a text whose entries do not fill the
 * declared size. The text helper serves the same UTF-8 bytes as either a stream or a channel.
 */
package de.lanteno.media.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanteno.content.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LutFactoryTest {

    /**
     * Each openStream call returns a new stream over the same byte array, so the source can be
     * opened more than once; openChannel wraps one of those new streams.
     */
    private static ByteSource text(String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        return new ByteSource() {
            @Override
            public InputStream openStream() {
                return new ByteArrayInputStream(bytes);
            }

            @Override
            public ReadableByteChannel openChannel() {
                return Channels.newChannel(openStream());
            }
        };
    }

    @Test
    void aCubeFileGivesA3dLutScaledFromItsDomain() {
        StringBuilder cube = new StringBuilder("# comment\nTITLE \"grade\"\nLUT_3D_SIZE 2\nDOMAIN_MIN 0 0 0\nDOMAIN_MAX 2 2 2\n");
        for (int i = 0; i < 8; i++) {
            // Entry i gets red (i%2)*2, green (i/2%2)*2 and blue (i/4)*2, so red changes fastest
            // and the eight entries are the corners of the 0..2 cube; entry 1 is "2 0 0" and entry
            // 6 is "0 2 2".
            cube.append(i % 2 * 2).append(' ').append(i / 2 % 2 * 2).append(' ').append(i / 4 * 2).append('\n');
        }

        Lut lut = LutFactory.create(text(cube.toString()));

        assertEquals(LutType.LUT_3D, lut.getType());
        assertEquals(2, lut.getSize());
        assertEquals("grade", lut.getTitle());
        FloatBuffer data = lut.getData();
        // A size of 2 gives 2*2*2 entries of 3 floats each, so 24 floats.
        assertEquals(24, data.remaining());
        // entry 1 is red 2 in a 0..2 domain, so red 1.0 after scaling
        assertEquals(1f, data.get(3));
        // Index 4 is the green of entry 1, which stays 0 after scaling.
        assertEquals(0f, data.get(4));
    }

    @Test
    void aCubeFileWithMissingEntriesIsRejected() {
        // A size of 2 needs eight entries, and this text has only one.
        assertThrows(IllegalArgumentException.class, () -> LutFactory.create(text("LUT_3D_SIZE 2\n0 0 0\n")));
    }
}
