/*
 * Builds the debug console as one tabbed panel with four tabs: system status, index status, mount
 * point status and logging. Each tab's content comes from its injected factory's descriptor, built
 * during initialize. The shared TabSelectionState restores the last chosen tab and records every
 * later change. All tabs must exist before the saved index is applied.
 */
package de.lanteno.mediatool.debugconsole;

import static de.lanteno.mediatool.Resources.getMessage;

import de.lanteno.base.Initializable;

import java.awt.BorderLayout;

import javax.inject.Inject;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * Construction only stores collaborators and creates the empty tab pane. Tabs are added in
 * initialize, which must run once before the panel is shown.
 */
public class DebugConsolePanel extends JPanel implements Initializable {
    private final SystemStatusTabFactory systemStatusTab;
    private final IndexOverviewTabFactory indexStatusTab;
    private final IndexStatusTabFactory mountPointStatusTab;
    private final LoggingTabFactory loggingTab;
    private final JTabbedPane tabbedPane;
    private final TabSelectionState selection;

    @Inject
    public DebugConsolePanel(
            TabSelectionState selection,
            SystemStatusTabFactory systemStatusTab,
            IndexOverviewTabFactory indexStatusTab,
            IndexStatusTabFactory mountPointStatusTab,
            LoggingTabFactory loggingTab) {
        // The zero gaps let the tab pane, added at CENTER, fill the whole panel.
        super(new BorderLayout(0 , 0));
        this.selection = selection;
        this.systemStatusTab = systemStatusTab;
        this.indexStatusTab = indexStatusTab;
        this.mountPointStatusTab = mountPointStatusTab;
        this.loggingTab = loggingTab;
        tabbedPane = new JTabbedPane(SwingConstants.TOP);
    }

    @Override
    public void initialize() {
        tabbedPane.addTab(getMessage("DebugConsole.TabbedPane.Title.SystemStatus"), systemStatusTab.createTab().build());
        tabbedPane.addTab(getMessage("DebugConsole.TabbedPane.Title.IndexStatus"), indexStatusTab.createTab().build());
        tabbedPane.addTab(getMessage("DebugConsole.TabbedPane.Title.MountPointStatus"), mountPointStatusTab.createStatusTab().build());
        // Tab order fixes the meaning of the stored index: 0 is system status and 3 is logging.
        // The restore below must follow all four addTab calls, because JTabbedPane rejects an
        // index at or above the tab count. The listener is attached after the restore, so neither
        // the adds nor the restore write back to the state.
        tabbedPane.addTab(getMessage("DebugConsole.TabbedPane.Title.Logging"), loggingTab.createLoggingTab().build());

        // Restore last selected tab
        tabbedPane.setSelectedIndex(selection.getSelectedIndex());

        // Persist tab select state
        tabbedPane.addChangeListener(changeEvent -> {
            // Only a JTabbedPane source is read. Its selected index is -1 once no tab is selected.
            if (changeEvent.getSource() instanceof JTabbedPane) {
                JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
                selection.setSelectedIndex(sourceTabbedPane.getSelectedIndex());
            }
        });

        // The tab pane is added last, once it is fully filled and wired.
        add(tabbedPane, BorderLayout.CENTER);
    }
}
