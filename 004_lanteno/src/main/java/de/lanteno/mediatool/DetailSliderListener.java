/*
 * Keeps the status bar zoom slider in step with the browse view state: it shows the slider only in
 * grid mode and copies zoom changes from the state into it.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.filter.BrowseViewAdapter;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.filter.ViewMode;

import javax.swing.JSlider;

class DetailSliderListener extends BrowseViewAdapter {
    final JSlider slider;
    final BrowseViewPartState viewModel;
    final MainWindow owner;

    DetailSliderListener(MainWindow owner, JSlider slider, BrowseViewPartState viewModel) {
        this.owner = owner;
        this.slider = slider;
        this.viewModel = viewModel;
    }

    @Override
    public void viewModeChanged(ViewMode oldValue, ViewMode newValue) {
        // Hidden in every mode other than grid, since zoom only affects the grid.
        slider.setVisible(newValue == ViewMode.GRID);
    }

    @Override
    public void zoomChanged(int oldValue, int newValue) {
        // Setting the value fires the slider's own change listener, which writes the zoom back to
        // the state.
        slider.setValue(newValue);
    }

    @Override
    public void refresh() {
        // Rereads the zoom from the state instead of using an event value, so a full refresh
        // resyncs the slider.
        slider.setValue(viewModel.getZoom());
    }
}
