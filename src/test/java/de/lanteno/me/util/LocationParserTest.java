/*
 * Checks how the location parser turns request strings into URIs: URI strings keep their scheme
 * with spaces percent-encoded, plain paths become file URIs, and s3 counts as remote while file
 * does not.
 */
package de.lanteno.me.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The uri parameters of the engine's requests and its licence location go through this parser.
 */
class LocationParserTest {

    @Test
    void urisPassWithEncodedSpacesAndOnlyWebAndS3AreRemote() {
        // The space in the key comes back as %20, so callers can hand in unencoded names.
        final URI s3 = LocationParser.parse("s3://bucket/my clip.mov").orElseThrow();
        assertEquals("s3://bucket/my%20clip.mov", s3.toString());
        assertTrue(LocationParser.isRemote(s3));
        assertFalse(LocationParser.isRemote(LocationParser.parse("file:/media/clip.mov").orElseThrow()));
        // Null input gives an empty Optional rather than throwing.
        assertEquals(Optional.empty(), LocationParser.parse(null));
    }

    @Test
    void pathsBecomeFileUrisRelativeToWorkingDirOrHome() {
        assertEquals(Path.of("/media/clip.mov").toUri(), LocationParser.parse("/media/clip.mov").orElseThrow());
        // A relative path resolves against the process working directory, so clips/a.mov started
        // in /work becomes file:/work/clips/a.mov.
        assertEquals(Path.of("").toAbsolutePath().resolve("clips/a.mov").toUri(),
                     LocationParser.parse("clips/a.mov").orElseThrow());
        // A leading tilde resolves against the user.home system property.
        assertEquals(Path.of(System.getProperty("user.home"), "a.mov").toUri(),
                     LocationParser.parse("~/a.mov").orElseThrow());
    }
}
