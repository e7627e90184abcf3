/*
 * Starts Swing drags from thumbnail lists, tables and trees. When a gesture is recognized it asks
 * the ExportTransferHandler for a Transferable, renders a preview of the dragged cells, enlarges
 * it with insets so a count badge fits, and passes it to DragGestureEvent.startDrag with itself as
 * the DragSourceListener. The instance field savedAutoscroll carries the component's autoscroll
 * flag from dragGestureRecognized to dragDropEnd, so each started drag must end in dragDropEnd for
 * the flag to come back. On drop end it reports the outcome to the component's own transfer
 * handler through exportDone, passing NONE when the drop failed.
 */
package de.lanteno.mediatool.dnd;

import de.lanteno.mediatool.dragdrop.ExportTransferHandler;
import com.google.common.collect.Range;

import de.lanteno.mediatool.filter.ThumbnailList;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.process.Platform;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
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
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Drag source for thumbnail lists, tables and trees. It builds a drag image, adds a count badge
 * when several items are selected, and reports the drop result back to the ExportTransferHandler.
 */
public class DragGestureHandler implements DragGestureListener, DragSourceListener {
	/**
	 * Font for the digits in the count badge.
	 */
	private static Font titleFont = new Font("Helvetica", Font.BOLD, DpiScaler.scale(13));
	private static Color highlightColor = new Color(190, 37, 36);
	private static Point badgeOffset = DpiScaler.scalePoint(28, 13);
	private static final int badgeHeight = DpiScaler.scale(18);
	private static final int charWidth = DpiScaler.scale(5);
	private static final int badgePadding = DpiScaler.scale(12);
	/**
	 * Only the bottom and right grow: bottom by the badge height plus its vertical offset, right
	 * by the badge's horizontal offset plus the width of a badge holding five characters, so a
	 * badge drawn at the pointer fits on the canvas.
	 */
	private static final Insets dragInsets = new Insets(0, 0, badgeHeight + badgeOffset.y, badgeOffset.x + badgePadding + 5 * charWidth);

	/**
	 * Autoscroll state of the drag source, written when a drag starts and read back in dragDropEnd
	 * or when starting fails.
	 */
	private boolean savedAutoscroll;
	private final ExportTransferHandler transferHandler;

	public DragGestureHandler(ExportTransferHandler transferHandler) {
		this.transferHandler = transferHandler;
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		// Assumes the gesture comes from a JComponent; any other component throws
		// ClassCastException.
		final JComponent c = (JComponent) dge.getComponent();
		// A null Transferable means there is nothing to export, and the gesture is ignored with
		// autoscroll untouched.
		final Transferable transferable = transferHandler.createTransferable(c);

		if (transferable != null) {
			// Autoscroll stays off until dragDropEnd restores it. The catch restores it if
			// rendering or starting the drag throws.
			savedAutoscroll = c.getAutoscrolls();
			c.setAutoscrolls(false);
			try {
				// Null for component types not handled below or when no cell is under the pointer;
				// the drag then starts without an image.
				final Image img = renderDragImage(c, dge.getDragOrigin());
				final float alpha = dragAlpha(c);

				if (img == null) {
					dge.startDrag(null, transferable, DragGestureHandler.this);
				}
				else {
					int imgWidth = img.getWidth(null);
					int imgHeight = img.getHeight(null);
					// Number of selected items, used only for the badge; trees report 0 and so
					// never get one.
					final int n = selectedCount(c);
					// Passing true makes dragOffset return the pointer's distance from the image's
					// top-left corner.
					final Point o = dragOffset(c, dge.getDragOrigin(), img, true);

					// amend drag offset by insets
					final Point modifiedDragOffset = new Point(Math.min(o.x, imgWidth) + dragInsets.left, Math.max(Math.min(o.y, imgHeight), 0) + dragInsets.top);

					// The badge is drawn relative to this offset, so it appears next to the
					// pointer rather than at a fixed corner.
					BufferedImage modifiedImg = composeDragImage(img, alpha, imgWidth, imgHeight,
					                                             dragInsets, modifiedDragOffset.x, modifiedDragOffset.y, n);

					ExportTransferHandler.logger.debug("Drag origin {}, drag offset {}, width {}, height {}",
					             dge.getDragOrigin(), modifiedDragOffset, imgWidth, imgHeight);

					dge.startDrag(null, modifiedImg, modifiedDragOffset, transferable, DragGestureHandler.this);
				}
			}
			catch (RuntimeException | Error e) {
				c.setAutoscrolls(savedAutoscroll);
				throw e;
			}
		}
	}

	/**
	 * Draws img onto a transparent ARGB canvas enlarged by the insets, with the given alpha, then
	 * resets the composite to opaque SRC_OVER so the badge is never faded. The badge is added only
	 * for n greater than 1.
	 */
	static BufferedImage composeDragImage(Image img, float alpha, int width, int height, Insets insets, int xOffset, int yOffset, int n) {
		final BufferedImage modifiedImg = new BufferedImage(width + insets.left + insets.right, height + insets.top + insets.bottom, BufferedImage.TYPE_INT_ARGB);

		final Graphics2D g2d = (Graphics2D) modifiedImg.getGraphics();

		if (alpha < 1) {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		}

		g2d.drawImage(img, insets.left, insets.top, null);
		g2d.setComposite(AlphaComposite.SrcOver);

		if (n > 1) {
			drawBadge(g2d, "" + n, xOffset, yOffset);
		}

		g2d.dispose();

		return modifiedImg;
	}

	/**
	 * Trees get 0.95 and other components 0.4 when the platform supports translucent drags;
	 * otherwise 1, which makes composeDragImage skip the alpha composite.
	 */
	static float dragAlpha(JComponent component) {
		if (Platform.supportsTranslucentDrag()) {
			return (component instanceof JTree) ? 0.95f : 0.4f;
		} else {
			return 1.0f;
		}
	}

	/**
	 * A ThumbnailList with no item under the pointer falls through to the later checks and ends
	 * with null unless it is also a table or tree.
	 */
	private static Image renderDragImage(JComponent component, Point dragOrigin) {
		if (component instanceof ThumbnailList) {
			ThumbnailList thumbnailList = (ThumbnailList) component;
			int index = thumbnailList.modelIndexAt(dragOrigin);
			if (index != -1) {
				ViewItem item = (ViewItem) thumbnailList.getModel().getElementAt(index);
				Dimension thumbDimension = thumbnailList.getCellSize();
				return item.getThumbnail(thumbDimension.width, thumbDimension.height);
			}
		}

		if (component instanceof JTable) {
			JTable table = (JTable) component;

			int row = table.rowAtPoint(dragOrigin);
			
			if (row < 0) return null;

			Range<Integer> rows = visibleRowRange(table, row);
			
			ExportTransferHandler.logger.debug("renders rows {}", rows.toString());

			if (rows.isEmpty()) return null;

			// At most the first four columns are drawn.
			int columns = Math.min(table.getColumnCount(), 4);
			
			int width = 0;
			int height = 0;
			// Width is summed over the first row's cells only and height over column 0 only,
			// giving the bounding box of the rendered block.
			for (int i = rows.lowerEndpoint(); i <= rows.upperEndpoint(); i++) {
				for (int c = 0; c < columns; c++) {
					Rectangle r = table.getCellRect(i, c, false);
					if (i == rows.lowerEndpoint()) {
						width += r.width;
					}
					if (c == 0) {
						height += r.height;
					}
				}
			}
			
			// The image is allocated in device pixels and the graphics scaled back, so cells paint
			// in logical coordinates. If deviceScale is twice baseScale, a 300x60 block becomes a
			// 600x120 image.
			float hiDpiScaleFactor = DpiScaler.deviceScale() / DpiScaler.baseScale();
			
			BufferedImage img = new BufferedImage(
					(int)(width * hiDpiScaleFactor),
			        (int)(height * hiDpiScaleFactor), BufferedImage.TYPE_INT_ARGB);

			Graphics2D g = (Graphics2D) img.getGraphics();
			
			g.scale(hiDpiScaleFactor, hiDpiScaleFactor);

			int x = 0;
			int y = 0;

			Rectangle cellRect = new Rectangle();
			CellRendererPane r = new CellRendererPane();
			for (int c = 0; c < columns; c++) {
				// fade out towards the right-most columns
				float alpha = 1.4f * (columns - c) / columns;

				if (alpha > 1) alpha = 1;

				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

				for (int i = rows.lowerEndpoint(); i <= rows.upperEndpoint(); i++) {
					cellRect = table.getCellRect(i, c, false);
					// Unselected rows are not painted but still advance y, so selected rows keep
					// their relative positions with transparent gaps between them.
					if (table.isRowSelected(i)) {
						// The renderer is asked for the unselected, unfocused look, so the preview
						// carries no selection colours.
						r.paintComponent(g,
						                 table.getCellRenderer(i, c).getTableCellRendererComponent(table, table.getValueAt(i, c),
						                                                                           false, false, i, c),
						                 null, x, y, cellRect.width, cellRect.height, false);
					}
					y += cellRect.height;
				}
				// x advances by the width of this column's last rendered cell.
				x += cellRect.width;
				y = 0;
			}

			g.dispose();

			return img;
		}

		if (component instanceof JTree) {
			JTree tree = (JTree) component;
			TreeCellRenderer treeCellRenderer = tree.getCellRenderer();

			// The armed path in this client property wins over the selection; only this single
			// node is rendered even when several are selected.
			TreePath treePath = (TreePath) tree.getClientProperty("de.lanteno.ui.dndArmedPath");

			/* Try selectionPath if armedPath is null
			 */
			if (treePath == null) {
				treePath = tree.getSelectionPath();
			}

			Rectangle bounds = tree.getPathBounds(treePath);

			// Null bounds, for example with no path at all, means no image.
			if (bounds == null) return null;

			float hiDpiScaleFactor = DpiScaler.deviceScale() / DpiScaler.baseScale();
			
			BufferedImage img = new BufferedImage((int)(bounds.width * hiDpiScaleFactor),
			        (int)(bounds.height * hiDpiScaleFactor), BufferedImage.TYPE_INT_ARGB);

			final Graphics2D g = (Graphics2D) img.getGraphics();
			g.scale(hiDpiScaleFactor, hiDpiScaleFactor);


			RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
			                                          RenderingHints.VALUE_ANTIALIAS_ON);
			hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			g.setRenderingHints(hints);

			CellRendererPane r = new CellRendererPane();

			// The renderer is called as not selected, not expanded, not a leaf, row 0, without
			// focus.
			Component rendererComponent = treeCellRenderer
					.getTreeCellRendererComponent(tree, treePath.getLastPathComponent(),
					                              false, false, false,
					                              0, false);

			// A rounded background is filled before the renderer paints over it.
			g.setColor(ThemeConstants.DEEP_BLUE_GRAY);

			g.fillRoundRect(DpiScaler.scale(17), 0, bounds.width - DpiScaler.scale(19), bounds.height, 8, 8);

			r.paintComponent(g, rendererComponent, null,
			                 0, 0, bounds.width, bounds.height,
			                 false);

			g.dispose();

			return img;
		}

		return null;
	}

	/**
	 * Allows up to twice the parent's height worth of rows, counted by the height of cell (0, 0),
	 * on each side of the row under the pointer. Example: parent height 400 and row height 20 give
	 * 40; pointer row 50 with selection 5 to 120 yields rows 10 to 90. The range always contains
	 * row.
	 */
	private static Range<Integer> visibleRowRange(JTable table, int row) {
		
		Rectangle cellRect = table.getCellRect(0, 0, true);
		
		int maxVisibleRows = (2 * table.getParent().getSize().height) / cellRect.height;

		int lower = Math.max(row - maxVisibleRows, Math.min(row, table.getSelectionModel().getMinSelectionIndex()));
		int upper = Math.min(row + maxVisibleRows, Math.max(row, table.getSelectionModel().getMaxSelectionIndex()));

		return Range.closed(lower, upper);
	}

	/**
	 * Trees and other components return 0.
	 */
	private static int selectedCount(JComponent component) {
		if (component instanceof ThumbnailList) {
			ThumbnailList thumbnailList = (ThumbnailList) component;
			return thumbnailList.getSelectedValues().length;
		}

		if (component instanceof JTable) {
			JTable table = (JTable) component;
			return table.getSelectedRowCount();
		}

		return 0;
	}

	@Nonnull
	private static Point dragOffset(JComponent component, Point dragOrigin, Image img, boolean isFlippedX) {
		int modifiedX = 0;

		int modifiedY = 0;

		if (component instanceof ThumbnailList) {
			ThumbnailList thumbnailList = (ThumbnailList) component;

			int index = thumbnailList.locationToIndex(dragOrigin);

			Point point = thumbnailList.indexToLocation(index);

			// The thumbnail image is in device pixels, so its size is divided by the scale factor
			// to get logical units before it is centred in the cell.
			float hiDpiScaleFactor = DpiScaler.deviceScale() / DpiScaler.baseScale();
			int width = (int)(img.getWidth(null) / hiDpiScaleFactor);
			int height = (int)(img.getHeight(null) / hiDpiScaleFactor);

			// The thumbnail sits centred in the cell after margin and padding. Example: cell at
			// (0, 0), margin plus padding of 4, a 120x90 cell and a 100x60 image put the image at
			// x 14 and y 19.
			int imgYOffset = point.y
			                 + ThumbnailList.cellMargin.top
			                 + ThumbnailList.cellPadding.top
			                 + (thumbnailList.getCellSize().height - height) / 2;
			int imgBottomYOffset = imgYOffset + height;

			int imgXOffset = point.x
			                 + ThumbnailList.cellMargin.left
			                 + ThumbnailList.cellPadding.left
			                 + (thumbnailList.getCellSize().width - width) / 2;

			modifiedX = dragOrigin.x - imgXOffset;

			modifiedY = isFlippedX ? dragOrigin.y - imgYOffset : imgBottomYOffset - dragOrigin.y;
		}

		if (component instanceof JTable) {
			JTable table = (JTable) component;

			int row = table.rowAtPoint(dragOrigin);
			
			if (row < 0) {
				// These early returns negate the values computed so far without looking at
				// isFlippedX.
				return new Point(-modifiedX, -modifiedY);
			}

			Range<Integer> rows = visibleRowRange(table, row);

			if (rows.isEmpty()) {
				return new Point(-modifiedX, -modifiedY);
			}

			// Table images start at x 0 of column 0, so the pointer x is the offset as is.
			modifiedX = dragOrigin.x;
			if (isFlippedX) {
				Rectangle cellRect = table.getCellRect(rows.lowerEndpoint(), 0, true);

				modifiedY = dragOrigin.y - cellRect.y;
			}
			else {
				Rectangle cellRect = table.getCellRect(rows.upperEndpoint(), 0, true);

				modifiedY = cellRect.y + cellRect.height - dragOrigin.y;
			}
		}

		if (component instanceof JTree) {
			JTree tree = (JTree) component;

			// An armed path counts as one item; otherwise the first selected row is the anchor and
			// the number of selected rows sets the total height, assuming equal row heights.
			TreePath dndArmed = (TreePath) tree.getClientProperty("de.lanteno.ui.dndArmedPath");

			int selectedCount = 0;

			if (dndArmed != null) {
				selectedCount = 1;
			}
			else {
				int[] selectedRows = tree.getSelectionRows();
				if (selectedRows != null && selectedRows.length > 0) {
					dndArmed = tree.getPathForRow(selectedRows[0]);
					selectedCount = selectedRows.length;
				}
			}

			if (dndArmed != null) {
				Rectangle bounds = tree.getPathBounds(dndArmed);
				if (bounds != null) {
					int totalHeight = bounds.height * selectedCount;
					int yOffset = bounds.y;
					int bottomYOffset = yOffset + totalHeight;

					modifiedX = dragOrigin.x - bounds.x;

					modifiedY = isFlippedX ? dragOrigin.y - yOffset : bottomYOffset - dragOrigin.y;
				}
			}
		}

		Point dragOffset = new Point(isFlippedX ? modifiedX : -modifiedX, isFlippedX ? modifiedY : -modifiedY);
		ExportTransferHandler.logger.debug("Drag offset {}", dragOffset);
		return dragOffset;
	}

	/**
	 * Draws a pill whose width is padding plus one charWidth per character, but never less than
	 * its height, so one digit at scale 1 gives an 18 by 18 circle because the arc equals the
	 * height.
	 */
	private static void drawBadge(Graphics2D componentGraphics, String s, int x, int y) {
		int h = badgeHeight;
		int w = Math.max(badgePadding + s.length() * charWidth, h);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();

		g.setFont(titleFont);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		g.setColor(highlightColor);
		final GlyphVector vec = g.getFont().createGlyphVector(g.getFontRenderContext(), s);
		final Rectangle bounds = vec.getVisualBounds().getBounds();
		final FontMetrics metrics = g.getFontMetrics();
		int strHalfWidth = metrics.stringWidth(s);

		// An even width has no centre pixel, so the text is shifted one pixel left.
		int adjustWidth = (w % 2 == 1) ? 0 : 1;
		g.fillRoundRect(0, 0, w, h, h, h);

		g.setColor(Color.WHITE);
		// The baseline is chosen so the glyphs' visual box is centred vertically. Example: height
		// 18, glyph box height 9 and top 9 above the baseline give a baseline at 9 - 4 + 9 = 14.
		g.drawString(s, w / 2 - strHalfWidth / 2 - adjustWidth, h / 2 - bounds.height / 2 - bounds.y);
		// The badge lands at the given point plus badgeOffset on the target graphics.
		componentGraphics.drawImage(img, x + badgeOffset.x, y + badgeOffset.y, null);
		g.dispose();
	}

	@Override
	public void dragEnter(DragSourceDragEvent dsde) {
	}

	@Override
	public void dragOver(DragSourceDragEvent dsde) {
	}

	@Override
	public void dragExit(DragSourceEvent dse) {
	}

	@Override
	public void dragDropEnd(DragSourceDropEvent dsde) {
		final DragSourceContext dragSourceContext = dsde.getDragSourceContext();
		// Uses the component's current transfer handler rather than the constructor's, and assumes
		// it is an ExportTransferHandler.
		final JComponent component = (JComponent) dragSourceContext.getComponent();

		if (dsde.getDropSuccess()) {
			((ExportTransferHandler) component.getTransferHandler()).exportDone(component,
			                                                                  dragSourceContext.getTransferable(), dsde.getDropAction());
		}
		else {
			((ExportTransferHandler) component.getTransferHandler()).exportDone(component,
			                                                                  dragSourceContext.getTransferable(), TransferHandler.NONE);
		}

		component.setAutoscrolls(savedAutoscroll);
	}

	@Override
	public void dropActionChanged(DragSourceDragEvent dsde) {
	}
}
