package de.lanteno.mediatool.actions;

import de.lanteno.media.components.SourceItem;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.mediatool.naming.NamingDialogModelFactory;
import de.lanteno.mediatool.naming.RenameSettings;
import de.lanteno.mediatool.naming.Renamer;
import de.lanteno.mediatool.variables.Context;
import de.lanteno.mediatool.variables.ContextUtils;
import de.lanteno.content.RegularFile;
import de.lanteno.content.MediaType;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.SwingEvents;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.builder.DialogResult;
import de.lanteno.swing.builder.WritableDialogEnablement;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

/**
 * Renames the selected view items. One item goes through a single-name dialog; several go through
 * the batch naming dialog and a background worker.
 */
public class DefaultRenameAction extends AbstractSelectionAction<ViewItem> implements RenameAction {
    @Inject Renamer renamer;
    @Inject private NamingDialogModelFactory dialogBuilder;

    public DefaultRenameAction() {
        super(Resources.getString("Browser.Actions.Rename"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Selection selection1 = selection.selection();
        // An empty selection does nothing.
        if (selection1.size() > 1) {
            renameSelection(e);


        } else if (selection1.size() == 1) {
            ViewItem item = (ViewItem)selection1.first();
            // It is the item's media source that gets renamed, not the view item.
            showRenameDialog(e, item.getMediaSource());
        }
    }

    protected void showRenameDialog(final ActionEvent e, RegularFile item) {
        final RenameDialog dialog = new RenameDialog(this, SwingEvents.findWindow(e), Resources.getString("RenameItemDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                new DialogOption[]{DialogOption.SHORT_MESSAGE, DialogOption.OK_BUTTON, DialogOption.CANCEL_BUTTON}, item);
        // The rename happens in the dialog's OK handler, so the result isn't checked here.
        dialog.showAndGetResult();
    }

    private void renameSelection(ActionEvent e) {
        Window source = SwingEvents.findWindow(e);
        Selection<ViewItem> selection1 = selection.selection();
        // The contexts are collected once, so the settings and the worker share the same set.
        Set<Context> variableContexts = collectTypes(selection1);
        RenameSettings settings = new RenameSettings(variableContexts);

        WritableDialogEnablement enablement = new WritableDialogEnablement();

        // The list is built once and shared by the dialog and the worker, so the worker renames
        // exactly the items shown. It is unmodifiable, so neither side can change it.
        List<SourceItem> items = Collections.unmodifiableList(StreamSupport.stream(selection1.spliterator(), false)
                .map(ViewItem::getMediaSource)
                .map(SourceItem::new)
                .collect(Collectors.toList()));
        DialogResult result = dialogBuilder.createDialogModel()
                .window(source)
                .items(items)
                .settings(settings)
                .enablement(enablement)
                .build()
                .showAndGetResult();

        // Any result but OK leaves all files untouched.
        if (result == DialogResult.OK) {
            ProgressDialog progress = new ProgressDialog(source, Resources.getString("Browser.Actions.Rename"));
            // The total is the selection size; the worker advances the bar by however many items
            // the renamer publishes.
            progress.setTotal(selection1.size());
            progress.show();

            new RenameWorker(this, items, settings, variableContexts, progress, source).execute();
        }
    }

    private Set<Context> collectTypes(Selection<ViewItem> selection1) {
        // Categories are deduplicated before mapping, so three videos and one image yield at most
        // two category contexts. The parallel stream is fine because the result is collected into
        // a set.
        Set<Context> ret = StreamSupport.stream(selection1.spliterator(), true)
                .map(ViewItem::getStorageKind)
                .map(MediaType::getCategory)
                .distinct()
                .map(ContextUtils::contextOf)
                .collect(Collectors.toSet());
        // Always included, even when the selection has a single category.
        ret.add(Context.BATCH_RENAME);
        return ret;
    }
}
