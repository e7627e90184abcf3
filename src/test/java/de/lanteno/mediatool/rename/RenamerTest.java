/*
 * Plans renames with a Renamer wired to a freshly run VariableRegistry and checks where the
 * planned target file lands. It also checks that a lock held for a move is still seen by a later
 * lookup. planRename returns a pair whose second element is the new file, and the tests compare
 * that file's path.
 */
package de.lanteno.mediatool.rename;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lanteno.base.Pair;
import de.lanteno.content.RegularFile;
import de.lanteno.e.LockFactory;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rename job's plan: a pattern without a target folder names the new file beside the old one, in
 * the clip's own folder.
 */
class RenamerTest {

    @Test
    void theNewNameStaysInTheClipsFolder(@TempDir Path dir) throws Exception {
        Path clip = Files.createFile(Files.createDirectories(dir.resolve("card")).resolve("clip_a.mov"));
        Renamer renamer = new Renamer();
        renamer.expressionFactory = new VariableRegistry();
        // The registry is run before planRename, which builds the pattern's expressions through
        // this field.
        renamer.expressionFactory.run();
        RenameSettings settings = new RenameSettings(VariableContext.BATCH_RENAME);
        // For clip_a.mov this renders clip_a, the separator, renamed and mov, and the assertion
        // expects clip_a-renamed.mov.
        settings.setPattern("${basename}${separator}renamed.${extension}");

        Pair<RegularFile, RegularFile> plan = renamer.planRename(SourceItem.of(FileUtils.toItem(clip.toFile())), 0, settings);

        assertEquals(dir.resolve("card/clip_a-renamed.mov").toString(), FileUtils.fromResource(plan.second).getPath());
    }

    @Test
    void anEmptySearchTextLeavesTheNewNameAsIs(@TempDir Path dir) throws Exception {
        Path clip = Files.createFile(Files.createDirectories(dir.resolve("card")).resolve("clip_a.mov"));
        Renamer renamer = new Renamer();
        renamer.expressionFactory = new VariableRegistry();
        renamer.expressionFactory.run();
        RenameSettings settings = new RenameSettings(VariableContext.BATCH_RENAME);
        settings.setPattern("${basename}${separator}renamed.${extension}");
        // The search text is empty while a replacement is set. The expected path equals the first
        // test's, so the replacement text must not be inserted anywhere.
        settings.replaceOriginalProperty().set("");
        settings.replaceWithProperty().set("x");

        Pair<RegularFile, RegularFile> plan = renamer.planRename(SourceItem.of(FileUtils.toItem(clip.toFile())), 0, settings);

        assertEquals(dir.resolve("card/clip_a-renamed.mov").toString(), FileUtils.fromResource(plan.second).getPath());
    }

    @Test
    void aFileLockedForTheMoveStaysLockedAfterACollection(@TempDir Path dir) throws Exception {
        RegularFile clip = FileUtils.toItem(Files.createFile(dir.resolve("clip_a.mov")).toFile());
        LockFactory lockProvider = new LockFactory();
        // the rename's own lookup: it keeps only the write lock while it moves the file
        Lock targetLock = lockProvider.forClass(RegularFile.class).lockFor(clip).writeLock();
        targetLock.lock();
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            // Several collections run while the write lock is held, so the later lookup happens
            // after anything reachable only from the first lookup could have been collected.
            for (int i = 0; i < 3; i++) {
                System.gc();
            }
            // Asked from another thread so that the answer reflects the lock held by the test
            // thread. tryLock does not wait, and false means the same lock is still held.
            assertFalse(other.submit(() -> lockProvider.forClass(RegularFile.class).lockFor(clip).readLock().tryLock()).get());
        } finally {
            // The lock is released in finally so that a failed assertion does not leave it held.
            other.shutdownNow();
            targetLock.unlock();
        }
    }
}
