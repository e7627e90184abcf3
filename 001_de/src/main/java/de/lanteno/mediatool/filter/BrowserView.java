package de.lanteno.mediatool.filter;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.ComponentInstaller;
import de.lanteno.media.components.index.VolumeProvider;
import de.lanteno.mixins.binding.DefaultImplementation;

/**
 * DefaultImplementation names BrowserPanelManager as the implementation of this view.
 */
@DefaultImplementation(BrowserPanelManager.class)
public interface BrowserView extends SelectionModel<ViewItem>, ComponentInstaller {

    /**
     * Setting key for restoring the browser panel when a device reconnects.
     */
    String RESTORE_PANEL_ON_RECONNECT = "browser.restorePanelOnDeviceReconnect";

    void clearSelection();

    void setViewMode(ViewMode mode);

    ViewMode getViewMode();

    /**
     * The thumbnail size in pixels, separate from the ViewMode.
     */
    void setThumbnailSize(int size);

    int getThumbnailSize();

    void addBrowserListener(BrowserListener listener);

    BrowsePanel getPanel();

    BrowsePanel createPanel(VolumeProvider fsAdapter);

    void refresh();

    void selectAll();

    /** Gives the shown panel the state the settings hold from the last run. */
    void restoreState();

    void selectNone();

    void goUp();

    void goBack();

    void goForward();
}
