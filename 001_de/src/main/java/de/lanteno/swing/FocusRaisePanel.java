/*
 * Lays out components so that neighbours overlap, and raises the focused one to the top. Every
 * component added through addImpl gets the shared FocusRaiseListener, and remove(int) and
 * removeAll detach it again. The Enumeration and List constructors only turn their input into an
 * array for the varargs constructor.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class FocusRaisePanel extends JPanel {
    private final FocusRaiseListener focusListener;

    /**
     * Fills a presized array; accepts enumerations such as the one ButtonGroup.getElements()
     * returns.
     */
    private static JComponent[] toComponentArray(Enumeration<AbstractButton> iterator) {
        final ArrayList<AbstractButton> abstractButtons = Collections.list(iterator);

        final JComponent[] components = new JComponent[abstractButtons.size()];

        return abstractButtons.toArray(components);
    }


    public FocusRaisePanel(int gap, Enumeration<AbstractButton> iterator) {
        this(gap, toComponentArray(iterator));
    }

    public FocusRaisePanel(int gap, List<JComponent> list) {
        this(gap, list.toArray(new JComponent[list.size()]));
    }

    /**
     * The overlap comes from the first component's insets only. Example: left and right insets of
     * 2 and a gap of 1 give OverlapLayout(-5). An empty array throws IllegalArgumentException.
     */
    public FocusRaisePanel(int gap, JComponent... components) {
        if (components.length > 0) {
            final Insets insets = components[0].getInsets();
            final int overlap = insets.left + insets.right + gap;

            setLayout(new OverlapLayout(-overlap));
            // Set before the loop below, because addImpl attaches it to each added component.
            focusListener = new FocusRaiseListener(this);

            for (JComponent component : components) {
                add(component);
            }
        } else {
            throw new IllegalArgumentException("At least one component must be passed to the constructor");
        }
    }

    @Override
    public boolean isOptimizedDrawingEnabled() {
        return super.isOptimizedDrawingEnabled();
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        comp.addFocusListener(focusListener);
        super.addImpl(comp, constraints, index);
    }


    @Override
    public void remove(int index) {
        getComponent(index).removeFocusListener(focusListener);
        super.remove(index);
    }

    @Override
    public void removeAll() {
        for (Component component : getComponents()) {
            component.removeFocusListener(focusListener);
        }
        super.removeAll();
    }
}
