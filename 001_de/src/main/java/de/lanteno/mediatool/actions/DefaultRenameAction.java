package de.lanteno.mediatool.actions;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.rename.PresetModule;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableContexts;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.DialogOptions;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.swing.SwingWorker;

/**
 * Renames the selected browser items: the batch rename dialog sets the naming pattern (presets and
 * variables), then the renamer moves the files in the background behind a progress dialog.
 */
public class DefaultRenameAction extends SelectionBoundAction<ViewItem> implements RenameAction {

    private final Renamer renamer;
    private final PresetModule renameDialogs;

    @Inject
    public DefaultRenameAction(SelectionModel<ViewItem> model, SwingApplication application,
            Renamer renamer, PresetModule renameDialogs) {
        super(Resources.getText("Browser.Actions.Rename"), model, application);
        this.renamer = renamer;
        this.renameDialogs = renameDialogs;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Window window = EventWindows.windowOf(event);
        Sequence<ViewItem> selection = model.selection();
        // The contexts are collected once, so the settings and the renamer share the same set.
        Set<VariableContext> contexts = collectContexts(selection);
        RenameSettings settings = new RenameSettings(contexts);

        // One source item per selected item, in selection order, shared by the dialog and the
        // worker, so the worker renames exactly the items shown.
        List<SourceItem> items = Collections.unmodifiableList(
                StreamSupport.stream(selection.spliterator(), false)
                        .map(ViewItem::getDetails)
                        .map(SourceItem::of)
                        .collect(Collectors.toList()));

        DialogResult result = renameDialogs.createBuilder()
                .setOwner(window)
                .setInputFiles(items)
                .setSettings(settings)
                .setOptions(new DialogOptions())
                .create()
                .showDialog();

        // Any result but OK leaves all files untouched.
        if (result == DialogResult.OK) {
            ProgressDialog progress = new ProgressDialog(window, Resources.getText("Browser.Actions.Rename"));
            progress.setMaximum(items.size());
            progress.show();
            new RenameWorker(items, settings, contexts, progress, window).execute();
        }
    }

    /**
     * The media kinds of the selection, BATCH_RENAME, and SINGLE for one item or MULTI otherwise.
     */
    private static Set<VariableContext> collectContexts(Sequence<ViewItem> selection) {
        Set<VariableContext> contexts = StreamSupport.stream(selection.spliterator(), false)
                .map(item -> item.getMediaType().getMediaType())
                .distinct()
                .map(VariableContexts::fromCategory)
                .collect(Collectors.toSet());
        contexts.add(VariableContext.BATCH_RENAME);
        contexts.add(selection.size() == 1 ? VariableContext.SINGLE : VariableContext.MULTI);
        return contexts;
    }

    /**
     * Runs the rename off the event thread; each renamed file advances the progress dialog.
     */
    private class RenameWorker extends SwingWorker<Void, RegularFile> {
        private final List<SourceItem> items;
        private final RenameSettings settings;
        private final Set<VariableContext> contexts;
        private final ProgressDialog progress;
        private final Window window;

        RenameWorker(List<SourceItem> items, RenameSettings settings, Set<VariableContext> contexts,
                ProgressDialog progress, Window window) {
            this.items = items;
            this.settings = settings;
            this.contexts = contexts;
            this.progress = progress;
            this.window = window;
        }

        @Override
        protected Void doInBackground() {
            renamer.renameAll(items.stream().map(SourceItem::getItem), settings, contexts, this::publish);
            return null;
        }

        @Override
        protected void process(List<RegularFile> renamed) {
            progress.increment(renamed.size());
        }

        @Override
        protected void done() {
            progress.finish();
            // A failure of the whole rename is reported once the progress dialog is closed.
            try {
                get();
            } catch (Exception e) {
                ErrorDialogs.showError(selectionProvider, window, e);
            }
        }
    }
}
