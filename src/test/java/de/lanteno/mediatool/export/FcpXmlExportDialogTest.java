/*
 * Builds an ExportDialogModel over a config whose settings live in a FileDataStore and creates
 * FcpXmlExportDialog from it on the event thread. The test runs ButtonDialog's buildUi through
 * reflection, flips the copy-media setting and checks that the dialog still has no result.
 */
package de.lanteno.mediatool.export;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.lanteno.apple.clip.FcpxVersionSpec;
import de.lanteno.datastore.FileDataStore;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.swing.dialog.ButtonDialog;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The FCPXML export dialog stays open until the user confirms it. The dialog is a window, so this runs only where
 * there is a display (the README's test command gives one).
 */
class FcpXmlExportDialogTest {

    @Test
    void togglingSubclipMergeLeavesTheDialogOpen() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the export dialog needs a display");
        // The instance initializer fills the inherited settings field, so the config has a store
        // to read and write while the loader itself gets null.
        CustomConfigLoader config = new CustomConfigLoader(null) {{ settings = new FileDataStore(); }};
        ExportDialogModel model = new ExportDialogModel(null, config, new ArrayList<>(), false, (FcpxVersionSpec) null);
        // Swing work runs on the event thread. invokeAndWait hands a failure inside the block back
        // to the test thread wrapped in InvocationTargetException, so a failed assertion still
        // fails the test.
        SwingUtilities.invokeAndWait(() -> {
            FcpXmlExportDialog dialog = new FcpXmlExportDialog(null, null, model);
            try {
                // buildUi is looked up on ButtonDialog, where it is declared. getDeclaredMethod on
                // the subclass would not find it, and setAccessible lets it be called from
                // outside.
                Method buildUi = ButtonDialog.class.getDeclaredMethod("buildUi");
                buildUi.setAccessible(true);
                buildUi.invoke(dialog);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Setting the opposite of the current value makes this a change whatever the default
            // is.
            model.getConfig().getCopyMedia().set(!model.getConfig().getCopyMedia().get());
            // A null result means no button has closed the dialog with an answer.
            assertNull(dialog.getResult());
            dialog.dispose();
        });
    }
}
