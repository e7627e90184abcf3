package de.lanteno.swing.plaf.dark;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthToggleButtonUI;

/**
 * Toggle button delegate of the dark look and feel, which names it by class name. It paints through the
 * Nimbus styles, which DarkLookAndFeel fills with the dark theme's colours and painters.
 */
public class DarkToggleButtonUI extends SynthToggleButtonUI {

    public static ComponentUI createUI(JComponent c) {
        return new DarkToggleButtonUI();
    }
}
