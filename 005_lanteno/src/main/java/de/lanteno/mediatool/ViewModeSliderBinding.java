/*
 * Keeps a slider in step with the library view. It follows the zoom value, is visible only in GRID
 * mode, and refreshFromViewModel reloads the value from the LibraryModel.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.mediatool.browse.ViewMode;
import de.lanteno.mediatool.browse.ViewModeListener;

import javax.swing.JSlider;

class ViewModeSliderBinding extends ViewModeListener {
    final JSlider slider;
    final LibraryModel viewModel;

    ViewModeSliderBinding(MainWindow mainWindow, JSlider theSlider, LibraryModel vm) {
        slider = theSlider;
        viewModel = vm;
    }

    @Override
    public void onValueChanged(int oldValue, int newValue) {
        // JSlider clamps to its range, so a value outside min and max puts the knob at the nearest
        // end.
        slider.setValue(newValue);
    }

    @Override
    public void onModeChanged(ViewMode oldMode, ViewMode newMode) {
        slider.setVisible(ViewMode.GRID == newMode);
    }

    @Override
    public void refreshFromViewModel() {
        slider.setValue(viewModel.getZoomLevel());
    }
}
