package de.lanteno.swing.plaf.dark;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Toggle button delegate of the dark look and feel, which names it by class name. It is the
 * button delegate, so toggles get the same style classes, segment layout and selected paint.
 */
public class DarkToggleButtonUI extends DarkButtonUI {

    public static ComponentUI createUI(JComponent c) {
        return new DarkToggleButtonUI();
    }
}
