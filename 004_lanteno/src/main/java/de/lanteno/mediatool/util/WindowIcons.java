/*
 * Sets the application icons on top-level windows only. Windows with an owner return early, and
 * where Platform.shouldApplyIcons is false the default icons stay.
 */
package de.lanteno.mediatool.util;

import com.google.common.collect.Lists;

import de.lanteno.mediatool.Resources;
import de.lanteno.os.Platform;

import java.awt.Window;

public class WindowIcons {

    public static void applyAppIcons(Window window) {
        if (window.getOwner() != null) return;
        if (Platform.shouldApplyIcons()) {
            // Six sizes from 16 to 256 pixels are given so that the platform can choose the best
            // fit for each place the icon appears.
            window.setIconImages(Lists.newArrayList(
                    Resources.getIcon("icon_16x16", false).getImage(),
                    Resources.getIcon("icon_32x32", false).getImage(),
                    Resources.getIcon("icon_48x48", false).getImage(),
                    Resources.getIcon("icon_64x64", false).getImage(),
                    Resources.getIcon("icon_128x128", false).getImage(),
                    Resources.getIcon("icon_256x256", false).getImage()
            ));
        }
    }

}
