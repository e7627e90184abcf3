/*
 * Decides whether a mouse click on a list or table should start in-place editing of the clicked
 * item. A left press records that the button is down and whether the component lacked focus. A
 * selection event that is no longer adjusting records whether the selection changed during that
 * press, and enables the edit action only for a single selection. mouseClicked rejects consumed,
 * non-left, repeated, focusing or selection-changing clicks, and clicks made while editing or with
 * other than one selected item. Every rejection except the already-editing one resets the
 * dispatcher. An accepted click goes to the subclass's startEditAt, which hit-tests with
 * isPointInCell.
 */
package de.lanteno.swing;

import de.lanteno.swing.listener.AbstractMouseHandler;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class AbstractEditOnClickHandler<T> extends AbstractMouseHandler implements MouseListener,
        ListSelectionListener {
    static final Point ORIGIN = new Point(0, 0);

    // Insets subtracted from the edit component's bounds when testing whether
    // a click hits it.
    static final Insets CELL_PADDING = DpiScaler.scaleInsets(1,1,2,1);

    /**
     * Dispatches the selected value to be edited.
     */
    private final DelayedValueDispatcher<T> dispatcher;

    /**
     * Component whose focus ownership is checked on each left press.
     */
    private final JComponent component;
    /**
     * Maps a cell renderer to the sub-component a click must hit; a null result lets the whole
     * cell count as a hit.
     */
    private final Function<Component, Component>componentMapper;

    /**
     * Enabled by updateActionState only while exactly one item is selected.
     */
    private final Action editAction;

    /**
     * Flag indicating whether the user pressed the left mouse button on the
     * UI component.
     */
    protected boolean pressed;
    /**
     * Set from pressed on each settled selection change and cleared only by resetState, so it
     * survives the release that comes before mouseClicked.
     */
    private boolean selectionChangedWhilePressed = false;
    private boolean focusGainedWhilePressed = false;

    AbstractEditOnClickHandler(
            final DelayedValueDispatcher<T> dispatcher,
            final JComponent component,
            final Function<Component, Component> editComponentSelector,
            final Action editAction) {
        this.dispatcher = dispatcher;
        this.component = component;
        this.componentMapper = editComponentSelector;
        this.editAction = editAction;
    }

    @Override
    public void mousePressed(MouseEvent evt) {
        super.mousePressed(evt);
        if (evt.getButton() == MouseEvent.BUTTON1) {
            // True when this press is the one that gives the component focus; mouseClicked then
            // refuses to start editing on that click.
            focusGainedWhilePressed = !component.isFocusOwner();
            pressed = true;
        }
    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        super.mouseReleased(evt);
        if (evt.getButton() == MouseEvent.BUTTON1) {
            pressed = false;
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        if (evt.getValueIsAdjusting()) {
            return;
        }

        // Adjusting events are skipped above, so the state is updated once per finished selection
        // change.
        updateActionState();
    }

    void updateActionState() {
        // A selection change caused by the current press leaves this true, so the same click
        // selects the item without also editing it.
        selectionChangedWhilePressed = pressed;
        editAction.setEnabled(getSelectedCount() == 1);
    }
    /**
     * {@inheritDoc}
     * 
     * Starts editing on a single left click on the only selected item, unless
     * the click also changed the selection or focused the component.
     */
    @Override
    public void mouseClicked(MouseEvent evt) {
        super.mouseClicked(evt);
        if (evt.isConsumed()) {
            EditorBinding.log.debug("event consumed");
            // Resetting cancels any delayed dispatch already pending from an earlier click.
            resetState();
        } else if (evt.getButton() != MouseEvent.BUTTON1) {
            EditorBinding.log.debug("not left button");
            resetState();
        } else if (isEditing()) {
            EditorBinding.log.debug("already editing");
        } else if (selectionChangedWhilePressed) {
            EditorBinding.log.debug("selectionChangedWhileMousePressed");
            resetState();
        } else if (focusGainedWhilePressed) {
            EditorBinding.log.debug("focusGainedWhileMousePressed");
            resetState();
        } else if (getSelectedCount() != 1) {
            EditorBinding.log.debug("rowCount != 1");
            resetState();
        } else if (evt.getClickCount() > 1) {
            EditorBinding.log.debug("clickCount > 1");
            // For a double click this cancels the delayed edit that the first click scheduled
            // through flush.
            resetState();
        } else {
            startEditAt(evt);
        }
    }

    /**
     * Clears the pending value and delay, plus both press flags, so the next click is judged
     * afresh.
     */
    private void resetState() {
        dispatcher.reset();
        selectionChangedWhilePressed = false;
        focusGainedWhilePressed = false;
    }

    /**
     * Returns whether point p, in component coordinates, falls inside the edit component of the
     * cell at cellBounds. When the mapped component is the renderer itself, its preferred size is
     * placed within the cell by the JLabel alignments. Otherwise the component's own location
     * inside the renderer is used as the offset.
     */
    boolean isPointInCell(Point p, Rectangle cellBounds, Component renderer) {
        final Component mappedComponent;

        // With no edit component to aim at, any point in the cell counts as a hit.
        if ((mappedComponent = componentMapper.apply(renderer)) == null) {
            return true;
        }

        Dimension edit = mappedComponent.getPreferredSize();
        boolean editIsRenderer = renderer == mappedComponent;
        // A fresh Point is needed here because local is changed below by the alignment offsets.
        Point local = editIsRenderer ? new Point(0, 0) : mappedComponent.getLocation();

        if (editIsRenderer) {
            if (mappedComponent instanceof JLabel) {
                JLabel label = (JLabel) mappedComponent;
                int valign = label.getVerticalAlignment();
                int halign = label.getHorizontalAlignment();

                // Example: cell height 20 and preferred height 14 with CENTER give local.y = 3;
                // BOTTOM would give 6. TOP, LEFT and LEADING add no offset.
                if (valign == SwingConstants.CENTER) {
                    local.y += (cellBounds.height - edit.height) / 2;
                } else if (valign == SwingConstants.BOTTOM) {
                    local.y += cellBounds.height - edit.height;
                }

                if (halign == SwingConstants.CENTER) {
                    local.x += (cellBounds.width - edit.width) / 2;
                } else if (halign == SwingConstants.RIGHT || halign == SwingConstants.TRAILING) {
                    local.x += cellBounds.width - edit.width;
                }
            }
        }

        // The box is shrunk on each side by CELL_PADDING, and all four bounds are inclusive.
        return  p.x >= cellBounds.x + local.x + CELL_PADDING.left &&
                p.x <= cellBounds.x + local.x + edit.width - CELL_PADDING.right &&
                p.y >= cellBounds.y + local.y + CELL_PADDING.top &&
                p.y <= cellBounds.y + local.y + edit.height - CELL_PADDING.bottom;
    }

    /**
     * Subclasses give the selection size, the editing state and the hit test for their component
     * type.
     */
    protected abstract int getSelectedCount();
    protected abstract boolean isEditing();
    protected abstract void startEditAt(MouseEvent evt);
}
