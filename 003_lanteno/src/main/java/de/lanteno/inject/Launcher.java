/*
 * Starts an application. It optionally shows a splash window, builds a container from the given
 * modules plus one module that binds the application class and the container itself, then creates
 * and runs the application according to its kind. Swing applications are fetched as
 * SwingApplication and launched, and injected tasks are fetched and run; for any other Application
 * only the bindings are installed. All window work is posted to the Swing event thread.
 */
package de.lanteno.inject;

import com.google.common.base.Strings;
import com.google.common.base.Suppliers;

import de.lanteno.app.swing.SwingApplication;
import de.lanteno.inject.task.InjectedTask;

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

/**
 * Bootstrap class of the application
 */
public class Launcher {

  public static void launch(final Class<? extends Application> application, Module... modules) {
    // This test comes before the task test in both places, so a class of both kinds is treated as
    // Swing.
    final boolean isSwing = SwingApplication.class.isAssignableFrom(application);
    final AtomicReference<JFrame> splashRef = new AtomicReference<>();
    final String splashPath = System.getProperty("lanteno.app.splash");
    if (isSwing) {
      // The splash appears only when the lanteno.app.splash property names an existing file.
      if (!Strings.isNullOrEmpty(splashPath) && new File(splashPath).exists()) {
        SwingUtilities.invokeLater(() -> {
          final JFrame splash = new JFrame();
          splash.setUndecorated(true);
          splash.getContentPane().add(new JLabel(new ImageIcon(splashPath)));
          splash.setBackground(new Color(55, 65, 70));
          splash.pack();
          final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          final Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(
              splash.getGraphicsConfiguration());
          // Centers the splash inside the usable screen area. Example: a 1920x1080 screen with a
          // 40-pixel bottom inset and a 400x300 splash gives an available area of 1920x1040 and a
          // location of (760, 370).
          final int availableWidth = (int) (screenSize.getWidth() - insets.left - insets.right);
          final int availableHeight = (int) (screenSize.getHeight() - insets.top - insets.bottom);
          splash.setLocation((availableWidth - splash.getWidth()) / 2 + insets.left,
              (availableHeight - splash.getHeight()) / 2 + insets.top);
          splash.setVisible(true);
          // Written on the event thread, where the later hide tasks read it; invokeLater runs
          // tasks in posting order, so they see it set.
          splashRef.set(splash);
        });
      }
    }
    final boolean isTask = InjectedTask.class.isAssignableFrom(application);
    try {
      final Container container = new Container();
      for (Module mod : modules) {
        container.install(mod);
      }
      container.install(new Module() {
        @Override
        public void configure(Binder binder) {
          if (isSwing) {
            // The cast is backed by the isAssignableFrom check above. The key is the category
            // interface, so getInstance for that interface returns a single instance of the
            // application class.
            binder.bindToImplementation(SwingApplication.class, (Class<? extends SwingApplication>) application).asSingleton();
          } else if (isTask) {
            binder.bindToImplementation(InjectedTask.class, (Class<? extends InjectedTask>) application).asSingleton();
          } else {
            binder.bindToImplementation(Application.class, application).asSingleton();
          }
          // Lets components inject the running container; addDisposable ignores the container when
          // it registers itself.
          binder.bindToSupplier(Container.class, Suppliers.ofInstance(container)).asSingleton();
        }
      });
      if (isSwing) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            if (splashRef.get() != null) {
              splashRef.get().setVisible(false);
            }
          }
        });
        // Eager singletons are created before the application instance is requested.
        container.execute();
        SwingApplication swingApplication = container.getInstance(SwingApplication.class);
        swingApplication.launch();
      } else if (isTask) {
        container.execute();
        InjectedTask injectedTask = container.getInstance(InjectedTask.class);
        injectedTask.run();
      }
    } finally {
      // Runs even when startup throws, so a failed launch does not leave the splash on screen.
      if (isSwing) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            final JFrame splashFrame = splashRef.get();
            if (splashFrame != null && splashFrame.isVisible()) {
              splashFrame.setVisible(false);
            }
          }
        });
      }
    }
  }

}
