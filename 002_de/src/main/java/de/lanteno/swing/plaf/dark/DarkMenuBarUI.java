/*
 * Supplies the menu bar UI for the system screen menu bar. createUI logs an error when the screen
 * menu bar property is not set, then continues anyway.
 */
package de.lanteno.swing.plaf.dark;

import com.apple.laf.AquaLookAndFeel;

import com.apple.laf.AquaMenuBarUI;

import javax.swing.JComponent;
import javax.swing.PopupFactory;
import javax.swing.plaf.ComponentUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides its {@link #createUI(javax.swing.JComponent)} method for use with the
 * screen menu bar, enabled by the -Dapple.laf.useScreenMenuBar=true system property.
 */
public class DarkMenuBarUI extends AquaMenuBarUI {

    public static ComponentUI createUI(JComponent c) {
        if (!Boolean.getBoolean("apple.laf.useScreenMenuBar")) {
            Logger LOG = LoggerFactory.getLogger(DarkMenuBarUI.class);
            LOG.error("DarkMenuBarUI only works with screen menu bar. Please set -Dapple.laf."
                    + " useScreenMenuBar=\"true\"");
        }
        // Initializes a fresh Aqua look and feel and sets DarkPopupFactory as the shared popup
        // factory on every call, then returns a new delegate.
        new AquaLookAndFeel().initialize();
        PopupFactory.setSharedInstance(new DarkPopupFactory());
        return new DarkMenuBarUI();
    }

}
