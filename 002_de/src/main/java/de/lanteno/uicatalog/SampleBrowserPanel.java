/*
 * Swing panel that, when run, instantiates every SampleSet class from the injected registry. It
 * shows each set as a scrollable tab holding a two-column MigLayout grid, with labels on the left
 * and sample components on the right. addSampleItem puts one item on each row, and a set with an
 * open group shows only that item. refreshSelectedTab rebuilds the selected tab from a fresh
 * instance of its class, so run must have been called first.
 */
package de.lanteno.uicatalog;

import com.google.common.base.Strings;

import de.lanteno.base.ThrowingRunnable;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.inject.Inject;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleBrowserPanel extends JPanel implements ThrowingRunnable {

    /**
     * Must be injected before run or refreshSelectedTab is called.
     */
    @Inject
    private SampleSetRegistry sampleSetRegistry;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private JTabbedPane tabs;

    public SampleBrowserPanel() {
        super(new BorderLayout());
    }

    @Override
    public void run() {
        tabs = new JTabbedPane(JTabbedPane.TOP);
        // Stays -1 when no set asks to be selected, which leaves the tab pane's default selection.
        int selectedTabIndex = -1;
        for (Class<? extends SampleSet> sampleSetClass : sampleSetRegistry.getSampleSets()) {
            try {
                // Needs an accessible no-argument constructor; if that fails, the set gets no tab
                // and only a debug message is logged.
                SampleSet sampleSet = sampleSetClass.newInstance();

                if(sampleSet.isSelectedByDefault()) {
                    // The index is the tab count before this tab is added; if several sets ask,
                    // the last one wins, so with defaults at sets 1 and 3 and no failures, tab 3
                    // is selected.
                    selectedTabIndex = tabs.getTabCount();
                }

                // The label column is fixed at 185 and the component column grows; the scroll pane
                // scrolls only vertically.
                JPanel panel = new JPanel(new MigLayout("insets 15 10 30 10, gapx 10, gapy 10, fillx", "[185!][grow]"));
                panel.setName(sampleSet.getClass().getSimpleName());
                addSampleSet(panel, sampleSet);
                JScrollPane pane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                tabs.addTab(sampleSet.getTitle(), null, pane);
            } catch (InstantiationException | IllegalAccessException e) {
                logger.debug("Could not create sample set {}", sampleSetClass);
            }
        }
        if(selectedTabIndex >= 0) {
            tabs.setSelectedIndex(selectedTabIndex);
        }

        add(tabs, BorderLayout.CENTER);
    }

    private void addSampleSet(Container container, SampleSet sampleSet) {
        if (sampleSet.hasOpenGroup()) {
            addSampleItem(container, sampleSet.getOpenGroup());
        } else {
            for (SampleItem item : sampleSet.getItems()) {
                addSampleItem(container, item);
            }
        }
    }

    private void addSampleItem(Container container, SampleItem item) {
        CC constraints = UI.rightAlignConstraints();
        // Every item after the first starts a new row, so each item gets a row of its own.
        if(container.getComponentCount() > 0) {
            constraints.newline();
        }
        if(item.shouldShowLabel()) {
            if(Strings.isNullOrEmpty(item.getLabel())) {
                // An empty label still fills the label column, so the component lands in the
                // second column.
                container.add(new JLabel(""), constraints);
            } else {
                container.add(UI.createFieldLabel(item.getLabel()), constraints);
            }
        }

        // The item's own constraints are used, which may be null; an item without a label (a
        // spanning one, so its constraints are set) starts the new row itself.
        CC itemConstraints = item.getConstraints();
        if(!item.shouldShowLabel() && container.getComponentCount() > 0) {
            itemConstraints.newline();
        }
        container.add(item.getComponentSupplier().get(), itemConstraints);
    }

    public void refreshSelectedTab() {
        int selectedIndex = tabs.getSelectedIndex();
        Component selectedComponent = tabs.getSelectedComponent();
        // Tabs hold scroll panes, so the grid panel is the viewport's view.
        if(selectedComponent instanceof JScrollPane) {
            selectedComponent = ((JScrollPane) selectedComponent).getViewport().getView();
        }
        // With no tab selected the component is null and nothing is rebuilt.
        if(selectedComponent instanceof Container) {
            // Relies on the registry's list order matching the tab order.
            Class<? extends SampleSet> sampleSetClass = sampleSetRegistry.getSampleSets().get(selectedIndex);
            try {
                SampleSet sampleSet = sampleSetClass.newInstance();
                Container container = (Container) selectedComponent;
                // Clearing first lets the first rebuilt item start without a newline, as in run.
                container.removeAll();
                addSampleSet(container, sampleSet);
            } catch (InstantiationException | IllegalAccessException e) {
                logger.debug("Could not create sample set {}", sampleSetClass);
            }
        }
    }
}
