/*
 * Binds a thumbnail-size slider to the browse view state: the slider is visible only in GRID mode,
 * and each refresh resets its position from the view's thumbnail size.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.browse.BrowseView;
import de.lanteno.mediatool.browse.NoOpBrowseStateListener;
import de.lanteno.mediatool.browse.ViewMode;

import javax.swing.JSlider;

class GridSliderBinder extends NoOpBrowseStateListener {

    final MainWindow tool;
    final JSlider slider;
    final BrowseView model;

    GridSliderBinder(MainWindow tool, JSlider slider, BrowseView model) {
        this.tool = tool;
        this.slider = slider;
        this.model = model;
    }

    @Override
    public void onViewModeChanged(ViewMode oldMode, ViewMode newMode) {
        slider.setVisible(newMode == ViewMode.GRID);
    }

    @Override
    public void refresh() {
        // Values flow only from model to slider here; setValue clamps to the slider's range and
        // notifies its change listeners when the value changes.
        slider.setValue(model.getThumbnailSize());
    }
}
