/*
 * Paints a JTree for the dark look on top of Quaqua's tree UI. It fills the background, then
 * paints row backgrounds: stripes, the drop target, selection, or highlights from a
 * HighlightTreeModel. A second pass over the same visible paths draws legs, expand controls and
 * row contents. The UI listens to its own tree so that drop-location changes repaint the old and
 * new target rows across the full width. paint must run on the event dispatch thread. It changes
 * shared InactivatableColorUIResource colours fetched from UIManager while painting and resets
 * them when it finishes normally.
 */
package de.lanteno.swing.plaf.dark;

import ch.randelshofer.quaqua.QuaquaTreeUI;
import ch.randelshofer.quaqua.QuaquaUtilities;
import ch.randelshofer.quaqua.color.InactivatableColorUIResource;

import de.lanteno.swing.ThreadChecks;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class DarkTreeUI extends QuaquaTreeUI implements PropertyChangeListener {

    /**
     * Used in place of the tree's insets when getInsets returns null, so the painting arithmetic
     * can treat every side as zero.
     */
    private static final Insets emptyInsets = new Insets(0, 0, 0, 0);

    /**
     * Each call returns a new instance, because the UI holds per-tree state such as the tree
     * reference and the drawing cache.
     */
    public static ComponentUI createUI(JComponent c) {
        return new DarkTreeUI();
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        // Registered after the superclass listeners, so propertyChange below receives the tree's
        // dropLocation events.
        tree.addPropertyChangeListener(this);
    }

    @Override
    protected void paintExpandControl(Graphics g,
            Rectangle clipBounds,
            Insets insets,
            Rectangle bounds,
            TreePath path,
            int row,
            boolean isExpanded,
            boolean hasBeenExpanded,
            boolean isLeaf) {
        // Always paint the control as if the node had never been expanded
        super.paintExpandControl(g, clipBounds, insets, bounds, path, row, isExpanded, /*hasBeenExpanded*/false,
                isLeaf);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Only drop-location changes matter here. Repainting the old row clears its drop fill, and
        // repainting the new row draws the fill that paint puts on the row at a drop-on-node
        // location.
        if ("dropLocation".equals(e.getPropertyName())) {
            repaintDropLocation((JTree.DropLocation)e.getOldValue());
            repaintDropLocation(tree.getDropLocation());
        }
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // Fails when called off the Swing event thread, since painting reads and mutates shared UI
        // colours.
        ThreadChecks.assertEventDispatchThread();
        // A UI instance serves exactly one tree, the one it was installed on, so painting any
        // other component is refused.
        if (tree != c) {
            throw new InternalError("incorrect component");
        }
        final Graphics2D g2d = (Graphics2D) g;
        final Object clientProperty_Tree_style = tree.getClientProperty("Quaqua.Tree.style");
        // Stripes are painted only for the exact value "striped". Null or any other value selects
        // plain rendering.
        final boolean isStriped = clientProperty_Tree_style != null && clientProperty_Tree_style.equals("striped");
        final boolean isSinkingStyle = isSideBarStyle();
        // Index 0 colours even rows and index 1 colours odd rows. For example, row 3 uses
        // alternateColors[1].
        Color[] alternateColors = {
            UIManager.getColor("Tree.alternateBackground.0"),
            UIManager.getColor("Tree.alternateBackground.1"),
        };
        final boolean isEnabled = c.isEnabled();
        final boolean isFocused = QuaquaUtilities.isFocused(c);
        final boolean isActive = QuaquaUtilities.isOnActiveWindow(c);
        Color selectionForegroundColor = UIManager.getColor("Tree.selectionForeground");
        if (selectionForegroundColor instanceof InactivatableColorUIResource) {
            InactivatableColorUIResource inactivatableSelectionForegroundColor = (InactivatableColorUIResource) selectionForegroundColor;
            // The selection text colour is shown active only when the tree is focused and enabled.
            // It is set back to active at the end of paint.
            inactivatableSelectionForegroundColor.setActive(isFocused && isEnabled);
        }
        Color selectionBackgroundColor = UIManager.getColor("Tree.selectionBackground");
        Color inactiveSelectionBackgroundColor = UIManager.getColor("Tree.selectionBackgroundInactive");
        Color highlightColor = UIManager.getColor("Tree.highlightColor");
        Color inactiveHighlightColor = UIManager.getColor("Tree.highlightColorInactive");
        Color dropCellBackgroundColor = UIManager.getColor("Tree.dropCellBackground");
        // Without layout state there are no rows to walk, so nothing is painted, not even the
        // background.
        if (treeState == null) {
            return;
        }
        final boolean isLeftToRight = QuaquaUtilities.isLeftToRight(tree);
        int w, h, y;
        w = tree.getWidth();
        h = tree.getHeight();
        Rectangle clipBounds = g2d.getClipBounds();
        Insets insets = tree.getInsets();
        if (insets == null) {
            insets = emptyInsets;
        }

        // Painting starts at the row closest to the top of the clip rather than at row 0, so a
        // partial repaint only walks the rows it can affect.
        TreePath initialPath = getClosestPathForLocation(tree, 0, clipBounds.y);
        Enumeration paintingEnumerator = treeState.getVisiblePathsFrom(initialPath);
        int row = treeState.getRowForPath(initialPath);
        // A row whose bottom edge reaches this y is the last one inside the clip. Every row loop
        // below stops after it.
        int endY = clipBounds.y + clipBounds.height;

        // The cache records parent paths whose vertical leg has already been drawn in this paint,
        // so each leg is drawn once.
        drawingCache.clear();
        
        final Color backgroundColor;
        Border selectionBorder = null;
        // The sideBar and sourceList styles use the sidebar background and an optional selection
        // border. They also make the shared selection background transparent, which is undone at
        // the end of paint.
        if (isSinkingStyle) {
            backgroundColor = UIManager.getColor("Tree.sideBar.background");
            selectionBorder = UIManager.getBorder("Tree.sideBar.selectionBorder");
            if (selectionBackgroundColor instanceof InactivatableColorUIResource) {
                InactivatableColorUIResource inactivatableSelectionBackgroundColor = (InactivatableColorUIResource) selectionBackgroundColor;
                inactivatableSelectionBackgroundColor.setTransparent(true);
            }
        } else {
            backgroundColor = tree.getBackground(); 
        }
        // Only an opaque tree fills its whole area. A non-opaque tree leaves the parent's painting
        // visible behind rows that get no fill.
        if (tree.isOpaque()) {
            if (backgroundColor instanceof InactivatableColorUIResource) {
                // Sidebar colors need to be styled as if the tree itself has the focus
                if (isSinkingStyle) {
                    ((InactivatableColorUIResource) backgroundColor).setActive(QuaquaUtilities.isOnActiveWindow(c, true));
                } else {
                    ((InactivatableColorUIResource) backgroundColor).setActive(isActive);
                }
            }
            g2d.setColor(backgroundColor);
            g2d.fillRect(0, 0, w, h);
        }

        // No row lies in the clip, as with an empty tree. Only the stripes are drawn, from the top
        // down to the full height.
        if (initialPath == null || paintingEnumerator == null) {
            if (isStriped) {
                final int tableWidth = w - insets.left - insets.left;
                int rowHeight = tree.getRowHeight();
                if (rowHeight <= 0) {
                    // A row height of zero or less means rows vary in height, so stripes use the
                    // font size plus 4. For example, a 12 point font gives 16 pixel stripes.
                    rowHeight = tree.getFont().getSize() + 4;
                }
                y = 0;
                int rowNumber = 0;
                while (y < h) {
                    g2d.setColor(alternateColors[rowNumber % 2]);
                    g2d.fillRect(insets.left, y, tableWidth, rowHeight);
                    rowNumber++;
                    y += rowHeight;
                }
            }
        } else {
            TreePath parentPath = initialPath;
            boolean done = false;
            Rectangle rowBounds = null;
            Rectangle boundsBuffer = new Rectangle();
            boolean rootVisible = isRootVisible();
            TreePath path;
            // From here w is the inner width, and every row fill starts at insets.left and spans
            // that width.
            w = w - insets.right - insets.left;
            // Stays -1 unless a drag is over a node itself. It then holds that node's row, which
            // gets the drop fill.
            int startRowForSelectionOrHighlight = -1;
            {
                JTree.DropLocation dropLocation = tree.getDropLocation();
                if (dropLocation != null) {
                    // A child index of -1 marks a drop onto the node. A drop between children
                    // highlights no row here.
                    if (dropLocation.getChildIndex() == -1) {// we're dropping on a node, not between them
                        TreePath dropPath = dropLocation.getPath();
                        startRowForSelectionOrHighlight = tree.getRowForPath(dropPath);
                    }
                }
            }
            // Striped pass: each row gets one fill. The drop target comes first, then selection as
            // a fill or sidebar border, and otherwise the alternating stripe.
            if (isStriped) {
                while (!done && paintingEnumerator.hasMoreElements()) {
                    if ((path = (TreePath) paintingEnumerator.nextElement()) != null) {
                        final boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
                        final boolean isExpanded;
                        final boolean hasBeenExpanded;
                        if (isLeaf) {
                            isExpanded = hasBeenExpanded = false;
                        } else {
                            isExpanded = treeState.getExpandedState(path);
                            hasBeenExpanded = tree.hasBeenExpanded(path);
                        }
                        if ((rowBounds = treeState.getBounds(path, boundsBuffer)) == null) {
                            return;  // something is wrong, bail.
                        }
                        // Layout bounds are relative to the content area, so adding the insets
                        // gives component coordinates.
                        rowBounds.x += insets.left;
                        rowBounds.y += insets.top;
                        if (startRowForSelectionOrHighlight == row) {
                            // Highlight the drop target row
                            g2d.setColor(dropCellBackgroundColor);
                            g2d.fillRect(insets.left, rowBounds.y, w, rowBounds.height);
                        } else if (tree.isRowSelected(row)) {
                            if (selectionBorder == null) {
                                g2d.setColor(selectionBackgroundColor);
                                g2d.fillRect(insets.left, rowBounds.y, w, rowBounds.height);
                            } else {
                                selectionBorder.paintBorder(tree, g2d, insets.left, rowBounds.y, w, rowBounds.height);
                            }
                        } else {
                            g2d.setColor(alternateColors[row % 2]);
                            g2d.fillRect(insets.left, rowBounds.y, w, rowBounds.height);
                        }
                        if (rowBounds.y + rowBounds.height >= endY) {
                            done = true;
                        }
                    } else {
                        done = true;
                    }
                    // The row counter advances even for a null path, keeping it aligned with the
                    // enumeration.
                    row++;
                }
                int rowHeight = tree.getRowHeight();
                if (rowHeight <= 0) {
                    rowHeight = tree.getFont().getSize() + 4;
                }
                int rowNumber;
                // Stripes continue below the last painted row to the bottom of the component, and
                // their numbering continues from row so the alternation doesn't break. For
                // example, if rows 0 to 4 end at y=80, row is 5 and the stripe at 80 uses
                // alternateColors[1].
                y = rowBounds != null ? rowBounds.y + rowBounds.height : 0;
                rowNumber = row;
                while (y < h) {
                    g2d.setColor(alternateColors[rowNumber % 2]);
                    g2d.fillRect(insets.left, y, w, rowHeight);
                    rowNumber++;
                    y += rowHeight;
                }
            } else {
                // Non-striped pass: the selection colour is set once here. The highlight and drop
                // fills below save and restore the current colour, so the selection fill further
                // down still uses it.
                g2d.setColor(isFocused ? selectionBackgroundColor : inactiveSelectionBackgroundColor);
                while (!done && paintingEnumerator.hasMoreElements()) {
                    if ((path = (TreePath) paintingEnumerator.nextElement()) != null) {
                        final boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
                        final boolean isExpanded;
                        final boolean hasBeenExpanded;
                        if (isLeaf) {
                            isExpanded = hasBeenExpanded = false;
                        } else {
                            isExpanded = treeState.getExpandedState(path);
                            hasBeenExpanded = tree.hasBeenExpanded(path);
                        }
                        if ((rowBounds = treeState.getBounds(path, boundsBuffer)) == null) {
                            return;  // something is wrong, bail.
                        }
                        rowBounds.x += insets.left;
                        rowBounds.y += insets.top;
                        {
                            // Fill the row with the highlight color if its node is highlighted
                            TreeModel model = tree.getModel();
                            // Highlighting applies only when the model implements
                            // HighlightTreeModel. It is painted first, so a drop or selection fill
                            // on the same row covers it.
                            boolean isHighlighted = model instanceof HighlightTreeModel
                                    && ((HighlightTreeModel)model).isHighlighted(path);
                            if (isHighlighted) {
                                final Color oldColor = g2d.getColor();
                                g2d.setColor(isFocused ? highlightColor : inactiveHighlightColor);
                                g2d.fillRect(insets.left, rowBounds.y, w, rowBounds.height);
                                g2d.setColor(oldColor);
                            }
                        }
                        if (startRowForSelectionOrHighlight == row) {
                            // Highlight the drop target row
                            Color oldColor = g2d.getColor();
                            g2d.setColor(dropCellBackgroundColor);
                            g2d.fillRect(insets.left, rowBounds.y, w, rowBounds.height);
                            g2d.setColor(oldColor);
                        } else if (tree.isRowSelected(row)) {
                            if (selectionBorder == null) {
                                g2d.fillRect(insets.left, rowBounds.y, w, rowBounds.height);
                            } else {
                                selectionBorder.paintBorder(tree, g2d, insets.left, rowBounds.y, w, rowBounds.height);
                            }
                        }
                        if (rowBounds.y + rowBounds.height >= endY) {
                            done = true;
                        }
                    } else {
                        done = true;
                    }
                    row++;
                }
            }
            // Paint legs, expand controls and rows
            paintingEnumerator = treeState.getVisiblePathsFrom(initialPath);
            row = treeState.getRowForPath(initialPath);
            // Ancestors of the first painted row have vertical legs that start above the clip.
            // They are drawn here and cached, so rows below don't draw them again.
            parentPath = parentPath.getParentPath();  // parentPath still holds the initial path here.
            while (parentPath != null) { // Draw vertical parts of legs on the left.
                paintVerticalPartOfLeg(g2d, clipBounds, insets, parentPath);
                drawingCache.put(parentPath, Boolean.TRUE);
                parentPath = parentPath.getParentPath();
            }
            done = false;
            while (!done && paintingEnumerator.hasMoreElements()) {
                if ((path = (TreePath) paintingEnumerator.nextElement()) != null) {
                    final boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
                    boolean isExpanded = false;
                    boolean hasBeenExpanded = false;
                    if (!isLeaf) {
                        isExpanded = treeState.getExpandedState(path);
                        hasBeenExpanded = tree.hasBeenExpanded(path);
                    }
                    if ((rowBounds = treeState.getBounds(path, boundsBuffer)) == null) {
                        return;  // something is wrong, bail.
                    }
                    rowBounds.x += insets.left;
                    rowBounds.y += insets.top;
                    final TreePath localParentPath = path.getParentPath();
                    // A node with a parent gets its parent's vertical leg, once per paint, and its
                    // own horizontal leg. A parentless root gets only a horizontal leg, and only
                    // when it is shown as row 0.
                    if (localParentPath != null) {
                        if (drawingCache.get(localParentPath) == null) {
                            paintVerticalPartOfLeg(g2d, clipBounds, insets, localParentPath);
                            drawingCache.put(localParentPath, Boolean.TRUE);
                        }
                        paintHorizontalPartOfLeg(g2d, clipBounds, insets, rowBounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
                    } else if (rootVisible && row == 0) {
                        paintHorizontalPartOfLeg(g2d, clipBounds, insets, rowBounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
                    }
                    if (shouldPaintExpandControl(path, row, isExpanded, hasBeenExpanded, isLeaf)) {
                        paintExpandControl(g2d, clipBounds, insets, rowBounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
                    }
                    // Indent icon and text in right-to-left orientation
                    if (!isLeftToRight) {
                        // The shift comes after the legs and the expand control, so only the icon
                        // and text move in right-to-left trees.
                        rowBounds.x += 4;
                    }
                    paintRow(g2d, clipBounds, insets, rowBounds, path, row, isExpanded, hasBeenExpanded, isLeaf, isEnabled, isFocused, isActive);
                    if (rowBounds.y + rowBounds.height >= endY) {
                        done = true;
                    }
                } else {
                    done = true;
                }
                row++;
            }
        }
        // Drops the renderer components that row painting added, so the renderer pane keeps no
        // references to them between paints.
        rendererPane.removeAll();
        // These colour objects come from UIManager and may be shared with other components.
        // Setting them back to active and opaque keeps this paint's state from leaking into
        // theirs.
        if (selectionBackgroundColor instanceof InactivatableColorUIResource) {
            InactivatableColorUIResource inactivatableSelectionBackgroundColor = (InactivatableColorUIResource) selectionBackgroundColor;
            inactivatableSelectionBackgroundColor.setActive(true);
            inactivatableSelectionBackgroundColor.setTransparent(false);
        }
        if (selectionForegroundColor instanceof InactivatableColorUIResource) {
            InactivatableColorUIResource inactivatableSelectionForegroundColor = (InactivatableColorUIResource) selectionForegroundColor;
            inactivatableSelectionForegroundColor.setActive(true);
        }
    }

    /**
     * True for the sideBar and sourceList values of the Quaqua.Tree.style client property. These
     * select the sidebar colours in paint.
     */
    private boolean isSideBarStyle() {
        final Object style = tree.getClientProperty("Quaqua.Tree.style");
        return style != null && (style.equals("sideBar") || style.equals("sourceList"));
    }

    private void repaintDropLocation(JTree.DropLocation dropLocation) {
        if (dropLocation == null) {
            return;
        }
        // getPathBounds gives null for a path that is not currently shown, and then nothing is
        // repainted. Otherwise the rectangle is widened to the full tree width, matching the width
        // of the drop fill.
        Rectangle bounds = tree.getPathBounds(dropLocation.getPath());
        if (bounds != null) {
            bounds.x = 0;
            bounds.width = tree.getWidth();
        }
        if (bounds != null) {
            tree.repaint(bounds);
        }
    }

}
