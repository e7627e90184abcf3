/*
 * Starts an application class through the container. For a SwingApplication subtype, it may first
 * show a splash image whose path comes from the lanteno.app.splash system property. It then
 * assembles a Container2 from the given modules plus a ContainerModule, runs it, and launches the
 * bound SwingApplication or Launchable. The splash frame is touched only on the Swing event
 * thread, and is shared through an AtomicReference that stays null when no splash was shown. The
 * hide tasks are queued after the task that builds the frame, and the event queue runs tasks in
 * order, so the hide tasks see the frame if one was made.
 */
package de.lanteno.inject;

import com.google.common.base.Strings;

import de.lanteno.app.Aggressiveness;
import de.lanteno.inject.launch.Launchable;
import de.lanteno.swing2.SwingApplication;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class AppLauncher {

    public static void launch(Class<? extends Aggressiveness> appClass, Module2... modules) {  // NO_UCD

        final boolean isApp = SwingApplication.class.isAssignableFrom(appClass);
        final AtomicReference<JFrame> splashRef = new AtomicReference<>();
        final String splashPath = System.getProperty("lanteno.app.splash");

        if (isApp) {
            if (!Strings.isNullOrEmpty(splashPath)) {
                if (new File(splashPath).exists()) {
                    // The frame is built on the event thread and stored only once shown, so
                    // it is checked on the event thread too.
                    SwingUtilities.invokeLater(() -> {
                        JFrame splashFrame = new JFrame();
                        splashFrame.setUndecorated(true);
                        splashFrame.getContentPane().add(new JLabel(new ImageIcon(splashPath)));
                        splashFrame.setBackground(new Color(55, 65, 70));
                        splashFrame.pack();

                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(splashFrame.getGraphicsConfiguration());
                        // Centres the frame within the usable screen area. For a 1920x1080 screen
                        // with a 40-pixel bottom inset and a 400x300 image, the width is 1920 and
                        // the height 1040, giving x 760 and y 370, which are then shifted by the
                        // left and top insets.
                        int width = (int) (screenSize.getWidth() - screenInsets.left - screenInsets.right);
                        int height = (int) (screenSize.getHeight() - screenInsets.top - screenInsets.bottom);
                        int x = (width - splashFrame.getWidth()) / 2;
                        int y = (height - splashFrame.getHeight()) / 2;
                        splashFrame.setLocation(x + screenInsets.left, y + screenInsets.top);

                        splashFrame.setVisible(true);
                        splashRef.set(splashFrame);
                    });
                }
            }
        }
        boolean isRunnable = Launchable.class.isAssignableFrom(appClass);
        try {
            Container2 container = new Container2();

            for (Module2 module : modules) {
                container.addModule(module);
            }

            // Added last, so a key that a caller's module already binds keeps that module's
            // binding, because lookups return the first module's match.
            container.addModule(new ContainerModule(isApp, appClass, isRunnable, container));
            if (isApp) {
                SwingUtilities.invokeLater(() -> {
                    if (splashRef.get() != null) {
                        new HideFrame(splashRef).run();
                    }
                });
                container.run();
                container.getInstance(SwingApplication.class).launch();
            }
            else if (isRunnable) {
                container.run();
                container.getInstance(Launchable.class).run();
            }
        }
        finally {
            // Runs even when assembly or launch throws, and hides the splash only if it is still
            // visible.
            SwingUtilities.invokeLater(() -> {
                if (splashRef.get() != null) {
                    new HideVisibleFrame(splashRef).run();
                }
            });
        }
    }
}
