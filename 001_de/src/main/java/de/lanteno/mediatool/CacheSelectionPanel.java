/*
 * Shows three check boxes in one column, all starting checked or all unchecked as the builder's
 * selectAll says (unchecked by default). Each box's item listener passes the whole panel to the
 * single listener, which reads the current choices through the getters. setListener replaces any
 * earlier listener.
 */
package de.lanteno.mediatool;

import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Lets the user pick what a pre-analysis caches for each item: technical metadata, thumbnails and
 * keyframes. The listener hears the panel after each change of a choice.
 */
public class CacheSelectionPanel extends JPanel {

    private final JCheckBox technicalMetaData = new JCheckBox(Resources.getText("CacheSelectionPanel.TechnicalMetaData"));
    private final JCheckBox thumbnails = new JCheckBox(Resources.getText("CacheSelectionPanel.Thumbnails"));
    private final JCheckBox keyframes = new JCheckBox(Resources.getText("CacheSelectionPanel.Keyframes"));
    private Consumer<CacheSelectionPanel> listener;

    CacheSelectionPanel(boolean selectAll) {
        setLayout(new MigLayout("ins 0, wrap 1"));
        for (JCheckBox box : new JCheckBox[] {technicalMetaData, thumbnails, keyframes}) {
            // Selection is set before the item listener is added, so building the panel notifies
            // nobody.
            box.setSelected(selectAll);
            box.addItemListener(e -> {
                // The listener may still be null, because it can only be set after construction.
                if (listener != null) {
                    listener.accept(this);
                }
            });
            add(box);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setListener(Consumer<CacheSelectionPanel> listener) {
        this.listener = listener;
    }

    public boolean isTechnicalMetaData() {
        return technicalMetaData.isSelected();
    }

    public boolean isThumbnails() {
        return thumbnails.isSelected();
    }

    public boolean isKeyframes() {
        return keyframes.isSelected();
    }

    /** True while at least one choice is selected. */
    public boolean hasSelection() {
        return isTechnicalMetaData() || isThumbnails() || isKeyframes();
    }

    /**
     * The builder carries only selectAll, and each call to build creates a fresh panel.
     */
    public static class Builder {
        private boolean selectAll;

        public Builder selectAll(boolean selectAll) {
            this.selectAll = selectAll;
            return this;
        }

        public CacheSelectionPanel build() {
            return new CacheSelectionPanel(selectAll);
        }
    }
}
