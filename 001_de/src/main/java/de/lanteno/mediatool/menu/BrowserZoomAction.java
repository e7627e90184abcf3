/*
 * Grid zoom action that makes thumbnails larger or smaller by one ICON_SIZE step. A
 * ZoomStateListener rechecks canZoom after each view-mode or thumbnail-size change, so the action
 * stays enabled only while a step in its direction is possible.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowsePanel;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewMode;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

class BrowserZoomAction extends BaseAction {
    private final BrowserView browser;
    private final boolean zoomIn;

    BrowserZoomAction(BrowserView browser, boolean zoomIn) {
        super(labelFor(zoomIn));
        this.browser = browser;
        this.zoomIn = zoomIn;
        setEnabled(canZoom());
        browser.addBrowserListener(new ZoomStateListener(this));
    }
    
    private static String labelFor(boolean zoomIn) {
        return Resources.getText(zoomIn ? "Browser.Grid.Actions.ZoomIn" : 
            "Browser.Grid.Actions.ZoomOut");
    }
    
    /**
     * Zoom in is possible below LARGE_THUMBNAIL_SIZE and zoom out above GRID_THUMBNAIL_SIZE, and
     * both only in grid mode.
     */
    final boolean canZoom() {
        return (browser.getViewMode() == ViewMode.GRID) 
                && (zoomIn ? browser.getThumbnailSize() < BrowsePanel.LARGE_THUMBNAIL_SIZE
                        : browser.getThumbnailSize() > BrowsePanel.GRID_THUMBNAIL_SIZE);
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        int m = browser.getThumbnailSize();
        // The step is not clamped here, so the size stays within its bounds only because canZoom
        // disables the action at either end.
        m += (zoomIn ? 1 : -1) * BrowsePanel.ICON_SIZE;
        browser.setThumbnailSize(m);
    }
}
