/*
 * A rename action that handles a single item by starting in-place editing in the browser panel
 * instead of opening a dialog. It is enabled only when the browser view is not in detail mode. A
 * selection of several items still goes through the inherited batch rename.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.mediatool.rename.PresetModule;
import de.lanteno.mediatool.rename.Renamer;
import de.lanteno.content.RegularFile;
import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.SwingApplication;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class DefaultListModeAction extends DefaultRenameAction implements ListModeAction {

    @Inject
    public DefaultListModeAction(SelectionModel<ViewItem> selection, SwingApplication actionFactory, Renamer renamer,
            PresetModule dialogBuilder) {
        super(selection, actionFactory, renamer, dialogBuilder);
    }

    @Override
    protected void showRenameDialog(ActionEvent e, RegularFile item) {
        // The view is looked up from the injector on every call; if it has no panel, nothing
        // happens. The item argument is not used; the first selected item is edited instead.
        BrowserView view = selectionProvider.getInjector().getInstance(BrowserView.class);
        BrowsePanel browser = view.getPanel();
        if (browser != null) {
            browser.editItem(model.selection().first());
        }
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && selectionProvider.getInjector().getInstance(BrowserView.class).getViewMode() != ViewMode.DETAIL;
    }
}
