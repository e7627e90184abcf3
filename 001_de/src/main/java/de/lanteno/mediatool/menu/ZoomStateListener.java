/*
 * Keeps a BrowserZoomAction's enabled state current by rechecking canZoom after both view-mode and
 * thumbnail-size changes, since either one can move a zoom step into or out of range.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.mediatool.filter.BrowserListenerAdapter;
import de.lanteno.mediatool.filter.ViewMode;

class ZoomStateListener extends BrowserListenerAdapter {
    final BrowserZoomAction action;

    ZoomStateListener(BrowserZoomAction action) {
        this.action = action;
    }

    @Override
    public void onViewModeChanged(ViewMode oldValue, ViewMode newValue) {
        action.setEnabled(action.canZoom());
    }
    
    @Override
    public void onThumbnailSizeChanged(int oldValue, int newValue) {
        action.setEnabled(action.canZoom());
    }
}
