package de.lanteno.app.swing;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * A view that provides a component and can be shown and hidden.
 */
public interface View
{
    /**
     * Assembles the components to JComponent and returns
     * the result.
     * @return components
     */
    JComponent createComponent(Component parentComponent);

    /**
     * Makes the view visible, thus showing this views components.
     */
    void show();

    /**
     * Counterpart of show(); hides this view's components.
     */
    void hide();
}
