/*
 * Pairs a dark-themed list look with mouse handling that adds rubber-band selection, grid-aware
 * hit testing and in-place cell editing. The Handler from createMouseInputListener receives all
 * list mouse events. Press and release either update the selection or start editing, with help
 * from DragRecognitionSupport. Dragging over empty space records pressPoint and selectionBounds,
 * which paint reads to draw a translucent band while pressPoint is non-null. paintCell keeps an
 * active editor placed over its row on every repaint.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.EditableList;
import de.lanteno.swing.EdtChecks;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.SwingXUtilities;
import org.jdesktop.swingx.plaf.basic.core.DragRecognitionSupport;
import org.jdesktop.swingx.plaf.synth.SynthXListUI;

import sun.swing.SwingUtilities2;

public class DarkXListUI extends SynthXListUI {
    /**
     * Band rectangle in list coordinates, rebuilt on each band drag event; only meaningful while
     * pressPoint is non-null.
     */
    final Rectangle selectionBounds = new Rectangle();
    /**
     * Where the current band drag began; non-null exactly while a band drag is in progress,
     * cleared on release.
     */
    Point pressPoint = null;
    /**
     * 20% opacity, so the band fill lets the cells beneath show through.
     */
    private final AlphaComposite selectionComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);

    public static ComponentUI createUI(JComponent x) {
        return new DarkXListUI();
    }

    @Override
    protected MouseInputListener createMouseInputListener() {
        return new Handler();
    }

    /**
     * Maps an index at or past the element count to -1, e.g. an anchor left over after elements
     * were removed; smaller values, including -1, pass through.
     */
    private static int validIndex(int index, JList list) {
        return index < ((JXList) list).getElementCount() ? index : -1;
    }

    /**
     * True when the platform's menu shortcut modifier (Command on macOS, Control elsewhere) is
     * held.
     */
    static boolean isMenuShortcutDown(InputEvent event) {
        return (event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;
    }

    // In grid mode only a hit on the rendered cell content counts
    private static int getIndexAtPoint(JList list, Point location) {
        // Grid mode is on when this client property is present; its value is not examined.
        // Example: a point inside cell 3 but outside its centered content gives -1, so a click
        // there acts like a click on empty space.
        Boolean value = (Boolean) list.getClientProperty("de.lanteno.mediatool.browser.JGrid");
        int index = list.locationToIndex(location);
        if (index != -1 && value != null && !isPointOnCell(list, index, location)) {
            return -1;
        }
        return index;
    }

    // The renderer's preferred size, centered within the cell bounds
    private static Rectangle getCellContentBounds(JList list, int index) {
        // The renderer component is built unselected and unfocused, only to read its preferred
        // size.
        ListCellRenderer renderer = list.getCellRenderer();
        ListModel model = list.getModel();
        Object value = model.getElementAt(index);
        Component c = renderer.getListCellRendererComponent(list, value, index, false, false);
        Dimension prefSize = c.getPreferredSize();

        Rectangle bounds = list.getCellBounds(index, index);
        if (bounds == null) return null;
        // Example: cell (0,0,100,100) and preferred size 60x40 give content bounds (20,30,60,40);
        // a preferred size larger than the cell gives negative offsets.
        bounds.x += (bounds.width - prefSize.width) / 2;
        bounds.y += (bounds.height - prefSize.height) / 2;
        bounds.width = prefSize.width;
        bounds.height = prefSize.height;
        return bounds;
    }

    /**
     * False when the list has no bounds for the index.
     */
    private static boolean isPointOnCell(JList list, int index, Point p) {
        Rectangle contentBounds = getCellContentBounds(list, index);
        return contentBounds == null ? false : contentBounds.contains(p);
    }

    /**
     * The band is drawn after the normal paint so it sits on top: an opaque outline first, then a
     * translucent fill.
     */
    @Override
    public void paint(Graphics g, JComponent c) {
        EdtChecks.assertEdt();
        super.paint(g, c);

        if (pressPoint != null) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setPaint(DarkLookAndFeel.selectionAwtColor);
            g2d.draw(selectionBounds);
            g2d.setComposite(selectionComposite);
            g2d.fill(selectionBounds);
        }
    }

    /**
     * Re-applying the row bounds on every paint keeps the editor aligned with its row after
     * resizes or scrolling.
     */
    @Override
    protected void paintCell(Graphics g, int row, Rectangle rowBounds,
                             ListCellRenderer cellRenderer, ListModel dataModel,
                             ListSelectionModel selModel, int leadIndex) {

        if (list instanceof EditableList) {
            EditableList jList = (EditableList) list;
            if (jList.isEditing() && jList.getEditingIndex() == row) {
                Component cellEditor = jList.getEditorComponent();
                cellEditor.setBounds(rowBounds);
                cellEditor.validate();
            }
        }

        super.paintCell(g, row, rowBounds, cellRenderer, dataModel, selModel, leadIndex);
    }

    /**
     * Mouse state machine for the list; DragRecognitionSupport calls dragStarting once a press
     * turns into a drag.
     */
    private class Handler implements MouseInputListener, DragRecognitionSupport.BeforeDrag {
        /**
         * Index under the press by plain locationToIndex; on release, editing starts only if the
         * release lands on this same index.
         */
        private int pressedIndex;
        /**
         * The press that may start editing on release; cleared once a drag or band drag begins,
         * which rules out editing.
         */
        private MouseEvent pressEvent;
        private boolean dragging;

        /**
         * Deepest component of the editor under the press, to which the press is forwarded.
         */
        private Component clickTarget;

        /**
         * True when the press updated the selection itself, so release must not apply it again.
         */
        private boolean pressSelectsCell;

        private boolean extendSelectionMode;

        private Handler() {
            extendSelectionMode = false;
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        /**
         * A press that cannot stop the current edit keeps focus in the editor and is consumed
         * without touching the selection.
         */
        public void mousePressed(MouseEvent e) {
            if (SwingXUtilities.shouldIgnore(e, list)) {
                return;
            }

            if (list instanceof EditableList) {
                EditableList jList = (EditableList) list;
                if (jList.isEditing() && !jList.getCellEditor().stopCellEditing()) {
                    Component editor = jList.getEditorComponent();
                    if (editor != null && !editor.hasFocus()) {
                        SwingUtilities2.compositeRequestFocus(editor);
                    }
                    return;
                }
            }

            Point location = e.getPoint();
            pressedIndex = list.locationToIndex(location);

            boolean grabFocus = true;

            if (list.getDragEnabled()) {
                pressEvent = e;
                dragging = false;

                // Grid-aware hit test: a press on empty grid space skips the drag setup and falls
                // through to updateSelection, which clears the selection.
                int row = getIndexAtPoint(list, e.getPoint());

                if (row != -1) {
                    if ((row != -1) && DragRecognitionSupport.mousePressed(e)) {
                        pressSelectsCell = false;

                        // if it's a control-click we don't do anything
                        // here
                        if (e.isControlDown()) {
                            return;
                        }

                        // if it isn't a control-click but the row
                        // is currently selected we don't change the
                        // selection, but we can't do a select
                        // until we know what we're dragging
                        if (!e.isShiftDown() && list.isSelectedIndex(row)) {
                            // The row stays selected but becomes the anchor and lead; the full
                            // selection change waits for release, since a drag of the current
                            // selection may follow.
                            list.addSelectionInterval(row, row);
                            return;
                        }

                        // Focus is not grabbed here, so a drag of this press can still begin.
                        grabFocus = false;
                        pressSelectsCell = true;
                    }
                }
            }

            if (grabFocus) {
                SwingXUtilities.adjustFocus(list);
            }

            updateSelection(e);
        }

        // Updates the selection for the cell under the event's point
        private void updateSelection(MouseEvent e) {
            // Any press off a cell's content clears the selection.
            int row = getIndexAtPoint(list, e.getPoint());
            if (row == -1) {
                list.clearSelection();
                return;
            }

            int startingRow = row;
            if (startingRow < 0) {
                if (extendSelectionMode && (e.getID() == MouseEvent.MOUSE_PRESSED)) {
                    if (!e.isShiftDown() || (list.getSelectionMode() ==
                            ListSelectionModel.SINGLE_SELECTION)) {
                        list.clearSelection();
                    }
                }
                return;
            }

            // row is valid at this point.
            int anchorIndex = validIndex(list.getAnchorSelectionIndex(), list);
            boolean selected = false;
            // Without a valid anchor, ranges start at row 0.
            if (anchorIndex == -1) {
                // no anchor set
                anchorIndex = 0;
            } else {
                selected = list.isSelectedIndex(anchorIndex);
            }

            // Menu shortcut toggles a single row; with Shift it adds or removes the anchor-to-row
            // range, following the anchor's own state. Example: anchor 2 selected, click row 5
            // with both keys adds rows 2 to 5.
            if (isMenuShortcutDown(e)) {
                if (e.isShiftDown()) {
                    if (selected) {
                        list.addSelectionInterval(anchorIndex, row);
                    } else {
                        list.removeSelectionInterval(anchorIndex, row);
                        if (extendSelectionMode) {
                            list.addSelectionInterval(row, row);
                            list.getSelectionModel().setAnchorSelectionIndex(anchorIndex);
                        }
                    }
                } else if (list.isSelectedIndex(row)) {
                    list.removeSelectionInterval(row, row);
                } else {
                    list.addSelectionInterval(row, row);
                }
            } else if (e.isShiftDown()) {
                // Shift alone replaces the selection with the range, e.g. anchor 2 and row 5
                // select rows 2 to 5.
                list.setSelectionInterval(anchorIndex, row);
            } else {
                list.setSelectionInterval(row, row);
            }
        }

        /**
         * A Control-press skipped selection in mousePressed, so the dragged row is added here
         * before the drag proceeds.
         */
        public void dragStarting(MouseEvent me) {
            dragging = true;
            if (me.isControlDown()) {
                int row = getIndexAtPoint(list, me.getPoint());
                if (row != -1) {
                    list.addSelectionInterval(row, row);
                }
            }
            pressEvent = null;
        }


        public void mouseDragged(MouseEvent e) {
            if (SwingXUtilities.shouldIgnore(e, list)) {
                return;
            }

            if (list.getDragEnabled()) {
                // May call back into dragStarting when the drag threshold is crossed.
                DragRecognitionSupport.mouseDragged(e, this);
                // A band starts on the first drag event over a point with no cell content and
                // continues until release, even over cells.
                if (getIndexAtPoint(list, e.getPoint()) == -1 || pressPoint != null) {
                    if (pressPoint == null) {
                        pressPoint = e.getPoint();
                        pressEvent = null;
                    }

                    // Select the visible cells whose content intersects the
                    // rectangle spanned by the press point and the current point.
                    Point currentPoint = e.getPoint();

                    // The band is normalized from the two corners: press (50,40) and current
                    // (20,90) give location (20,40), size 30x50.
                    selectionBounds.setLocation(Math.min(pressPoint.x, currentPoint.x), Math.min(pressPoint.y, currentPoint.y));
                    selectionBounds.setSize(Math.abs(pressPoint.x - currentPoint.x), Math.abs(pressPoint.y - currentPoint.y));

                    int firstVisibleIndex = list.getFirstVisibleIndex();
                    int lastVisibleIndex = list.getLastVisibleIndex();
                    // Only visible rows are updated, so selected rows scrolled out of view keep
                    // their state; the -1 check covers an empty list.
                    for (int row = firstVisibleIndex; row <= lastVisibleIndex && row != -1; row++) {
                        Rectangle contentBounds = getCellContentBounds(list, row);
                        if (contentBounds != null && selectionBounds.intersects(contentBounds)) {
                            list.addSelectionInterval(row, row);
                        } else {
                            list.removeSelectionInterval(row, row);
                        }
                    }

                    // A full repaint is needed to redraw the band.
                    list.repaint();
                }
            } else {
                // Without drag support, a plain drag selects only the row under the pointer and
                // scrolls it into view.
                if (e.isShiftDown() || e.isControlDown()) {
                    return;
                }

                Point loc = e.getPoint();
                int row = locationToIndex(list, loc);
                if (row != -1) {
                    if (extendSelectionMode) {
                        return;
                    }
                    Rectangle r = getCellBounds(list, row, row);
                    if (r != null) {
                        list.scrollRectToVisible(r);
                        list.setSelectionInterval(row, row);
                    }
                }
            }
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
            if (SwingXUtilities.shouldIgnore(e, list)) {
                return;
            }

            if (list.getDragEnabled()) {
                // A non-null result is the recorded press, returned when no drag began; it applies
                // the selection deferred at press time.
                MouseEvent me = DragRecognitionSupport.mouseReleased(e);
                if (me != null) {
                    SwingXUtilities.adjustFocus(list);
                    if (!pressSelectsCell) {
                        updateSelection(me);
                    }
                }
                // Editing starts only when no drag happened, the press was kept, and press and
                // release hit the same index.
                if (!dragging && list instanceof EditableList) {
                    EditableList jList = (EditableList) list;
                    Point p = e.getPoint();

                    if (pressEvent != null && list.locationToIndex(p) == pressedIndex &&
                            jList.editCellAt(pressedIndex, pressEvent)) {
                        updateClickTarget(jList, pressEvent);
                        dispatchToClickTarget(jList, pressEvent);
                    }
                }
                // Clearing both press markers means the next gesture starts fresh.
                pressEvent = null;

                boolean neededRepaint = pressPoint != null;
                pressPoint = null;

                if (neededRepaint) {
                    list.repaint();
                }
            } else {
                list.setValueIsAdjusting(false);
            }
        }

        /**
         * Passes click count minus one for the target's click handling, e.g. 1 for a double-click
         * press.
         */
        private void updateClickTarget(EditableList jList, MouseEvent e) {
            Component r = jList.getEditorComponent();
            Point p = SwingUtilities.convertPoint(jList, e.getPoint(), r);
            clickTarget = SwingUtilities.getDeepestComponentAt(r, p.x, p.y);
            SwingUtilities2.setSkipClickCount(clickTarget, e.getClickCount() - 1);
        }

        /**
         * Returns false when no target was found or editing has already stopped.
         */
        private boolean dispatchToClickTarget(EditableList jList, MouseEvent e) {
            if (clickTarget != null && jList.isEditing()) {
                e = SwingUtilities.convertMouseEvent(jList, e, clickTarget);
                clickTarget.dispatchEvent(e);
                return true;
            }
            return false;
        }
    }
}
