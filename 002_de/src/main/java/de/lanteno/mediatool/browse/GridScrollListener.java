/*
 * Scroll adjustments schedule an update of visible items, but only while the browser is in GRID
 * mode; other modes ignore scrolling.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class GridScrollListener implements AdjustmentListener {
    final BrowsePanel browser;

    GridScrollListener(BrowsePanel browser) {
        this.browser = browser;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        if (browser.viewMode == ViewMode.GRID) {
            browser.scheduleVisibleUpdate();
        }
    }
}
