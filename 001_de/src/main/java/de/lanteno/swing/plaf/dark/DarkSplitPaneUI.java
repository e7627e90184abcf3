/*
 * Split pane UI whose divider, a PaddedSplitPaneDivider, takes 4 scaled pixels of padding on each
 * side. The location it reports adds the padding before the divider back. It also keeps the
 * dividerOffset, taken from a split pane client property, and whether lightweight/heavyweight
 * mixing is on; the divider reads both. installUI rejects a split pane that already has children,
 * so panes must be added after construction.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.async.DpiScaler;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Split pane UI with a padded divider.
 */
public class DarkSplitPaneUI extends BasicSplitPaneUI {

    Logger logger = LoggerFactory.getLogger(getClass());

    static final int paddingBefore = DpiScaler.scale(4);
    static final int paddingAfter = DpiScaler.scale(4);

    /**
     * True unless the system property sun.awt.disableMixing is "true"; read once, in the
     * constructor.
     */
    boolean mixingEnabled = false;
    /**
     * Shift of the divider along its length, read by the divider's setBounds.
     */
    int dividerOffset = 0;

    public static ComponentUI createUI(JComponent c) {
        return new DarkSplitPaneUI();
    }

    public DarkSplitPaneUI() {
        mixingEnabled = !Boolean.getBoolean("sun.awt.disableMixing");
    }

    @Override
    public void installUI(JComponent c) {
        // A split pane that already has any child makes install fail.
        if (c.getComponentCount() > 0) {
            throw new UnsupportedOperationException("Passing the left/right components as arguments in the JSplitPane " +
                    "constructor is not supported by the DarkSplitPaneUI, please use JSplitPane.setLeftComponent(c) " +
                    "and JSplitPane.setRightComponent(c) after construction.");
        }
        super.installUI(c);
    }

    private PropertyChangeListener offsetListener;

    @Override
    protected void installListeners() {
        super.installListeners();
        // The null check keeps a repeated install from adding a second listener.
        if (offsetListener == null) {
            // The new value is parsed from its text, so 12 or "12" both give an offset of 12; a
            // null or non-numeric value throws.
            offsetListener = evt -> dividerOffset = Integer.valueOf(evt.getNewValue().toString());
            splitPane.addPropertyChangeListener("de.lanteno.ui.dividerOffsetBefore", offsetListener);
        }
    }

    @Override
    protected void uninstallListeners() {
        if (offsetListener != null) {
            splitPane.removePropertyChangeListener("de.lanteno.ui.dividerOffsetBefore", offsetListener);
            offsetListener = null;
        }
        super.uninstallListeners();
    }

    @Override
    public int getDividerLocation(JSplitPane jc) {
        // Compensate the padding before the divider
        if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            // Example with padding 4: a divider component at x 196 reports 200, the position of
            // the unpadded divider.
            return divider.getLocation().x + paddingBefore;
        } else {
            return divider.getLocation().y + paddingBefore;
        }
    }

    @Override
    public BasicSplitPaneDivider createDefaultDivider() {
        return new PaddedSplitPaneDivider(this, this);
    }
}
