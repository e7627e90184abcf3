package de.lanteno.swing.plaf.dark;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthTabbedPaneUI;

/**
 * Tabbed pane delegate of the dark look and feel, which names it by class name. It paints through the
 * Nimbus styles, which DarkLookAndFeel fills with the dark theme's colours and painters.
 */
public class DarkTabbedPaneUI extends SynthTabbedPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new DarkTabbedPaneUI();
    }
}
