/*
 * Renames the items selected in the browser. A single item gets a modal dialog that asks for a new
 * name. Several items go through a preset-based batch dialog, then a background RenameWorker
 * updates a progress dialog. RenameDialog and RenameWorker call the renamer field to do the actual
 * renaming, and subclasses can replace the single-item step by overriding showRenameDialog.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.rename.PresetModule;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableContexts;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogOptions;
import de.lanteno.swing.dialog.DialogResult;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

public class DefaultRenameAction extends SelectionBoundAction<ViewItem> implements RenameAction {
    final Renamer renamer;
    private final PresetModule dialogBuilder;

    @Inject
    public DefaultRenameAction(SelectionModel<ViewItem> selection, SwingApplication actionFactory, Renamer renamer,
            PresetModule dialogBuilder) {
        super(Resources.getText("Browser.Actions.Rename"), selection, actionFactory);
        this.renamer = renamer;
        this.dialogBuilder = dialogBuilder;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Sequence<ViewItem> selection1 = model.selection();
        // More than one item means batch renaming, exactly one opens the single-item dialog for
        // that item's file details, and an empty selection does nothing.
        if (selection1.size() > 1) {
            renameSelection(e);


        } else if (selection1.size() == 1) {
            ViewItem item = selection1.first();
            showRenameDialog(e, item.getDetails());
        }
    }

    /**
     * The dialog is application-modal, has a message area with OK and Cancel buttons, and is owned
     * by the window that sent the event.
     */
    protected void showRenameDialog(final ActionEvent e, RegularFile item) {
        final RenameDialog dialog = new RenameDialog(this, EventWindows.windowOf(e), Resources.getText("RenameItemDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                new ButtonType[]{ButtonType.SHORT_MESSAGE, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON}, item);
        dialog.showDialog();
    }

    private void renameSelection(ActionEvent e) {
        Window source = EventWindows.windowOf(e);
        Sequence<ViewItem> selection1 = model.selection();
        // The variable contexts depend on the media categories in the selection; the same set goes
        // to the settings and to the worker.
        Set<VariableContext> variableContexts = collectTypes(selection1);
        RenameSettings settings = new RenameSettings(variableContexts);

        // The selection is copied once into an unmodifiable list of source items, so the dialog
        // and the worker get the same list.
        List<SourceItem> items = Collections.unmodifiableList(StreamSupport.stream(selection1.spliterator(), false)
                .map(ViewItem::getDetails)
                .map(SourceItem::of)
                .collect(Collectors.toList()));
        DialogResult result = dialogBuilder.createBuilder()
                .setOwner(source)
                .setInputFiles(items)
                .setSettings(settings)
                .setOptions(new DialogOptions())
                .create()
                .showDialog();

        // Renaming starts only on OK; the progress maximum is the number of selected items, and
        // the worker advances it for each published file.
        if (result == DialogResult.OK) {
            ProgressDialog progress = new ProgressDialog(source, Resources.getText("Browser.Actions.Rename"));
            progress.setMaximum(selection1.size());
            progress.show();

            new RenameWorker(this, items, settings, variableContexts, progress, source).execute();
        }
    }

    /**
     * Maps each item's media category to a context, removing duplicate categories first. The
     * stream is parallel, so the mapping must not depend on order. BATCH_RENAME is always added,
     * so the set holds at most one context per category plus that one.
     */
    private Set<VariableContext> collectTypes(Sequence<ViewItem> selection1) {
        Set<VariableContext> ret = StreamSupport.stream(selection1.spliterator(), true)
                .map(item -> item.getMediaType().getMediaType())
                .distinct()
                .map(VariableContexts::fromCategory)
                .collect(Collectors.toSet());
        ret.add(VariableContext.BATCH_RENAME);
        return ret;
    }
}
