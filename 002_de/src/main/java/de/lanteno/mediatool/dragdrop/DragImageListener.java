package de.lanteno.mediatool.dragdrop;

import de.lanteno.mediatool.browse.ItemGrid;
import de.lanteno.mediatool.browse.ViewItem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Starts drags with a translucent snapshot of the dragged cells and a count badge, and keeps
 * autoscroll off while the drag is set up.
 */
class DragImageListener implements DragGestureListener, DragSourceListener {
  private boolean autoscrollsWereEnabled;

  /** Used to paint the drag image partly transparent. */
  private Composite dragComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);

  /** The DnD handler to ask for transferables. */
  private final ExportTransferHandler exportHandler;

  /** Font of info badge. */
  private static Font                 badgeFont  = new Font("Helvetica", Font.BOLD, 13);

  /** Color of info badge. */
  private static Color                badgeColor = new Color(190, 37, 36);

  /** Offset of image from pointer. */
  private static int                  imagePadding = 5;

  /**
   * Constructs a drag image listener from a transfer handler.
   * @param etHandler
   *          the transfer handler whose data will be moved or copied by DnD operations
   */
  public DragImageListener(ExportTransferHandler etHandler) {
    exportHandler = etHandler;
  }

  /* DragGestureListener implementation */

  /**
   * Drag has started, now construct an image and display it properly on the screen.
   * @param e
   *          drag gesture event
   */
  @Override
  public void dragGestureRecognized(DragGestureEvent e) {
    JComponent c = (JComponent) e.getComponent();

    Transferable t = exportHandler.createTransferable(c);

    if (t != null) {
      // Autoscroll is switched off while the drag starts. It is restored in the finally block and
      // again when the drop ends.
      autoscrollsWereEnabled = c.getAutoscrolls();
      c.setAutoscrolls(false);
      try {
        Image dragImage = createDragImage(c, e);
        // Components without an image fall back to a drag without a picture.
        if (dragImage == null) {
          // startDrag seems to return immediately, i.e. due to the fact that
          // it performs the actual drag using a separate thread

          e.startDrag(null, t, this);
        } else {
          int width = dragImage.getWidth(null);
          int height = dragImage.getHeight(null);

          // paint partly transparent image
          BufferedImage transDragImage =
                          new BufferedImage(width + imagePadding, height + imagePadding,
                                          BufferedImage.TYPE_INT_ARGB);
          Graphics2D g2 = (Graphics2D) transDragImage.getGraphics();
          g2.setComposite(dragComposite);
          g2.drawImage(dragImage, imagePadding, imagePadding, null);
          // Composite is reset to full opacity so the badge is not drawn at 30 % alpha.
          g2.setComposite(AlphaComposite.SrcOver);

          // draw badge if multiple files are dropped
          if (c instanceof ItemGrid && ((ItemGrid) c).getSelectedValues().length > 1) {
            // The badge appears only for an ItemGrid with more than one selected item and shows
            // the selection count.
            drawBadge(g2, (((ItemGrid) c).getSelectedValues().length) + "");
          }

          g2.dispose();

          // startDrag seems to return immediately, i.e. due to the fact that
          // it performs the actual drag using a separate thread
          e.startDrag(null, transDragImage, dragImageOffset(c, e.getDragOrigin(), dragImage), t, this);
        }
      } finally {
        c.setAutoscrolls(autoscrollsWereEnabled);
      }
    }
  }

  /**
   * Creates a drag image to be shown during a drag for this component if it is supported.
   * Otherwise null is returned. The image generated depends on the component type. <br>
   * <em>These bits are not beautiful.</em>
   * 
   * @param c
   *          The component to drag
   * @param e
   *          The DragGestureEvent that triggered the action
   * @return the necessary image, if known.
   */
  private Image createDragImage(JComponent c, DragGestureEvent e) {
    // Each instanceof branch is independent; for a component that matches none of them the result
    // stays null.
    Image img = null;
    if (c instanceof ItemGrid) {
      ItemGrid vc = (ItemGrid) c;
      int cellIndex = vc.getModelIndexAt(e.getDragOrigin());
      if (cellIndex == -1)
        return null;
      ViewItem item = (ViewItem) vc.getModel().getElementAt(cellIndex);			
      img = item.getImage();
    }

    if (c instanceof JTable) {
      JTable table = (JTable) c;
      final int[] selectedRows = table.getSelectedRows();
      if (selectedRows.length == 0)
        return null;

      final int maxColumns = table.getColumnCount();

      // maximum displayed entries fit the table height
      final Dimension tableSize = table.getParent().getSize();
      // Caps the rows to what fits the parent's height. For example, a 300 px viewport with 20 px
      // rows renders at most 15 of the selected rows.
      final int maxRows = Math.min(selectedRows.length, tableSize.height / table.getCellRect(0, 0, true).height);

      int imageWidth = 0;
      int imageHeight = 0;
      for (int i = 0; i < maxRows; i++) {
        for (int j = 0; j < maxColumns; j++) {
          Rectangle r = table.getCellRect(selectedRows[i], j, false);
          // Width is summed over the first rendered row's cells and height over the first column,
          // giving one rectangle for all rendered rows.
          if (i == 0)
            imageWidth += r.width;
          if (j == 0)
            imageHeight += r.height;
        }
      }

      img = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

      Graphics2D g2 = (Graphics2D) img.getGraphics();

      int overallX = 0;
      int overallY = 0;
      Rectangle r = null;
      CellRendererPane crp = new CellRendererPane();
      for (int i = 0; i < maxRows; i++) {
        for (int j = 0; j < maxColumns; j++) {
          r = table.getCellRect(selectedRows[i], j, false);
          // Renderers are called as unselected and unfocused, so the image shows the rows' plain
          // look.
          crp.paintComponent(g2, table.getCellRenderer(selectedRows[i], j).getTableCellRendererComponent(table,
                          table.getValueAt(selectedRows[i], j), false, false, selectedRows[i], j), null, overallX,
                          overallY, r.width, r.height, false);

          overallX += r.width;
        }

        overallX = 0;
        // Advances by the height of the row's last cell.
        overallY += r.height;
      }

      g2.dispose();
    }

    if (c instanceof JTree) {
      JTree tree = (JTree) c;
      TreeCellRenderer treeCellRenderer = tree.getCellRenderer();
      // Only the first selected path is drawn, even when several rows are selected.
      TreePath path = tree.getSelectionModel().getSelectionPath();
      Rectangle rowBounds = tree.getPathBounds(path);
      img = new BufferedImage(rowBounds.width, rowBounds.height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = (Graphics2D) img.getGraphics();
      CellRendererPane crp = new CellRendererPane();
      Component renderer =
                      treeCellRenderer.getTreeCellRendererComponent(tree, path.getLastPathComponent(), false, false,
                                      false, 0, false);
      crp.paintComponent(g2, renderer, null, 0, 0, rowBounds.width, rowBounds.height, false);
      g2.dispose();
    }

    return img;
  }

  /**
   * Returns the drag image offset according to the drag location and the image size. For an
   * unknown component type, the method returns (0, 0).
   * 
   * @param c
   *          The {@link JComponent} we are dragging from.
   * @param dragOrigin
   *          The drag position.
   * @param dragImage
   *          Used to generate the padding for image clipping.
   * @return the offset
   */
  private Point dragImageOffset(JComponent c, Point dragOrigin, Image dragImage) {
    // Returns where the image's top-left corner sits relative to the pointer, hence the negated
    // drag coordinates.
    if (c instanceof ItemGrid) {
      ItemGrid grid = (ItemGrid) c;
      int cellIndex = grid.locationToIndex(dragOrigin);
      Point pointOfCell = grid.indexToLocation(cellIndex);
      /*
       * The image offset is computed from the drag origin: subtract the location of the
       * cell, the outer and inner insets of the grid, and half of the free space between
       * the cell size and the image size, so that the image is placed as centered in its
       * cell.
       */
      int x =
                      -(dragOrigin.x - pointOfCell.x - ItemGrid.outerInsets.left - ItemGrid.innerInsets.left - (grid
                                      .getCellSize().width - dragImage.getWidth(null)) / 2);
      // Grid example: pointer x 130, cell x 100, both insets 5, cell width 120, image width 100
      // gives x = -(130 - 100 - 5 - 5 - 10) = -10. Only y also subtracts imagePadding.
      int y =
                      -(dragOrigin.y - pointOfCell.y - ItemGrid.outerInsets.top - ItemGrid.innerInsets.top - (grid
                                      .getCellSize().height - dragImage.getHeight(null)) / 2)
                                      - imagePadding;
      return new Point(x, y);
    } else if (c instanceof JTable) {
      JTable table = (JTable) c;
      int[] rows = table.getSelectedRows();
      if (rows.length == 0)
        return new Point(-dragOrigin.x, -dragOrigin.y);
      // Row offset is the first selected row's index times that row's height.
      int y = rows[0] * table.getCellRect(rows[0], 0, true).height;
      return new Point(-dragOrigin.x, -dragOrigin.y + y);
    } else if (c instanceof JTree) {
      JTree tree = (JTree) c;
      int[] rows = tree.getSelectionRows();
      if (rows.length == 0)
        return new Point(-dragOrigin.x, -dragOrigin.y);
      Rectangle rectangle = tree.getPathBounds(tree.getPathForRow(rows[0]));
      int y = rows[0] * rectangle.height;
      // Shifts by imagePadding on both axes, matching the padding around the snapshot.
      return new Point(-dragOrigin.x + rectangle.x - imagePadding, -dragOrigin.y + y - imagePadding);
    } else
      return new Point(0, 0);
  }

  /**
   * Draw the number of gathered items.
   * 
   * @param g2
   *          Where to draw.
   * @param info
   *          {@link String} to display.
   */
  private void drawBadge(Graphics2D g2, String info) {
    // The badge grows 5 px per character. For example, "12" gives a 19 px circle.
    final int size = 9 + info.length() * 5;
    BufferedImage badge = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = badge.createGraphics();
    g.setFont(badgeFont);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(badgeColor);
    // measure the text to center it in the badge
    FontRenderContext context = g.getFontRenderContext();
    GlyphVector glyphVector = g.getFont().createGlyphVector(context, info);
    Rectangle rectBounds = glyphVector.getVisualBounds().getBounds();
    FontMetrics metrics = g.getFontMetrics();
    int stringWidth = metrics.stringWidth(info);
    g.fillOval(0, 0, size, size);
    g.setColor(Color.WHITE);
    // Centres the text. Even sizes shift it one pixel up and left. Subtracting the visual bounds'
    // y, which is negative above the baseline, centres the glyphs vertically.
    g.drawString(info, size / 2 - stringWidth / 2 - (size % 2 == 1 ? 0 : 1), size / 2 - rectBounds.height / 2
                    - rectBounds.y - (size % 2 == 1 ? 0 : 1));
    g2.drawImage(badge, 0, 0, null);
    g.dispose();
  }

  /* DragSourceListener implementation */

  @Override
  public void dragEnter(DragSourceDragEvent e) {
  }

  @Override
  public void dragOver(DragSourceDragEvent e) {
  }

  @Override
  public void dragExit(DragSourceEvent e) {
  }

  /**
   * The drag is over. Handle cleanup after dropping based on the state of the target.
   * @param e
   *          event that indicates the last target action
   */
  @Override
  public void dragDropEnd(DragSourceDropEvent e) {
    // Reports the real drop action only for a successful drop, otherwise NONE. Assumes the source
    // component's handler is an ExportTransferHandler.
    DragSourceContext context = e.getDragSourceContext();
    JComponent c = (JComponent) context.getComponent();

    if (e.getDropSuccess()) {
      ((ExportTransferHandler) c.getTransferHandler()).exportDone(c, context.getTransferable(), e.getDropAction());
    } else {
      ((ExportTransferHandler) c.getTransferHandler()).exportDone(c, context.getTransferable(),
                      TransferHandler.NONE);
    }

    // Restores the autoscroll state saved when the drag began.
    c.setAutoscrolls(autoscrollsWereEnabled);
  }

  @Override
  public void dropActionChanged(DragSourceDragEvent e) {
  }

}
