/*
 * Synth scroll pane UI that uses XYMouseWheelHandler for wheel events and, during install, tailors
 * the Nimbus overrides to the kind of view already in the viewport. Panels and dialog root content
 * lose their border and content margins. A text area is tagged SCROLLABLE, and on each style class
 * change it gets either no border (when styled as LABEL) or the text field border painters. This
 * choice is made only in installUI, so a scroll pane with no view at that point gets no overrides,
 * only a warning.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;

import java.awt.Insets;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthScrollPaneUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DarkScrollPaneUI extends SynthScrollPaneUI {

    private Logger logger = LoggerFactory.getLogger(DarkScrollPaneUI.class);

    public static ComponentUI createUI(JComponent c) {
        return new DarkScrollPaneUI();
    }

    @Override
    protected MouseWheelListener createMouseWheelListener() {
        return new XYMouseWheelHandler(this);
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);

        if ( scrollpane.getViewport() != null && scrollpane.getViewport().getView() != null ) {
            // A view marked as dialog root content gets the default viewport insets
            int dialogRoot = scrollpane.getViewport().getView() instanceof JComponent && StyleClasses.
                    getStyleClasses((JComponent) scrollpane.getViewport().getView()).contains(StyleClass.IS_DIALOG_ROOT_CONTENT) ? 1 : 0;

            if ( (scrollpane.getViewport().getView() instanceof JPanel) || dialogRoot == 1) {
                // Panels and dialog root content get neither border nor content margins
                final UIDefaults nimbusOverrides = (UIDefaults) c.getClientProperty("Nimbus.Overrides");
                // An existing override table is changed in place, which keeps entries set
                // elsewhere. If there is none, a new table sized for five entries is made.
                UIDefaults overrides = nimbusOverrides != null ? nimbusOverrides : new UIDefaults(5, 0.75f);
                logger.debug("Removing border and insets from ScrollPane with JPanel view or one that is the root " +
                        "content scroll pane of a dialog");
                overrides.put("ScrollPane.contentMargins", ThemeConstants.ZERO_INSETS);
                overrides.put("ScrollPane.viewportBorderInsets", dialogRoot == 1
                        ? LayoutConstants.DEFAULT_INSETS : ThemeConstants.ZERO_INSETS);
                // Both the enabled and focused states get the empty painter, so gaining focus does
                // not bring back a border.
                overrides.put("ScrollPane[Enabled].borderPainter", ThemeConstants.EMPTY_PAINTER);
                overrides.put("ScrollPane[Enabled+Focused].borderPainter", ThemeConstants.EMPTY_PAINTER);
                c.putClientProperty("Nimbus.Overrides", overrides);
            } else if (scrollpane.getViewport().getView() instanceof JTextArea) {
                // Text areas get a border depending on whether they are styled as a label
                JTextArea textArea = (JTextArea) scrollpane.getViewport().getView();
                // The tag is added before the observer is registered, so the observer's style set
                // can include SCROLLABLE.
                StyleClasses.addStyleClasses(textArea, StyleClass.SCROLLABLE);
                // Re-runs on every style class change of the text area, so toggling LABEL swaps
                // between the two border setups.
                StyleClasses.observeStyleClasses(textArea, styles -> {
                    final UIDefaults nimbusOverrides = (UIDefaults) c.getClientProperty("Nimbus.Overrides");
                    // A new table, so that storing it fires a property change and the style is updated.
                    UIDefaults overrides = new UIDefaults(5, 0.75f);
                    if (nimbusOverrides != null) {
                        // Copying keeps entries written earlier; the keys put below then replace
                        // the copied values.
                        overrides.putAll(nimbusOverrides);
                    }
                    if (styles.contains(StyleClass.LABEL)) {
                        logger.debug("Removing border and insets from ScrollPane with label-style text area");
                        overrides.put("ScrollPane.contentMargins", ThemeConstants.ZERO_INSETS);
                        overrides.put("ScrollPane[Enabled].borderPainter", ThemeConstants.EMPTY_PAINTER);
                        overrides.put("ScrollPane[Enabled+Focused].borderPainter", ThemeConstants.EMPTY_PAINTER);
                    } else {
                        logger.debug("Sets text field border and special insets on ScrollPane with text area");
                        // Puts the theme's margins back, undoing the zero margins a previous LABEL
                        // state wrote into the table.
                        final Insets defaultInsets = UIManager.getInsets("ScrollPane.contentMargins");
                        overrides.put("ScrollPane.contentMargins", defaultInsets);
                        overrides.put("ScrollPane[Enabled].borderPainter", DarkLookAndFeel.textFieldBorderPainter);
                        overrides.put("ScrollPane[Enabled+Focused].borderPainter", DarkLookAndFeel.focusedTextFieldBorderPainter);
                    }
                    // Viewport border insets are zero in both branches.
                    overrides.put("ScrollPane.viewportBorderInsets", ThemeConstants.ZERO_INSETS);
                    c.putClientProperty("Nimbus.Overrides", overrides);
                });
            }
        } else {
            // The scroll pane keeps its default look, and a view set later is not checked.
            logger.warn("ScrollPane view should be set in JScrollPane constructor!");
        }
    }
}
