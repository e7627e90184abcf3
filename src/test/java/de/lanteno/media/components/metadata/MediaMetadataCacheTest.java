/*
 * Checks the metadata cache in two ways. One is a MediaTool transcode run, counting the
 * AVContainer- entries it leaves under storage/cache/metaDataCache for the input. The other works
 * in-process through MetadataServices, whose store and cache the copy and move tests share via the
 * fields that startCache sets. The in-process tests point the storage system properties at the
 * test folder, so clearStorage drops them after every test.
 */
package de.lanteno.media.components.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.lanteno.content.RegularFile;
import de.lanteno.datastore.AppStorage;
import de.lanteno.file.FileUtils;
import de.lanteno.media.qt.mjpeg.TestMovies;
import de.lanteno.mediatool.cli.MediaToolProcess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's metadata cache as MediaTool's transcode command reads through it: the input's
 * technical metadata is kept as XML under the cache storage, keyed by the file's state, and a
 * changed file gets a new entry in place of the old one.
 */
class MediaMetadataCacheTest {

    @Test
    void keepsTechnicalMetadataPerFileState(@TempDir Path dir) throws Exception {
        Path in = TestMovies.mjpegMovie(dir, "in.mov", 5);
        Path out = Files.createDirectories(dir.resolve("out"));
        // Each run writes to its own output file; only the cache entries for the input are
        // checked.
        MediaToolProcess run = MediaToolProcess.run(dir, "transcode", "-i=" + in, "-o=" + out.resolve("a.mov"), "-p=Photo JPEG");
        assertEquals(0, run.exitCode, run.output);
        // After the first run there must be exactly one entry for in.mov.
        List<Path> first = entries(dir, "in.mov");
        assertEquals(1, first.size(), first.toString());

        // Moving the modification time back one minute (60_000 ms) changes the file's state
        // without touching its content.
        Files.setLastModifiedTime(in, FileTime.fromMillis(Files.getLastModifiedTime(in).toMillis() - 60_000));
        run = MediaToolProcess.run(dir, "transcode", "-i=" + in, "-o=" + out.resolve("b.mov"), "-p=Photo JPEG");
        assertEquals(0, run.exitCode, run.output);
        List<Path> second = entries(dir, "in.mov");
        assertEquals(1, second.size(), second.toString());
        // Still one entry, but at a different path: the changed file got a new entry and the old
        // one was not kept beside it.
        assertNotEquals(first, second);
    }

    /**
     * Set by startCache; keepsTechnicalMetadataPerFileState never calls it, so there these stay
     * null.
     */
    private DescriptiveMetadataStore store;
    private MediaMetadataCache cache;

    private void startCache(Path dir) throws Exception {
        MetadataServices services = new MetadataServices(dir);
        store = services.store;
        cache = services.cache;
    }

    /**
     * Runs after every test, including those that never set the properties; clearing an unset
     * property changes nothing.
     */
    @AfterEach
    void clearStorage() {
        MetadataServices.clear();
    }

    /** A pasted copy of a clip gets the clip's sidecar (rating, tags, markers) though it has none yet. */
    @Test
    void copyGivesTheNewFileTheClipsSidecar(@TempDir Path dir) throws Exception {
        startCache(dir);
        // Both files get the same one-byte content; only the clip has a sidecar saved before the
        // copy.
        RegularFile clip = FileUtils.toItem(Files.write(dir.resolve("a.mov"), new byte[]{1}).toFile());
        RegularFile copy = FileUtils.toItem(Files.write(dir.resolve("b.mov"), new byte[]{1}).toFile());
        DescriptiveMetaData sidecar = new DescriptiveMetaData();
        sidecar.setRating(Rating.FOUR_STARS);
        store.saveMetadataForContext(clip, sidecar);

        cache.copyMetadata(clip, copy);

        assertEquals(Rating.FOUR_STARS, store.loadMetadataForContext(copy).getRating());
    }

    /** A move onto a name whose cache folder was left behind replaces that folder with the clip's. */
    @Test
    void moveReplacesATargetsStaleCacheFolder(@TempDir Path dir) throws Exception {
        startCache(dir);
        RegularFile clip = FileUtils.toItem(Files.write(dir.resolve("a.mov"), new byte[]{1}).toFile());
        // The target file itself is never written; only its cache folder is created.
        RegularFile target = FileUtils.toItem(dir.resolve("b.mov").toFile());
        cache.getCacheFolder(target).create();
        Path stale;
        // The target's cache folder is found by walking the cache storage for the first path named
        // b.mov instead of computing it.
        try (Stream<Path> files = Files.walk(dir.resolve("storage-" + AppStorage.CACHE_DIR_KEY))) {
            stale = files.filter(p -> p.getFileName().toString().equals("b.mov")).findFirst().orElseThrow();
        }
        Files.write(stale.resolve("stale.xml"), new byte[]{1});
        // A folder named a.mov holding clip.xml is placed beside the target's folder, laid out as
        // the clip's cache folder.
        Files.write(Files.createDirectories(stale.resolveSibling("a.mov")).resolve("clip.xml"), new byte[]{1});

        cache.moveItemCache(clip, target);

        try (Stream<Path> files = Files.list(stale)) {
            // Only clip.xml is left: stale.xml is gone and the clip's file now sits in the
            // target's folder.
            assertEquals(List.of("clip.xml"), files.map(p -> p.getFileName().toString()).toList());
        }
    }

    private static List<Path> entries(Path dir, String item) throws IOException {
        // Keeps paths whose parent folder is named after the item and whose name starts with
        // AVContainer-, so entries of other items are not counted.
        try (Stream<Path> files = Files.walk(dir.resolve("storage/cache/metaDataCache"))) {
            return files.filter(p -> p.getParent().getFileName().toString().equals(item)
                    && p.getFileName().toString().startsWith("AVContainer-")).toList();
        }
    }
}
