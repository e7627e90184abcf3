package de.lanteno.mediatool.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.file.FileUtils;
import de.lanteno.file.FileVolume;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A clip that holds data can be renamed where its volume can be written, and not on a read-only
 * volume (the writability test that rename, delete, paste and the sidecars share); a new name is
 * checked against the clip's folder.
 */
class ItemRenamerTest {

    @Test
    void aClipWithDataIsWritableUnlessItsVolumeIsReadOnly(@TempDir Path dir) throws Exception {
        Path clip = Files.write(dir.resolve("clip_a.mov"), new byte[] {1, 2, 3});
        ItemRenamer renamer = new ItemRenamer(null, null, null);

        assertTrue(renamer.isWritable(FileUtils.toItem(clip.toFile())));
        assertFalse(renamer.isWritable(FileVolume.open(dir.toFile(), true).getRoot().resolveFile("clip_a.mov")));
    }

    @Test
    void aNameTakenInTheClipsFolderIsRefused(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("clip_b.mov"), new byte[] {1});
        Path clip = Files.write(dir.resolve("clip_a.mov"), new byte[] {1, 2, 3});
        ItemRenamer renamer = new ItemRenamer(null, null, null);

        assertNotNull(renamer.validateName(FileUtils.toItem(clip.toFile()), "clip_b.mov"));
        assertNull(renamer.validateName(FileUtils.toItem(clip.toFile()), "clip_c.mov"));
    }
}
