/*
 * Keeps the status bar's thumbnail slider in step with the browser view. The slider is visible
 * only in grid mode, and its value follows the thumbnail size whenever the size or the view
 * changes.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.filter.BrowserListenerAdapter;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewMode;

import javax.swing.JSlider;

class BrowseSliderListener extends BrowserListenerAdapter {

    final JSlider slider;
    final BrowserView browserView;
    final MainWindow mainWindow;

    BrowseSliderListener(MainWindow mainWindow, JSlider slider, BrowserView browserView) {
        this.mainWindow = mainWindow;
        this.slider = slider;
        this.browserView = browserView;
    }

    @Override
    public void onViewModeChanged(ViewMode oldMode, ViewMode newMode) {
        this.slider.setVisible(newMode == ViewMode.GRID);
    }

    @Override
    public void onThumbnailSizeChanged(int oldValue, int newValue) {
        this.slider.setValue(newValue);
    }

    @Override
    public void onChanged() {
        // onChanged carries no value, so the size is read again from the view.
        this.slider.setValue(this.browserView.getThumbnailSize());
    }
}
