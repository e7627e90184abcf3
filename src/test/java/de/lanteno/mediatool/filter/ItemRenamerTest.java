package de.lanteno.mediatool.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.lanteno.file.FileUtils;
import de.lanteno.file.FileVolume;
import de.lanteno.media.components.index.IndexControl;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A clip that holds data can be renamed where its volume can be written, and not on a read-only
 * volume (the writability test that rename, delete, paste and the sidecars share); a new name is
 * checked against the clip's folder; a changed suffix is taken only when the user answers Yes.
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

    @Test
    void closingTheSuffixChangeQuestionKeepsTheName(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the question needs a display");
        Path clip = Files.write(dir.resolve("clip_a.mov"), new byte[] {1, 2, 3});
        List<String> moves = new ArrayList<>();
        IndexControl mover = (IndexControl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IndexControl.class}, (proxy, method, args) -> {
                    moves.add(method.getName());
                    return null;
                });
        ItemRenamer renamer = new ItemRenamer(null, mover, null);
        // closes the question with the window's close button, as a user who does not answer
        Timer closer = new Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                }
            }
        });
        boolean[] renamed = new boolean[1];
        closer.start();
        try {
            SwingUtilities.invokeAndWait(() -> renamed[0] = renamer.renameItem(FileUtils.toItem(clip.toFile()), "clip_a.mp4"));
        } finally {
            closer.stop();
        }
        assertFalse(renamed[0]);
        assertTrue(moves.isEmpty());
    }
}
