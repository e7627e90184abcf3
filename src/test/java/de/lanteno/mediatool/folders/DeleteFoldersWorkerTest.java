/*
 * Runs the worker's process step for one folder on a separate thread and requires that thread to
 * end within two seconds. Reporting a deleted folder therefore cannot block until the deletion
 * finishes.
 */
package de.lanteno.mediatool.folders;

import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lanteno.content.Folder;
import de.lanteno.file.FileUtils;
import de.lanteno.swing2.DefaultSelection;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A folder reported while the deletion still runs does not hold up the thread that shows it.
 */
class DeleteFoldersWorkerTest {

    @Test
    void reportingADeletedFolderDoesNotWaitForTheDeletionToEnd(@TempDir Path dir) throws Exception {
        Folder folder = FileUtils.toFolder(dir.toFile());
        DeleteFoldersWorker worker = new DeleteFoldersWorker(new DeleteFoldersAction("Delete", new DefaultSelection<>(folder)), null, null);
        Thread eventThread = new Thread(() -> worker.process(List.of(folder)));
        // Marked as a daemon so that a thread stuck in process does not keep the test JVM running
        // after the assertion fails.
        eventThread.setDaemon(true);
        eventThread.start();
        eventThread.join(2000);
        assertFalse(eventThread.isAlive());
    }
}
