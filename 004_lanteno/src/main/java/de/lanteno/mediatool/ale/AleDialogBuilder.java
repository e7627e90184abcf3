package de.lanteno.mediatool.ale;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.content.RegularFile;
import de.lanteno.ui.DialogBuilder;
import de.lanteno.ui.Injectable;

import java.awt.Window;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Fields marked Injectable hold the values handed to the dialog and its model. AleDialogModel's
 * constructor takes the environment and the analysis future.
 */
public class AleDialogBuilder extends DialogBuilder<AleDialogModel, ExportAleDialog> {

    @Injectable
    private final CustomConfigLoader environment;
    @Injectable
    private Window window;
    @Injectable
    private SwingApplication formatter;
    @Injectable
    private CompletableFuture<Map<RegularFile, ClipFormat>> analysis;

    public AleDialogBuilder(CustomConfigLoader environment) {
        super(AleDialogModel.class, ExportAleDialog.class);
        this.environment = environment;
    }

    public AleDialogBuilder setWindow(Window window) {
        this.window = window;
        return this;
    }

    public AleDialogBuilder setFormatter(SwingApplication formatter) {
        this.formatter = formatter;
        return this;
    }

    /**
     * Must be set before the dialog is built, because the model subscribes to this future in its
     * constructor.
     */
    public AleDialogBuilder setAnalysis(CompletableFuture<Map<RegularFile, ClipFormat>> analysis) {
        this.analysis = analysis;
        return this;
    }

}
