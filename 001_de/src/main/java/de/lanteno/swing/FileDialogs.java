package de.lanteno.swing;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * Native file dialogs owned by a window.
 */
public final class FileDialogs {

    private FileDialogs() {
    }

    /**
     * @param mode {@link FileDialog#LOAD} or {@link FileDialog#SAVE}
     */
    public static FileDialog createFileDialog(Window owner, String title, int mode) {
        if (owner instanceof Dialog) {
            return new FileDialog((Dialog) owner, title, mode);
        }
        return new FileDialog(owner instanceof Frame ? (Frame) owner : null, title, mode);
    }

    /**
     * Asks where to save a file of the given extension, suggesting fileName. The future completes
     * with the chosen file (with the extension added if it was left off) and is cancelled if the
     * user cancels.
     */
    public static CompletableFuture<File> chooseFile(Window owner, String title, String fileName, String extension) {
        FileDialog dialog = createFileDialog(owner, title, FileDialog.SAVE);
        String suffix = "." + extension;
        dialog.setFile(fileName == null ? null : fileName + suffix);
        dialog.setFilenameFilter((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT)));
        dialog.setVisible(true);

        CompletableFuture<File> result = new CompletableFuture<>();
        if (dialog.getFile() == null || dialog.getDirectory() == null) {
            result.cancel(false);
        } else {
            String name = dialog.getFile();
            if (!name.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
                name += suffix;
            }
            result.complete(new File(dialog.getDirectory(), name));
        }
        return result;
    }
}
