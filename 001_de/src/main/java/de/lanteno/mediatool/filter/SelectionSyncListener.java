/*
 * Keeps the shared SelectionModel in step with the browser: after each panel switch it stores the
 * current panel's selection, or a reused empty selection when no panel is shown, so the holder
 * never receives null.
 */
package de.lanteno.mediatool.filter;

class SelectionSyncListener extends BrowserListenerAdapter {

    private final de.lanteno.swing2.Sequence<ViewItem> emptySelection = new de.lanteno.swing2.DefaultSelection<>();
    final BrowserPanelManager browser;

    SelectionSyncListener(BrowserPanelManager browserPanelManager) {
        this.browser = browserPanelManager;
    }

    @Override
    public void onChanged() {
        de.lanteno.swing2.Sequence<ViewItem> selection = null;
        if (browser.currentPanel != null) {
            selection = browser.currentPanel.selection();
        }
        browser.selectionHolder
                .setSelection(selection == null ? emptySelection
                        : selection);
    }
}
