/*
 * Catalog page that adds two captioned split-pane demos, SplitPaneDemo and InputFocusDemo, each
 * preceded by a caption label. Every item, caption or demo, is added with span-all constraints
 * plus horizontal growth.
 */
package de.lanteno.uicatalog;

import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitPanesCatalog extends SampleSet {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public SplitPanesCatalog() {
        super("Split Panes");
        // split pane with GL component in it
        addItem(SplitPanesCatalog::createGLLabel, spanAllConstraints().growX());
        addItem(SplitPaneDemo::new, spanAllConstraints().growX());
        // split pane with keyboard focus demo
        addItem(SplitPanesCatalog::createFocusLabel, spanAllConstraints().growX());
        addItem(InputFocusDemo::new, spanAllConstraints().growX());
    }

    public static JLabel createGLLabel() {
        return new JLabel("Split Pane with GL component");
    }

    public static JLabel createFocusLabel() {
        return new JLabel("Split Pane keyboard focus demo");
    }

}
