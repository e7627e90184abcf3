/*
 * Builds the debug console's tabbed pane. run adds four tabs in a fixed order, each holding a new
 * component from its factory. It then selects the tab saved in the settings and saves every later
 * selection change. The saved value is an index into this order, so reordering the addTab calls
 * changes which tab a saved index opens.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.base.ThrowingTask;
import de.lanteno.mediatool.Resources;

import java.awt.BorderLayout;

import javax.inject.Inject;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class StatusTabsPanel extends JPanel implements ThrowingTask {

    private final ModelProvider systemStatus;
    private final IndexStatusFactory indexStatus;
    private final IndexMountFactory mountPointStatus;
    private final LoggingStatusFactory loggingStatus;

    private final JTabbedPane tabbedPane;
    private final SelectedTabSettings settings;

    @Inject
    public StatusTabsPanel(SelectedTabSettings settings, ModelProvider systemStatus, IndexStatusFactory indexStatus, IndexMountFactory mountPointStatus, LoggingStatusFactory loggingStatus) {
        super(new BorderLayout(0, 0));
        this.settings = settings;
        this.systemStatus = systemStatus;
        this.indexStatus = indexStatus;
        this.mountPointStatus = mountPointStatus;
        this.loggingStatus = loggingStatus;

        // Created here but filled only in run, so the panel stays empty until run is called.
        this.tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    }

    @Override
    public void run() {
        tabbedPane.addTab(Resources.getText("DebugConsole.TabbedPane.Title.SystemStatus"), systemStatus.createModel().create());
        tabbedPane.addTab(Resources.getText("DebugConsole.TabbedPane.Title.IndexStatus"), indexStatus.createComponent().create());
        tabbedPane.addTab(Resources.getText("DebugConsole.TabbedPane.Title.MountPointStatus"), mountPointStatus.createComponent().create());
        tabbedPane.addTab(Resources.getText("DebugConsole.TabbedPane.Title.Logging"), loggingStatus.createComponent().create());

        // Restored before the listener is added, so restoring the tab does not write it back. A
        // saved index outside 0 to 3 makes setSelectedIndex throw IndexOutOfBoundsException.
        tabbedPane.setSelectedIndex(settings.getSelectedTab());
        tabbedPane.addChangeListener(e -> {
            // Only a JTabbedPane source is handled; other change sources are ignored.
            if (e.getSource() instanceof JTabbedPane) {
                JTabbedPane source = (JTabbedPane) e.getSource();
                settings.setSelectedTab(source.getSelectedIndex());
            }
        });

        add(tabbedPane, BorderLayout.CENTER);
    }
}
