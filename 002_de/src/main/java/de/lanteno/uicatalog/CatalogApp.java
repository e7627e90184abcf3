/*
 * Entry point of the catalog. launch picks a look and feel from the command-line arguments,
 * installs it and starts the app through AppLauncher with a fixed registry of eight sample
 * classes. The application name and version come from a properties file read once when the class
 * loads. prepare builds the window around a SampleBrowserPanel obtained from the injector. It also
 * wires a menu bar whose two callbacks rebuild either the whole panel or only its current tab.
 */
package de.lanteno.uicatalog;

import com.apple.laf.AquaLookAndFeel;
import com.google.common.base.Suppliers;

import de.lanteno.inject.AppLauncher;
import de.lanteno.swing2.BaseSwingApplication;
import de.lanteno.base.Version;
import de.lanteno.content.FsException;
import de.lanteno.content.StreamCopier;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogApp extends BaseSwingApplication {

    private static String applicationName;

    static Version version;

    static String unavailableText;

    public static Logger logger;

    static {
        // The resource is resolved relative to this class's package. A read failure becomes a
        // FsException, which aborts class initialization, and the stream is closed either
        // way.
        InputStream properties = CatalogApp.class.getResourceAsStream("uicatalog.properties");
        Properties catalogProperties = new Properties();
        try {
            catalogProperties.load(properties);
        } catch (IOException e) {
            throw new FsException(e);
        } finally {
            StreamCopier.closeQuietly(properties);
        }
        applicationName = catalogProperties.getProperty("application");
        version = Version.parse(catalogProperties.getProperty("version"));

        unavailableText = "<Unavailable>";
        logger = LoggerFactory.getLogger(CatalogApp.class);
    }

    @Override
    public String title() {
        return applicationName;
    }

    /**
     * Returns the version parsed from the properties file; nothing is built here.
     */
    @Override
    public Version createView() {
        return version;
    }

    JFrame frame;

    @Override
    public void prepare() {
        logger.info("Starting application " + title());

        frame = new JFrame(title());
        // HIDE_ON_CLOSE hides the frame without disposing it, which is the same effect
        // CloseWindowAction has.
        frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        frame.setLayout(new BorderLayout());

        JComponent contentPane = (JComponent) frame.getContentPane();
        contentPane.getActionMap().put("close-window", new CloseWindowAction(this));
        // Meta+W, which is Command+W on macOS, is mapped to the close-window action registered
        // just above.
        contentPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.META_DOWN_MASK), "close-window");
        contentPane.add(getInjector().getInstance(SampleBrowserPanel.class));

        // Rebuild UI empties the content pane and asks the injector for a SampleBrowserPanel
        // again. revalidate and repaint are queued with invokeLater, so they run after the current
        // event has been handled.
        CatalogMenuBar menuBar = new CatalogMenuBar(
                () -> { // rebuild ui
                    contentPane.removeAll();
                    contentPane.add(getInjector().getInstance(SampleBrowserPanel.class));
                    SwingUtilities.invokeLater(() -> {
                        frame.revalidate();
                        frame.repaint();
                    });
                },
                () -> { // rebuild tab
                    // Expects the browser panel to be the content pane's first child. If something
                    // else is there, the refresh is skipped, but the frame is still revalidated.
                    Component currentTab = contentPane.getComponent(0);
                    if (currentTab instanceof SampleBrowserPanel) {
                        SampleBrowserPanel browserPanel = (SampleBrowserPanel) currentTab;
                        browserPanel.refreshSelectedTab();
                    }
                    SwingUtilities.invokeLater(() -> {
                        frame.revalidate();
                        frame.repaint();
                    });
                });
        frame.setJMenuBar(menuBar);

        // The minimum size of 200 by 100 is set before pack sizes the frame to its preferred size.
        // Passing null to setLocationRelativeTo centers the frame on the screen.
        frame.setMinimumSize(new Dimension(200, 100));
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        logger.debug("Startup completed");
    }

    @Override
    protected void finish() {
        logger.debug(title() + " ready");
    }

    /**
     * Reads arguments of the form key=value, and the first laf entry decides. system, apple or
     * aqua select Aqua, and nimbus selects Nimbus. Any other value, or no laf argument at all,
     * selects the dark look and feel. For example, {size=2, laf=nimbus} gives Nimbus.
     */
    public static void launch(String[] args) {
        LookAndFeel laf = Arrays.stream(args)
                .map(arg -> arg.split("="))
                .filter(strings -> "laf".equals(strings[0]))
                .map(strings -> strings[1])
                .map(s -> {
                    if ("system".equals(s) || "apple".equals(s) || "aqua".equals(s)) {
                        return new AquaLookAndFeel();
                    }
                    if ("nimbus".equals(s)) {
                        return new NimbusLookAndFeel();
                    }
                    return new DarkLookAndFeel();
                })
                .findFirst()
                .orElseGet(DarkLookAndFeel::new);
        installLookAndFeel(laf);
    }

    private static void installLookAndFeel(LookAndFeel laf) {
        try {
            // The AWT mixing property and the look and feel are set before AppLauncher starts, so
            // components built during launch use the chosen look and feel.
            System.setProperty("sun.awt.disableMixing", "true");
            UIManager.setLookAndFeel(laf);
            AppLauncher.launch(CatalogApp.class, binder -> {
                // The registry is bound to a supplier of one fixed instance that lists the eight
                // sample classes.
                binder.bind(SampleSetRegistry.class, Suppliers.ofInstance(SampleSetRegistry.of(
                        ButtonsPage.class,
                        IconSamples.class,
                        TextFieldDemo.class,
                        SelectorsDemo.class,
                        TreeDemo.class,
                        TabbedPaneDemo.class,
                        DialogSamples.class,
                        SplitPanesCatalog.class)));
            });

        } catch (Exception e) {
            // Any failure, whether from the look and feel or from launch, is only logged, and
            // launch returns normally.
            logger.error("Startup error", e);
        }
    }
}
