/*
 * Copies a LUT into a target folder, then edits the source and moves its modification time one
 * second past the copy's. After a second update pass, the copy must hold the new content. Each
 * pass reloads the copier's stored names before handling the source and target pair.
 */
package de.lanteno.media.components.lut;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.datastore.FileDataStore;
import de.lanteno.file.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A LUT edited in the source folder after its copy is copied again on the next update.
 */
class LutFileCopierTest {

    @Test
    void recopiesASourceLutEditedAfterItsCopy(@TempDir Path dir) throws Exception {
        Path lut = Files.write(Files.createDirectories(dir.resolve("shipped")).resolve("a.cube"), "LUT_3D_SIZE 2\n".getBytes());
        Path copy = Files.createDirectories(dir.resolve("luts")).resolve("a.cube");
        Folder target = FileUtils.toFolder(copy.getParent().toFile());
        RegularFile source = FileUtils.toFolder(lut.getParent().toFile()).resolveFile("a.cube");
        // The copier's record is kept in .lp-luts.json inside the target folder, and both filters
        // accept every item and folder.
        LutFileCopier copier = new LutFileCopier(new FileDataStore(target.resolveFile(".lp-luts.json")), item -> true, folder -> true);
        copier.loadExistingNames();
        copier.handlePair(source, target.resolveFile("a.cube"));

        Files.write(lut, "LUT_3D_SIZE 3\n".getBytes());
        // The time is set explicitly because the rewrite alone could land within the same
        // timestamp tick as the copy.
        Files.setLastModifiedTime(lut, FileTime.fromMillis(Files.getLastModifiedTime(copy).toMillis() + 1000));
        // The names are reloaded as a fresh update would, so the second pass starts from the
        // stored record.
        copier.loadExistingNames();
        copier.handlePair(source, target.resolveFile("a.cube"));

        assertEquals("LUT_3D_SIZE 3\n", Files.readString(copy));
    }
}
