package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.browse.BrowseController;
import de.lanteno.mediatool.browse.BrowseView;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.mediatool.browse.ViewMode;
import de.lanteno.content.RegularFile;

import java.awt.event.ActionEvent;

public class DefaultListModeAction extends DefaultRenameAction implements ListModeAction {

    @Override
    protected void showRenameDialog(ActionEvent e, RegularFile item) {
        BrowseView view = actionFactory.getInjector().getInstance(BrowseView.class);
        BrowseController browser = view.getBrowser();
        if (browser != null) {
            ViewItem singleSelection = (ViewItem)selection.selection().first();
            browser.revealItem(singleSelection);
        }
    }

    @Override
    public boolean isEnabled() {
        // Also disabled while the browse view is in DETAIL mode.
        return super.isEnabled() && actionFactory.getInjector().getInstance(BrowseView.class).getViewMode() != ViewMode.DETAIL;
    }
}
