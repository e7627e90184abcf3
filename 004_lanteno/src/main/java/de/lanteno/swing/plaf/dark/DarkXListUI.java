/*
 * Swing list UI for the dark look and feel, built on the SwingX Synth list UI. It installs a
 * GridCellRenderer and paints a translucent overlay over overlayBounds whenever hoverPoint is set.
 * Before a row is painted, it sizes a hosted component to that row's bounds. When the list has a
 * row sorter, data and selection events go to a ListSortUIFix that exists only between
 * installSortUI and uninstallSortUI. One lazily created Handler, constructed with this UI, serves
 * as both mouse and focus listener. Static helpers map a point to a cell index, and paintComboCell
 * paints one cell straight onto the list's graphics.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.HostedComponentList;
import de.lanteno.swing.LookAndFeelGuard;
import de.lanteno.swing.renderer.GridCellRenderer;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.plaf.synth.SynthXListUI;

public class DarkXListUI extends SynthXListUI {
    /**
     * Area that paint outlines and tints while hoverPoint is non-null; it is drawn on the list's
     * own graphics without translation, so it must be in list coordinates.
     */
    final Rectangle overlayBounds = new Rectangle();
    /**
     * Acts only as an on/off switch in this class: paint checks it for null and never reads its
     * coordinates.
     */
    Point hoverPoint = null;

    /**
     * Source-over at 20% opacity, so the overlay fill lets the cells beneath show through.
     */
    private final AlphaComposite overlayComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .2f);

    /**
     * Each list gets its own instance, because overlay, hover, handler and sort state are held per
     * UI object.
     */
    public static ComponentUI createUI(final JComponent component) {
        return new DarkXListUI();
    }

    protected void installDefaults() {
        super.installDefaults();
        // Runs after super, so the grid renderer replaces whatever renderer the list had,
        // including one set before the UI was installed.
        list.setCellRenderer(new GridCellRenderer());
    }


    // --- Sorting support fix -----------------------------------------------------

    private ListSortUIFix sortUIFix;

    protected void installSortUI() {
        // Without a row sorter no helper is created, so both processedBySortUI overloads return
        // false and the superclass handles the events itself.
        if ( list.getRowSorter() == null )
            return;

        sortUIFix = new ListSortUIFix(list, list.getRowSorter());
    }

    protected void uninstallSortUI() {
        if ( sortUIFix == null )
            return;

        // Disposing and then nulling the field makes the processedBySortUI methods return false
        // again until installSortUI creates a new helper.
        sortUIFix.dispose();
        sortUIFix = null;
    }

    protected boolean processedBySortUI(ListDataEvent listDataEvent) {
        if ( sortUIFix == null )
            return false;

        sortUIFix.processListDataEvent(listDataEvent);

        // A nonzero flag makes the superclass recompute its cached cell sizes on the next layout,
        // which is needed because a data change can alter the row count; the revalidate then
        // triggers that layout.
        updateLayoutStateNeeded = 1;
        revalidateAndRepaint();

        return true;
    }

    protected boolean processedBySortUI(ListSelectionEvent listSelectionEvent) {
        if ( sortUIFix == null )
            return false;

        sortUIFix.processListSelectionEvent(listSelectionEvent);

        // A selection change leaves row sizes alone, so a repaint is enough and no layout state is
        // invalidated.
        list.repaint();

        return true;
    }

    /**
     * Revalidates and repaints the list.
     */
    private void revalidateAndRepaint() {
        list.revalidate();
        list.repaint();
    }

    // -----------------------------------------------------------------------------

    protected MouseInputListener createMouseInputListener() {
        // Both listener hooks return the same Handler, so mouse and focus events reach one object.
        return getHandler();
    }

    protected FocusListener createFocusListener() {
        return getHandler();
    }

    private Handler handler;

    private Handler getHandler() {
        // Created on first request, so whichever hook runs first makes the instance the other one
        // reuses.
        if (handler == null) {
            handler = new Handler(this);
        }
        return handler;
    }


    private static int validIndex(final int index, final JList jList) {
        // Index 5 with 5 elements gives -1, while negative indices pass through unchanged; a list
        // that is not a JXList makes the cast throw ClassCastException.
        final boolean valids = index < ((JXList) jList).getElementCount();
        return valids ? index : -1;
    }

    static boolean isMenuShortcutDown(final InputEvent event) {
        // Tests the old-style modifier bits against the platform menu shortcut mask, such as
        // Command on macOS and Control on Windows, so one check covers both.
        return (event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;
    }


    private static int cellIndexAt(final JList jList, final Point point) {

        // Any non-null value of this property, even Boolean.FALSE, turns on grid hit testing; a
        // value of another type makes the cast throw.
        final Boolean enableGapped = (Boolean)jList.getClientProperty("de.lanteno.mediatool.browser.JGrid");

        int newIndex = jList.locationToIndex(point);

        // In a grid only points inside the renderer's preferred bounds hit the cell
        if (newIndex != -1 && enableGapped != null) {
            // Narrows the hit to the renderer's preferred box, so a point in the gap around a grid
            // cell yields -1.
            if (!isPointInCell(jList, newIndex, point)) {
                newIndex = -1;
            }
        }
        return newIndex;
    }

    private static Rectangle getPreferredCellBounds(final JList jList, final int index) {

        // The renderer is asked for the unselected, unfocused state, so the size measured is that
        // of the plain cell.
        final Component cellRenderer = jList.getCellRenderer().getListCellRendererComponent(
            jList,
            jList.getModel().getElementAt(index),
            index,
            false,
            false);

        final Dimension cellPreferredSize = cellRenderer.getPreferredSize();

        final Rectangle cellBounds = jList.getCellBounds(index, index);

        // Null when the list gives no bounds for the index; isPointInCell then treats the point as
        // outside.
        if (cellBounds == null) {
            return null;
        }

        // Centres the preferred size in the cell: a 100x80 cell with a 60x50 renderer gives x+20,
        // y+15 and size 60x50. A renderer larger than the cell gives negative offsets and
        // overhangs the cell.
        cellBounds.x += ((cellBounds.width - cellPreferredSize.width) / 2);
        cellBounds.y += ((cellBounds.height - cellPreferredSize.height) / 2);
        cellBounds.width = cellPreferredSize.width;
        cellBounds.height = cellPreferredSize.height;

        return cellBounds;
    }

    private static boolean isPointInCell(final JList jList, final int index, final Point point) {
        final Rectangle cellBounds = getPreferredCellBounds(jList, index);
        return cellBounds == null ? false : cellBounds.contains(point);
    }

    public void paint(Graphics graphics, JComponent component) {
        LookAndFeelGuard.check();

        super.paint(graphics, component);

        // The overlay is painted after super.paint, so it sits above all cells.
        if (hoverPoint != null) {
            final Graphics2D g2 = (Graphics2D)graphics;
            g2.setPaint(DarkLookAndFeel.OVERLAY_COLOR);
            g2.draw(overlayBounds);

            // The outline is drawn before the composite changes, so it stays fully opaque and only
            // the fill is translucent; the composite remains set on this Graphics after paint
            // returns.
            g2.setComposite(overlayComposite);
            g2.fill(overlayBounds);
        }
    }

    protected void paintCell(Graphics g, int row, Rectangle rowBounds, ListCellRenderer cellRenderer, ListModel dataModel, ListSelectionModel selModel, int leadIndex) {

        if ( list instanceof HostedComponentList ) {
            final HostedComponentList hostedComponentList = (HostedComponentList)list;
            // Only the row currently hosting a component is touched; all other rows paint
            // normally.
            if ( hostedComponentList.isHostingComponent() && hostedComponentList.getHostedIndex() == row ) {

                // Pre-adjust the component bounds
                final Component component = hostedComponentList.getHostedComponent();
                // Sizing and validating the component to the row before super.paintCell lays out
                // its children for the current row size, so nothing is painted at stale positions.
                component.setBounds(rowBounds);
                component.validate();
            }
        }

        super.paintCell(g, row, rowBounds, cellRenderer, dataModel, selModel, leadIndex);
    }



    public void paintComboCell(Object value, int index, boolean isSelected) {

        // A null result, such as for an index outside the list, paints nothing.
        Rectangle cellBounds = getCellBounds(list, index, index);

        if ( cellBounds != null ) {

            final ListCellRenderer cellRenderer = list.getCellRenderer();

            if ( cellRenderer != null ) {
                Component rendererComponent = cellRenderer.getListCellRendererComponent(
                    list, value, index, isSelected, true
                );

                if ( rendererComponent != null ) {

                    DarkComboBoxRenderer comboBoxRenderer = cellRenderer instanceof DarkComboBoxRenderer ? (DarkComboBoxRenderer)cellRenderer : null;

                    // Paint the cell without focus, then restore the renderer
                    if ( comboBoxRenderer != null ) {
                        comboBoxRenderer.setFocusPainted(false);
                    }

                    // Paints at once on a new Graphics from the list, without waiting for a
                    // repaint; the final true lets the renderer pane validate the component before
                    // painting it.
                    rendererPane.paintComponent(
                        list.getGraphics().create(), // paint onto a copy of the list's graphics
                        rendererComponent, list,
                        cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height, true);

                    if ( comboBoxRenderer != null ) {
                        // Set back to true whatever value the flag held before this call.
                        comboBoxRenderer.setFocusPainted(true);
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------
}
