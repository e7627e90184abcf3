/*
 * Collects what one ALE export dialog needs (the config loader, owner window, SwingApplication and
 * pending clip analysis) for the superclass to build the model and the dialog. Callers chain the
 * setters and finish with the inherited create(); AleExportAction gets its ExportAleDialog that
 * way.
 */
package de.lanteno.mediatool.ale;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.content.RegularFile;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Fields marked InjectedField hold the values handed to the dialog and its model. AleDialogModel's
 * constructor takes the environment and the analysis future.
 */
public class AleDialogBuilder extends ComponentProvider<AleDialogModel, ExportAleDialog> {

    @InjectedField
    private final CustomConfigLoader environment;
    @InjectedField
    private Window window;
    @InjectedField
    private SwingApplication formatter;
    @InjectedField
    private CompletableFuture<Map<RegularFile, ClipFormat>> analysis;

    /**
     * The superclass receives the model and dialog classes it must build. The environment is the
     * only value that is fixed here, so a new builder already has it.
     */
    public AleDialogBuilder(CustomConfigLoader environment) {
        super(AleDialogModel.class, ExportAleDialog.class);
        this.environment = environment;
    }

    /**
     * Each setter returns the builder so calls can be chained. A setter that is never called
     * leaves its field null.
     */
    public AleDialogBuilder setWindow(Window window) {
        this.window = window;
        return this;
    }

    public AleDialogBuilder setFormatter(SwingApplication formatter) {
        this.formatter = formatter;
        return this;
    }

    public AleDialogBuilder setAnalysis(CompletableFuture<Map<RegularFile, ClipFormat>> analysis) {
        this.analysis = analysis;
        return this;
    }

}
