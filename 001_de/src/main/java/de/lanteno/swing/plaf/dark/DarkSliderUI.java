package de.lanteno.swing.plaf.dark;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthSliderUI;

/**
 * Slider delegate of the dark look and feel, which names it by class name. Track and thumb are
 * painted by the Slider painters that DarkLookAndFeel.installSlider puts into the Nimbus styles.
 */
public class DarkSliderUI extends SynthSliderUI {

    public DarkSliderUI(JSlider slider) {
        super(slider);
    }

    public static ComponentUI createUI(JComponent c) {
        return new DarkSliderUI((JSlider) c);
    }
}
