/*
 * Batch-renames the items selected in the browser after the user confirms naming options in a
 * dialog. It gathers the item kinds of the selection to choose which naming variables are offered
 * and wraps each selected resource as a source item. On OK it records the choice, opens a progress
 * dialog and refreshes the browse view. It then hands the work to a RenameWorker that renames off
 * the event thread.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.datastore.DataStore;
import de.lanteno.framework.context.ActionDataSource;
import de.lanteno.framework.context.ActionRegistry;
import de.lanteno.framework.context.MediaSelection;
import de.lanteno.files.MediaContent;
import de.lanteno.mediatool.RenameTracker;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filenaming.FileNamingDialogFactory;
import de.lanteno.mediatool.filenaming.FileNamingOptions;
import de.lanteno.mediatool.filenaming.FilenameComputer;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.filter.BrowseViewUpdates;
import de.lanteno.mediatool.filter.BrowserItem;
import de.lanteno.mediatool.variables.ItemKind;
import de.lanteno.mediatool.variables.ItemKinds;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing.ProgressDialog;
import de.lanteno.swing.dialogs.DialogPanel;
import de.lanteno.swing.dialogs.DialogResult;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

public class RenameAction extends BaseAction<BrowserItem>
{
    /**
     * Package-visible because RenameWorker calls renameAll through this field.
     */
    final FilenameComputer filenameComputer;
    private final FileNamingDialogFactory dialogFactory;
    private final DataStore settingsStore;

    @Inject
    public RenameAction(
            ActionDataSource<BrowserItem> dataSource,
            ActionRegistry registry,
            FilenameComputer filenameComputer,
            FileNamingDialogFactory dialogFactory,
            CustomConfigLoader componentBuilder)
    {
        super(Resources.getString("Browser.Actions.Rename"), dataSource, registry);
        this.filenameComputer = filenameComputer;
        this.dialogFactory = dialogFactory;
        // The settings store is taken from the config loader once and later passed to
        // RenameTracker.
        this.settingsStore = componentBuilder.getSettings();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        rename(event);
    }

    @SuppressWarnings("unchecked")
    private void rename(ActionEvent event)
    {
        Window window = ComponentUtils.windowOf(event);

        MediaSelection<BrowserItem> selection = dataSource.selection();
        // The item kinds decide which naming variables the options and dialog offer.
        Set<ItemKind> types = collectTypes(selection);
        FileNamingOptions options = new FileNamingOptions(types);
        DialogPanel contentPanel = new DialogPanel();

        // One unmodifiable list, in selection order, goes to the dialog, the tracker count and the
        // worker.
        final List<SourceItem> items = Collections.unmodifiableList(StreamSupport.stream(selection.spliterator(), false)
                .map(BrowserItem::resource)
                .map(SourceItem::of)
                .collect(Collectors.toList()));

        // Any result other than OK leaves every file untouched.
        if (dialogFactory.newBuilder()
                .owner(window)
                .items(items)
                .options(options)
                .panel(contentPanel)
                .build().showDialog() == DialogResult.OK)
        {
            RenameTracker.record(options, items.size(), settingsStore);

            ProgressDialog progressDialog = new ProgressDialog(window, Resources.getString("Actions.Rename"));
            // The total is one step per selected item; RenameWorker advances one step per value
            // its rename callback publishes.
            progressDialog.setTotal(selection.size());
            progressDialog.open();

            // The browse view is refreshed with the item resources before the worker is started.
            BrowseViewUpdates.refresh(
                    registry.get(BrowseViewPartState.class),
                    (Iterable) items.stream()
                            .map(SourceItem::resource)
                            .collect(Collectors.toList())
            );

            // execute runs the renames on a SwingWorker thread, so this method returns while the
            // progress dialog stays open.
            new RenameWorker(this, items, options, types, progressDialog, window).execute();
        }
    }

    private Set<ItemKind> collectTypes(MediaSelection<BrowserItem> selection)
    {
        // Content kinds are collected with a parallel stream, deduplicated and mapped to naming
        // kinds. The batch marker and a single-or-multi marker are then added. For example, three
        // selected videos give the video kind, BATCH_RENAME and MULTI; an empty selection also
        // gets MULTI because only size 1 yields SINGLE.
        Set<ItemKind> types = StreamSupport.stream(selection.spliterator(), true)
                .map(BrowserItem::content)
                .map(MediaContent::kind)
                .distinct()
                .map(ItemKinds::forKind)
                .collect(Collectors.toSet());
        types.add(ItemKind.BATCH_RENAME);
        types.add(selection.size() == 1 ? ItemKind.SINGLE : ItemKind.MULTI);
        return types;
    }
}
