/*
 * On Windows only, sets the application icon in six sizes, from 16 to 256 pixels, on windows that
 * have no owner. Owned windows and other platforms are left unchanged.
 */
package de.lanteno.mediatool.util;

import com.google.common.collect.Lists;

import de.lanteno.mediatool.Resources;
import de.lanteno.process.Platform;

import java.awt.Image;
import java.awt.Window;

public class WindowIcons {

    public static void applyIcons(Window window) {
        if (window.getOwner() == null && Platform.isWindows()) {
            // setIconImages lets the platform pick the size that best fits each place where it
            // shows the icon.
            window.setIconImages(Lists.<Image>newArrayList(
                    Resources.loadImageIcon("icon_16x16", false).getImage(),
                    Resources.loadImageIcon("icon_32x32", false).getImage(),
                    Resources.loadImageIcon("icon_48x48", false).getImage(),
                    Resources.loadImageIcon("icon_64x64", false).getImage(),
                    Resources.loadImageIcon("icon_128x128", false).getImage(),
                    Resources.loadImageIcon("icon_256x256", false).getImage()));
        }
    }
}
