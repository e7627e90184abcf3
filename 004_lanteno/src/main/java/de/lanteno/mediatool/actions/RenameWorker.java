/*
 * Runs a rename batch on a SwingWorker background thread and feeds its progress to a
 * ProgressDialog. doInBackground calls renameAll, whose callback publishes values. Swing delivers
 * these in batches to process on the event thread, which advances the dialog by the number of
 * values. done closes the dialog and reports any failure.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.ErrorReporter;
import de.lanteno.mediatool.filenaming.FileNamingOptions;
import de.lanteno.swing.ProgressDialog;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import javax.swing.SwingWorker;

class RenameWorker extends SwingWorker
{
    final List<SourceItem> items;
    final FileNamingOptions settings;
    final Set types;
    final ProgressDialog progressDialog;
    final Window window;
    /**
     * Supplies the FilenameComputer and, on failure, the registry used for error reporting.
     */
    final RenameAction owner;

    RenameWorker(
            RenameAction owner,
            List<SourceItem> items,
            FileNamingOptions settings,
            Set types,
            ProgressDialog progressDialog,
            Window window)
    {
        this.owner = owner;
        this.items = items;
        this.settings = settings;
        this.types = types;
        this.progressDialog = progressDialog;
        this.window = window;
    }

    protected Void renameInBackground()
    {
        owner.filenameComputer.renameAll(
                items.stream().map(SourceItem::resource),
                settings,
                types,
                n -> publish(n));
        return null;
    }

    @Override
    protected void process(List chunks)
    {
        // Several published values can arrive in one chunk list, so advancing by its size counts
        // each of them.
        progressDialog.advance(chunks.size());
    }

    @Override
    protected void done()
    {
        // The dialog closes first, whether or not the work failed. get() then rethrows a
        // background failure wrapped in an ExecutionException, which is reported against the
        // window.
        progressDialog.close();
        try {
            get();
        } catch (Exception e) {
            ErrorReporter.reportError(owner.registry, this.window, e);
        }
    }

    @Override
    protected Object doInBackground()
    {
        return renameInBackground();
    }
}
