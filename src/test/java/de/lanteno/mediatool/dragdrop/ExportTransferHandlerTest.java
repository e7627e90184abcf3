/*
 * Exports a file list through ExportTransferHandler.exportToClipboard and reads it back from the
 * Clipboard passed in. The handler is built with all five constructor arguments null, and
 * createTransferable is overridden, so the result depends only on how the export hands the
 * transferable to that clipboard.
 */
package de.lanteno.mediatool.dragdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;

/**
 * Copy off macOS puts the copied clips' file list on the clipboard it is given (Paste Metadata
 * reads its source clip from there).
 */
class ExportTransferHandlerTest {

    @Test
    void copiedFilesGoToTheGivenClipboard() throws Exception {
        List<File> files = List.of(new File("/clips/a.mov"));
        ExportTransferHandler handler = new ExportTransferHandler(null, null, null, null, null) {
            @Override
            public Transferable createTransferable(JComponent c) {
                // The transferable offers only javaFileListFlavor and returns the same list for
                // whatever flavor is asked.
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] {DataFlavor.javaFileListFlavor};
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return DataFlavor.javaFileListFlavor.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) {
                        return files;
                    }
                };
            }
        };
        // A private named Clipboard keeps the test off the system clipboard.
        Clipboard clipboard = new Clipboard("test");

        handler.exportToClipboard(new JPanel(), clipboard, TransferHandler.COPY);

        // The list read back must equal the one the transferable returned.
        assertEquals(files, clipboard.getData(DataFlavor.javaFileListFlavor));
    }
}
