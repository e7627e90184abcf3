/*
 * Lets the user pick a directory and returns it in an Optional, which is empty when the dialog is
 * cancelled. Settings are collected through chained setters and read when show() runs. Off Windows
 * it uses an AWT FileDialog on the event dispatch thread. On Windows it runs the COM file-open
 * dialog in folder-picking mode on a new single-thread executor and blocks the caller until that
 * dialog closes.
 */
package de.lanteno.swing.dialog;

import com.google.common.base.Strings;

import de.lanteno.jni.win32.COINIT;
import de.lanteno.jni.win32.Objbase;
import de.lanteno.jni.win32.Shobjidl;
import de.lanteno.jni.win32.Shobjidl.IFileDialog;
import de.lanteno.jni.win32.Unknwn.IUnknown;
import de.lanteno.platform.Platform;
import de.lanteno.swing.FileDialogs;
import de.lanteno.swing.NativeWindows;
import de.lanteno.swing.ThreadChecks;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FileChooser {

    private Window  owner;
    private String  title;
    private File    initialDirectory;

    public FileChooser owner(Window owner) {
        this.owner = owner;
        return this;
    }

    public FileChooser title(String title) {
        this.title = title;
        return this;
    }

    public FileChooser initialDirectory(File initialDirectory) {
        this.initialDirectory = initialDirectory;
        return this;
    }

    public Optional<File> show() {
        File file = null;
        if (!Platform.isWindows()) {
            // This branch requires the caller to be on the event dispatch thread.
            ThreadChecks.assertEventDispatchThread();
            FileDialog fc = FileDialogs.create(owner, title, FileDialog.LOAD);
            if (initialDirectory != null) {
                fc.setDirectory(initialDirectory.getPath());
            }
            try {
                // The property switches the macOS AWT dialog to choosing folders while it is
                // shown. The finally block sets it back to "false" even if showing throws.
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
                fc.setVisible(true);
            } finally {
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
            }
            // getFile() is null when the user cancels, which leaves file null and the Optional
            // empty.
            String fn = fc.getFile();
            if (fn != null) {
                file = new File(fc.getDirectory(), fn);
            }
        } else {
            // A fresh thread gives COM an apartment that is initialised in the task and
            // uninitialised in its finally block, apart from whatever the calling thread has set
            // up.
            ExecutorService exec = Executors.newSingleThreadExecutor();
            try {
                Future<File> future = exec.submit(() -> {
                    File f = null;
                    Objbase.coInitialize(COINIT.COINIT_APARTMENTTHREADED.value());
                    IFileDialog fileOpenDialog = null;
                    try {
                        fileOpenDialog = Objbase.coCreateInstance(Shobjidl.CLSID_FILE_OPEN_DIALOG, null,
                                Objbase.DEFAULT_CLASS_CONTEXT, Shobjidl.IID_FILE_DIALOG, IFileDialog.class);
                        fileOpenDialog.SetOptions(Shobjidl.FILEOPENDIALOGOPTIONS.FOS_PICKFOLDERS.value() |
                                Shobjidl.FILEOPENDIALOGOPTIONS.FOS_FORCEFILESYSTEM.value());
                        if (!Strings.isNullOrEmpty(title)) {
                            fileOpenDialog.SetTitle(title);
                        }
                        if (initialDirectory != null) {
                            fileOpenDialog.SetFolder(initialDirectory.toPath());
                        }
                        if (fileOpenDialog.Show(NativeWindows.handleOf(owner))) {
                            f = fileOpenDialog.getResultAsPath().toFile();
                        }
                        return f;
                    } finally {
                        // The interface is released before CoUninitialize, because COM objects
                        // must not be used after their apartment is uninitialised.
                        IUnknown.SafeRelease(fileOpenDialog);
                        Objbase.CoUninitialize();
                    }
                });
                // Blocks until the dialog closes. Any failure, including interruption, is rethrown
                // wrapped in a RuntimeException.
                file = future.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                exec.shutdownNow();
            }
        }
        return Optional.ofNullable(file);
    }
}
