/*
 * Provides a SwingX JXList UI for the dark look. It installs a ListItemRenderer and sends all
 * mouse and focus events to one Handler. The Handler tracks the pressed cell and a hover point
 * over the image area of DarkListItem renderer components. When a hover point is set, paint draws
 * a translucent overlay over the shared bounds rectangle. If the list has the grid client
 * property, hits count only inside the renderer's preferred size, centred in the cell. paintCell
 * keeps an EditableList's editor placed over the edited cell. paintRendererCell paints one cell
 * straight away for press feedback.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.EditableList;
import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.renderer.ListItemRenderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.plaf.synth.SynthXListUI;

public class DarkXListUI extends SynthXListUI {

    /**
     * The image rectangle under the pointer, written by the Handler and drawn by paint. hoverPoint
     * is non-null only while the overlay should show, and its location finds the cell to repaint
     * when the hover ends.
     */
    final Rectangle bounds = new Rectangle();
    Point hoverPoint = null;
    /**
     * Source-over at 20 percent opacity, so the overlay fill tints the image without hiding it.
     */
    private final AlphaComposite overlayComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);

    public static ComponentUI createUI(JComponent c) {
        return new DarkXListUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // Replaces any renderer set earlier. The Handler's image and overlay logic reacts only
        // when the renderer returns a DarkListItem.
        list.setCellRenderer(new ListItemRenderer());
    }

    /**
     * Mouse and focus listeners are the same lazily created Handler, so all events share one
     * pressedIndex and one view of the hover state.
     */
    protected MouseInputListener createMouseInputListener() {
        return getHandler();
    }

    protected FocusListener createFocusListener() {
        return getHandler();
    }

    private Handler handler;

    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(this);
        }
        return handler;
    }

    private static final class Handler implements MouseInputListener, FocusListener {

        private final DarkXListUI listUI;

        /**
         * Index of the cell under the last press, or -1. A release inside a cell's bounds also
         * updates it.
         */
        protected int pressedIndex = -1;

        public Handler(DarkXListUI listUI) {
            this.listUI = listUI;
        }

        public void mouseEntered(MouseEvent e) {
        }

        /**
         * Leaving the list ends any hover. The cell under the old hover point is repainted so its
         * overlay disappears.
         */
        public void mouseExited(MouseEvent e) {
            if (listUI.hoverPoint != null) {
                // Repaint previously over item
                int oldIndexO = indexAtGridPoint(listUI.list, listUI.hoverPoint);
                listUI.hoverPoint = null;
                Rectangle bounds = listUI.list.getCellBounds(oldIndexO, oldIndexO);
                if (bounds != null) {
                    listUI.list.repaint(bounds);
                }
            }
        }

        public void mouseClicked(MouseEvent e) {
            if (!listUI.list.isEnabled()) {
                return;
            }
            if (listUI.list.getModel().getSize() == 0) {
                return;
            }
            // A left click on a DarkListItem cell starts in-place editing if the list supports
            // double-click editing and is not using double-click selection mode. The click must
            // land inside the cell's preferred bounds, and the event is then consumed.
            if (SwingUtilities.isLeftMouseButton(e)) {
                int index = indexAtGridPoint(listUI.list, e.getPoint());
                if (index != -1) {
                    ListCellRenderer renderer = listUI.list.getCellRenderer();
                    Object value = listUI.list.getModel().getElementAt(index);
                    Component c = renderer.getListCellRendererComponent(listUI.list, value, index, false, false);
                    if (c instanceof DarkListItem) {
                        if (listUI.list instanceof GenericListUI.DoubleClickSupport) {
                            GenericListUI.DoubleClickSupport listWithDoubleClickSupport = (GenericListUI.DoubleClickSupport) listUI.list;
                            if (!listWithDoubleClickSupport.isUsingDoubleClickListSelectionMode()) {
                                Rectangle cellBounds = listWithDoubleClickSupport.getPreferredCellBounds(index);
                                if (cellBounds.contains(e.getPoint())) {
                                    listWithDoubleClickSupport.startCellEditing(index);
                                    e.consume();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        public void mousePressed(MouseEvent e) {
            if (!listUI.list.isEnabled()) {
                return;
            }
            if (listUI.list.getModel().getSize() == 0) {
                return;
            }

            // Without the menu shortcut key, a press first clears the whole selection, so the
            // pressed cell becomes the only selected one. With the key held, the pressed cell is
            // added to the existing selection.
            if (!DarkXListUI.isMenuShortcutDown(e)) {
                listUI.list.removeSelectionInterval(0, listUI.list.getModel().getSize() - 1);
            }
            pressedIndex = indexAtGridPoint(listUI.list, e.getPoint());
            
            if (pressedIndex != -1) {
                listUI.list.addSelectionInterval(pressedIndex, pressedIndex);

                boolean shiftDown = e.isShiftDown();
                boolean metaDown = DarkXListUI.isMenuShortcutDown(e);
                // Shift without the shortcut key moves the lead to the pressed cell. The cell is
                // repainted only for a single, non-popup press.
                if (shiftDown && !metaDown) {
                    listUI.list.getSelectionModel().setLeadSelectionIndex(pressedIndex);
                    if (!e.isPopupTrigger() && e.getClickCount() < 2) {
                        Rectangle cellBounds = listUI.list.getCellBounds(pressedIndex, pressedIndex);
                        if (cellBounds != null) {
                            listUI.list.repaint(cellBounds);
                        }
                    }
                } else {
                    // For a plain press on the item's image, the cell is painted at once with the
                    // pressed-image foreground. The list's foreground and selection foreground are
                    // then put back.
                    Rectangle cellBounds = listUI.list.getCellBounds(pressedIndex, pressedIndex);
                    ListCellRenderer renderer = listUI.list.getCellRenderer();
                    Object value = listUI.list.getModel().getElementAt(pressedIndex);
                    Component c = renderer.getListCellRendererComponent(listUI.list, value, pressedIndex, true, true);
                    if (c instanceof DarkListItem) {
                        DarkListItem di = (DarkListItem) c;
                        Rectangle imageBounds = di.getImageBounds(cellBounds);

                        // The value-is-adjusting flag is captured before rendering and written
                        // back afterwards, so rendering leaves it as it was.
                        boolean isAdjuster = listUI.list.getValueIsAdjusting();
                        if (imageBounds.contains(e.getPoint())) {
                            Color oldColor = listUI.list.getForeground();
                            Color selColor = UIManager.getColor("List.pressedImageForeground");
                            listUI.list.setForeground(selColor);

                            Color oldSelColor = listUI.list.getSelectionForeground();
                            Color defaultSelectionForeground = UIManager.getColor("List.selectionForeground");
                            // If the list uses the default selection foreground, the cell is
                            // painted as selected with that colour. Otherwise the selection
                            // foreground becomes the pressed colour and the cell is painted
                            // unselected.
                            boolean eq = listUI.list.getSelectionForeground().equals(defaultSelectionForeground);
                            Color selOldColor = eq ? defaultSelectionForeground : UIManager.getColor("List.pressedImageForeground");
                            listUI.list.setSelectionForeground(selOldColor);
                            listUI.paintRendererCell(value, pressedIndex, eq);
                            listUI.list.setForeground(oldColor);
                            listUI.list.setSelectionForeground(oldSelColor);
                        }
                        listUI.list.setValueIsAdjusting(isAdjuster);
                    }
                }
            }
            // After a press on a cell, a focusable list that lacks focus requests it. The search
            // starts at the list itself.
            if (pressedIndex != -1 && listUI.list.isFocusable() && !listUI.list.hasFocus()) {
                Container c = listUI.list;
                while (c != null && c.isFocusable() == false) {
                    c = c.getParent();
                }
                if (c != null) {
                    c.requestFocus();
                } else {
                    listUI.list.requestFocus();
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (!listUI.list.isEnabled()) {
                return;
            }
            if (listUI.list.getModel().getSize() == 0) {
                return;
            }

            int index = indexAtGridPoint(listUI.list, e.getPoint());
            if (index != -1) {
                Rectangle cellBounds = listUI.list.getCellBounds(index, index);

                // A release inside a cell's bounds makes that cell the pressed one. A release on
                // the image of that same cell turns the hover overlay on and repaints the whole
                // list.
                if (cellBounds.contains(e.getPoint())) {
                    pressedIndex = index;
                }
                ListCellRenderer renderer = listUI.list.getCellRenderer();
                Object value = listUI.list.getModel().getElementAt(index);
                Component c = renderer.getListCellRendererComponent(listUI.list, value, index, true, true);
                if (c instanceof DarkListItem) {
                    DarkListItem di = (DarkListItem) c;
                    Rectangle imageBounds = di.getImageBounds(cellBounds);

                    boolean isAdjuster = listUI.list.getValueIsAdjusting();
                    if (pressedIndex == index && imageBounds.contains(e.getPoint())) {
                        if (listUI.hoverPoint == null) {
                            listUI.hoverPoint = new Point(e.getX(), e.getY());
                            listUI.list.repaint();
                        }
                    }
                    listUI.list.setValueIsAdjusting(isAdjuster);
                }
            }
        }

        /**
         * While dragging, any previous hover is cleared and its cell repainted. A new hover is set
         * only while the pointer is over the image of the cell where the press began. The overlay
         * reuses the bounds from the last mouse move.
         */
        public void mouseDragged(MouseEvent e) {
            if (!listUI.list.isEnabled()) {
                return;
            }
            if (listUI.list.getModel().getSize() == 0) {
                return;
            }
            int index = indexAtGridPoint(listUI.list, e.getPoint());
            if (index != -1) {
                Rectangle cellBounds = listUI.list.getCellBounds(index, index);
                boolean mouseIsOverOriginalPressedPath = index == pressedIndex;

                ListCellRenderer renderer = listUI.list.getCellRenderer();
                Object value = listUI.list.getModel().getElementAt(index);
                Component c = renderer.getListCellRendererComponent(listUI.list, value, index, true, true);
                if (c instanceof DarkListItem) {
                    DarkListItem di = (DarkListItem) c;
                    Rectangle imageBounds = di.getImageBounds(cellBounds);

                    if (listUI.hoverPoint != null) {
                        // Repaint previously over item
                        int oldIndexO = indexAtGridPoint(listUI.list, listUI.hoverPoint);
                        listUI.hoverPoint = null;
                        Rectangle bounds = listUI.list.getCellBounds(oldIndexO, oldIndexO);
                        if (bounds != null) {
                            listUI.list.repaint(bounds);
                        }

                    }
                    if (mouseIsOverOriginalPressedPath && imageBounds.contains(e.getPoint())) {
                        listUI.hoverPoint = new Point(e.getX(), e.getY());
                        listUI.list.repaint();
                    }
                }
            }
        }

        public void mouseMoved(MouseEvent e) {
            // Any old hover cell is repainted and the hover cleared before the new position is
            // tested, so the overlay shows only over the image under the pointer.
            if (listUI.hoverPoint != null) {
                // Repaint previously over item
                int oldIndex = indexAtGridPoint(listUI.list, listUI.hoverPoint);
                Rectangle oldBounds = listUI.list.getCellBounds(oldIndex, oldIndex);
                if (oldBounds != null) {
                    listUI.list.repaint(oldBounds);
                }
            }

            listUI.hoverPoint = null;
            Rectangle oldBounds = listUI.bounds;
            if (listUI.list.getModel().getSize() == 0) {
                return;
            }
            if (!listUI.list.isEnabled()) {
                return;
            }
            if (listUI.list.getCellRenderer() == null) {
                return;
            }

            int index = indexAtGridPoint(listUI.list, e.getPoint());
            if (index != -1) {
                ListCellRenderer renderer = listUI.list.getCellRenderer();
                Object value = listUI.list.getModel().getElementAt(index);
                Component c = renderer.getListCellRendererComponent(listUI.list, value, index, true, true);
                if (c instanceof DarkListItem) {
                    DarkListItem di = (DarkListItem) c;
                    Rectangle cellBounds = listUI.list.getCellBounds(index, index);
                    if (cellBounds != null) {
                        Rectangle imageBounds = di.getImageBounds(cellBounds);
                        if (imageBounds.contains(e.getPoint())) {
                            listUI.hoverPoint = new Point(e.getX(), e.getY());
                            listUI.bounds.x = imageBounds.x;
                            listUI.bounds.y = imageBounds.y;
                            listUI.bounds.width = imageBounds.width;
                            listUI.bounds.height = imageBounds.height;
                            // When the item has an icon, the overlay shrinks to the icon's size at
                            // the image area's top-left. For example, a 64x64 icon in a 120x90
                            // image area gives a 64x64 overlay.
                            if (di.getIcon() != null) {
                                listUI.bounds.width = di.getIcon().getIconWidth();
                                listUI.bounds.height = di.getIcon().getIconHeight();
                            }
                        }
                    }
                }
            }
            // The list is repainted only when the pointer ends over an image. Leaving an image
            // relies on the repaint of the old cell above.
            if (listUI.hoverPoint != null) {
                listUI.list.repaint(listUI.bounds);
                listUI.list.repaint(oldBounds);
            }
        }

        public void focusGained(FocusEvent e) {

        }

        public void focusLost(FocusEvent e) {

        }
    }

    /**
     * Returns index when it is below the JXList element count, and -1 otherwise. The list must be
     * a JXList or the cast fails.
     */
    private static int validateIndex(int index, JList list) {
        return index < ((JXList) list).getElementCount() ? index : -1;
    }

    /**
     * Tests the event's modifiers against the toolkit's menu shortcut mask, which is Command on
     * macOS and Control on most other platforms.
     */
    static boolean isMenuShortcutDown(InputEvent e) {
        return (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;
    }

    /**
     * locationToIndex returns the nearest cell even for a point in empty space. In grid mode,
     * signalled by the client property being present, the point must also fall inside the
     * renderer's centred preferred bounds, or -1 is returned.
     */
    private static int indexAtGridPoint(JList list, Point point) {
        boolean useGridClientProperty = (Boolean) list.getClientProperty("de.lanteno.mediatool.browser.JGrid") != null;

        int index = list.locationToIndex(point);
        if (index != -1 && useGridClientProperty) {

            if (!DarkXListUI.isPointOverCell(list, index, point)) {
                index = -1;
            }
        }
        return index;
    }

    /**
     * Centres the renderer's preferred size inside the cell. For example, a 100x80 cell at (0,0)
     * with a 60x40 preferred size gives (20,20,60,40). The result is null when the list reports no
     * bounds for the cell.
     */
    private static Rectangle getCellPreferredBounds(JList list, int cellIndex) {
        ListCellRenderer renderer = list.getCellRenderer();
        ListModel model = list.getModel();
        Object value = model.getElementAt(cellIndex);

        Component c = renderer.getListCellRendererComponent(list, value, cellIndex, false, false);
        Dimension d = c.getPreferredSize();

        Rectangle bounds = list.getCellBounds(cellIndex, cellIndex);
        if (bounds == null) {
            return null;
        }

        bounds.x += (bounds.width - d.width) / 2;
        bounds.y += (bounds.height - d.height) / 2;

        bounds.width = d.width;
        bounds.height = d.height;

        return bounds;
    }

    /**
     * Returns true if the given point lies within the preferred bounds of the cell's renderer component,
     * centered in the cell.
     *
     * @param list JList on which the point is located
     * @param cellIndex the cell to test
     * @param point the point to test
     * @return true if the point lies within the cell's preferred bounds
     */
    private static boolean isPointOverCell(JList list, int cellIndex, Point point) {
        Rectangle bounds = getCellPreferredBounds(list, cellIndex);
        if (bounds == null) {
            return false;
        }
        return bounds.contains(point);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        ThreadChecks.assertEventDispatchThread();

        // The overlay is drawn after the normal list painting: an outline in the translucent
        // selection colour, then a fill of the same rectangle at 20 percent opacity.
        super.paint(g, c);
        if (hoverPoint != null) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setPaint(DarkLookAndFeel.translucentSelectionColor);
            g2.draw(bounds);
            g2.setComposite(overlayComposite);
            g2.fill(bounds);
        }
    }

    @Override
    protected void paintCell(Graphics g, int cellIndex, Rectangle cellBounds, ListCellRenderer cellRenderer, ListModel dataModel, ListSelectionModel selModel, int leadIndex) {
        // While this row is being edited, the editor is moved to the cell's current bounds and
        // validated before the cell paints, so the editor tracks layout changes.
        if (list instanceof EditableList && ((EditableList) list).isEditing() && ((EditableList) list).getEditingRow() == cellIndex) {
            EditableList xlist = (EditableList) list;
            Component editor = xlist.getEditorComponent();
            editor.setBounds(cellBounds);
            editor.validate();
        }
        super.paintCell(g, cellIndex, cellBounds, cellRenderer, dataModel, selModel, leadIndex);
    }

    /**
     * Paints one cell straight onto a new Graphics taken from the list, outside the normal repaint
     * cycle. Nothing is drawn if the cell has no bounds, there is no renderer, or the renderer
     * returns null.
     */
    public void paintRendererCell(Object value, int index, boolean isSelected) {
        Rectangle r = getCellBounds(list, index, index);
        if (r != null) {
            ListCellRenderer cellRenderer = list.getCellRenderer();
            if (cellRenderer != null) {

                Component item = cellRenderer.getListCellRendererComponent(list, value, index, isSelected, true);
                if (item != null) {
                    DarkComboBoxRenderer h =
                            cellRenderer instanceof DarkComboBoxRenderer
                            ? (DarkComboBoxRenderer) cellRenderer : null;
                    // A DarkComboBoxRenderer has its check disabled for this one paint and
                    // re-enabled afterwards.
                    if (h != null) {
                        h.setCheckEnabled(false);
                    }
                    rendererPane.paintComponent(list.getGraphics().create(),
                            item, list, r.x, r.y, r.width, r.height, true);
                    if (h != null) {
                        h.setCheckEnabled(true);
                    }
                }
            }
        }
    }
}
