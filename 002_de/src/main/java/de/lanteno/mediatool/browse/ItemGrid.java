/*
 * Lays out view items as a horizontally wrapping grid of fixed-size cells on top of a JList-based
 * list. Each cell's size comes from the inner image size plus insets, gap, border and one line of
 * label text, and the renderer receives the item-to-cell map. Tooltips appear only over the label
 * area below the image. Checked items are kept in selectedItems, and changes go to a separate list
 * of selection listeners.
 */
package de.lanteno.mediatool.browse;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import de.lanteno.swing.ExtendedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemGrid extends ExtendedList {

	/**
	 * Inner image area of a cell; the tooltip hit test and the renderer use it.
	 */
	private Dimension cellSize = new Dimension(160, 160);
	/**
	 * Set together with cellSize in setCellSize; getToolTipLocation uses it to place the label.
	 */
	private Dimension layoutCellSize = new Dimension(160, 160);

	static Font defaultFont = UIManager.getFont("defaultFont");
	private static Font boldFont = UIManager.getFont("defaultFont").deriveFont(Font.BOLD);
	private static Color accentColor = new Color(190, 37, 36);

	static final Color textColor = UIManager.getColor("text") != null ? UIManager.getColor("text") : Color.BLACK;
	static final Color selectedTextColor = UIManager.getColor("nimbusSelectedText") != null ? UIManager
			.getColor("nimbusSelectedText") : Color.WHITE;
	/**
	 * Rebuilt from its RGB value, which gives a plain, fully opaque Color; without the key the
	 * fixed blue is used.
	 */
	static final Color selectionBackground = UIManager.getColor("nimbusSelectionBackground") != null
			? new Color(UIManager.getColor("nimbusSelectionBackground").getRGB())
			: new Color(61, 128, 223);

	public static final Insets outerInsets = new Insets(8, 8, 2, 2); // padding around each cell
	public static final Insets innerInsets = new Insets(3, 3, 3, 3); // padding inside a cell
	public static final Point labelOffset = new Point(6, 8);
	public static final boolean tiled = true; // instead of list

	/**
	 * Vertical gap between the image area and the label.
	 */
	private static final int gapSize = 3;
	static final Insets borderInsets = new Insets(2, 3, 2, 3);
	static final BasicStroke focusStroke = new BasicStroke(3);
	static final Color borderColor = new Color(63, 63, 63);
	static final BasicStroke selectionStroke = new BasicStroke(3);

	/**
	 * Maps each item to its cell; it is shared with the renderer, and setItemSelected looks cells
	 * up here.
	 */
	private Map<ViewItem, GridCell> cellsByItem = new HashMap<ViewItem, GridCell>();

	/**
	 * Copy-on-write, so a listener can be added or removed while an event is being fired.
	 */
	private CopyOnWriteArrayList<ListSelectionListener> selectionListeners = new CopyOnWriteArrayList<ListSelectionListener>();

	/**
	 * Keeps checked items in the order they were checked, without duplicates.
	 */
	Set<ViewItem> selectedItems = new LinkedHashSet<ViewItem>();

	private static Logger logger = LoggerFactory.getLogger(ItemGrid.class.getName());

	boolean suppressEvents;

	public ItemGrid(ListModel model) {
		super(model);

		putClientProperty("de.lanteno.mediatool.browser.JGrid", true);
		setOpaque(false);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		if(tiled) {
			setLayoutOrientation(JList.HORIZONTAL_WRAP);
			setVisibleRowCount(-1); // row count is dynamic and >= 1
		}
		updateCellSize();
		// With a row sorter, view order can differ from model order, which is why the index
		// methods below convert view indexes to model indexes.
		setAutoCreateRowSorter(true);
	}

	/**
	 * Sets the checked state of the checkbox belonging to the given item.
	 */
	public void setItemSelected(ViewItem item, boolean selected) {
		GridCell cell = cellsByItem.get(item);
		if(cell != null) {
			cell.checkBox.setSelected(selected);	
		} else {
			logger.warn("trying to set selected status for unknown item: " + item + ", selecetd=" + selected);
		}
	}

	/**
	 * Linear scan that returns a model index, not a view index, or -1 when the item is absent;
	 * item must not be null.
	 */
	int indexOfItem(ViewItem item) {
		ListModel listModel = getModel();
		for(int i = 0; i < listModel.getSize(); i++) {
			if(item.equals(listModel.getElementAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Notifies only this class's own listener list, not the listeners of the JList selection
	 * model.
	 */
	final void fireSelectionChanged(int first, int last, boolean isAdjusting) {
		ListSelectionEvent lsEvt = new ListSelectionEvent(this, first, last, isAdjusting);
		for(ListSelectionListener l : selectionListeners) {
			l.valueChanged(lsEvt);
		}
	}

	/**
	 * Updates the fixed cell geometry and the cell renderer for the current inner cell size.
	 */
	private void updateCellSize() {

		// With the default 160x160 size and a label height h, the cell is 160+3+3 = 166 wide and
		// 160+6+3+h+4 = 173+h high. The outer insets add 10 to each, giving fixed cells of 176 by
		// 183+h, for example 199 when h is 16.
		FontMetrics metrics = getFontMetrics(defaultFont);
		int lines = 1;
		int labelTextHeight = lines * (metrics.getMaxAscent() + metrics.getMaxDescent() + metrics.getLeading());

		Dimension gridCellSize = new Dimension(cellSize.width + innerInsets.left + innerInsets.right, cellSize.height
				+ innerInsets.top + innerInsets.bottom + gapSize + labelTextHeight + borderInsets.top
				+ borderInsets.bottom);

		setFixedCellWidth(gridCellSize.width + outerInsets.left + outerInsets.right);
		setFixedCellHeight(gridCellSize.height + outerInsets.top + outerInsets.bottom);

		// A new renderer is built each time the geometry changes, sharing the same cellsByItem
		// map.
		setCellRenderer(new RatingListCellRenderer(cellSize, labelTextHeight, cellsByItem));
	}

	/**
	 * Sets the size of the inner cell area and recomputes the cell geometry.
	 */
	public void setCellSize(int width, int height) {
		// Both sizes change together; the cell geometry is then recomputed and the list laid out
		// again at once.
		cellSize = new Dimension(width, height);
		layoutCellSize = new Dimension(width, height);
		updateCellSize();
		invalidate();
		validate();
	}

	/**
	 * Returns a copy of the size of the inner cell area.
	 */
	public Dimension getCellSize() {
		// Returns a copy, so callers cannot change the grid's size through it.
		return new Dimension(cellSize);
	}

	/**
	 * Returns the model index of the cell at the given location, or -1 if there is none.
	 */
	public int getModelIndexAt(Point location) {
		// Converts the view index to a model index; -1 means no cell.
		int viewCell = locationToIndex(location);
		return (viewCell != -1 ? convertIndexToModel(viewCell) : -1);
	}

	@Override
	public String getToolTipText(final MouseEvent event) {
		// locationToIndex returns the nearest cell even for points outside all cells, which is why
		// the bounds are checked below.
		int index = locationToIndex(event.getPoint());
		if(index == -1) {
			return null;
		}

		Rectangle cellBounds = getCellBounds(index, index);
		// By default a point within 8+3+160+3 = 174 pixels of the cell top lies over the image, so
		// it gets no tooltip.
		if(event.getY() - cellBounds.y <= outerInsets.top + innerInsets.top + cellSize.height + innerInsets.bottom) {
			return null; // tooltip only below the image area
		}

		if(cellBounds.contains(event.getPoint())) {
			// The view index is converted because a sorter may reorder the rows.
			ViewItem cellElement = (ViewItem) getModel().getElementAt(convertIndexToModel(index));
			return ToolTipFormatter.format(cellElement).toString();
		}
		return null;
	}

	@Override
	public Point getToolTipLocation(MouseEvent event) {
		// Uses the same hit test as getToolTipText.
		int index = locationToIndex(event.getPoint());
		if(index == -1) {
			return null;
		}

		Rectangle cellBounds = getCellBounds(index, index);
		if(event.getY() - cellBounds.y <= outerInsets.top + innerInsets.top + cellSize.height + innerInsets.bottom) {
			return null; // tooltip only below the image area
		}

		if(cellBounds.contains(event.getPoint())) {
			// place the tooltip on the label position of the cell
			Point cellLoc = indexToLocation(index);

			int fullCellWidth = getFixedCellWidth();
			int fullCellHeight = getFixedCellHeight();

			int visibleWidth = fullCellWidth - outerInsets.left - outerInsets.right;
			int visibleHeight = fullCellHeight - outerInsets.top - outerInsets.bottom;

			// By default the full cell is 176 wide and the visible part 166, so paintX is
			// cellLoc.x + 5 and paintY is cellLoc.y + 5. labelLeft is x + 8, and labelTop is y + 5
			// + 3 + 160 + 3 + 3 + 2 = y + 176.
			int paintX = cellLoc.x + (fullCellWidth - visibleWidth) / 2;
			int paintY = cellLoc.y + (fullCellHeight - visibleHeight) / 2;

			int labelLeft = paintX + borderInsets.left;
			int labelTop = paintY + innerInsets.top + layoutCellSize.height + innerInsets.bottom + gapSize + borderInsets.top;

			return new Point(labelLeft, labelTop);
		}
		return null;
	}
}
