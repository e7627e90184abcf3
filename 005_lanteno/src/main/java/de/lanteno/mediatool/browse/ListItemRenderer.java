/*
 * Draws each entry of a fixed-cell list as one shared panel that holds an item thumbnail above a
 * single-line text label. Each call to getListCellRendererComponent reads the list's fixed cell
 * size and subtracts the grid padding to get the inner width and height. It then fits the item
 * text, styles the label and passes the thumbnail its size, item and selection state. The stored
 * inner size drives getPreferredSize, and getToolTipText limits the item tooltip to the area over
 * the label text.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.swing.TextFitter;
import de.lanteno.swing.table.ListCellStyler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.swing.DefaultLookup;

/**
 * Renders a list item as a thumbnail with a text label below it.
 */
public class ListItemRenderer extends JPanel implements ListCellRenderer {

	private static final Logger log = LoggerFactory.getLogger(ListItemRenderer.class);

	private final FontMetrics metrics;
	private final int maxAscent;
	private final int maxDescent;
	private final int reservedHeight;
	private final JLabel label;
	private int cellWidth;
	private int cellHeight;
	private final ItemThumbnail cellPanel;


	ListItemRenderer(Font font, FontMetrics metrics, Dimension imageSize, int reservedHeight) {
		this.metrics = metrics;
		
		setLayout(new MigLayout("insets 0, gap 0, wrap 1, gapy " + GridList.GAP_SIZE));
		setBorder(BorderFactory.createEmptyBorder(GridList.CELL_PADDING.top, GridList.CELL_PADDING.left, GridList.CELL_PADDING.bottom, GridList.CELL_PADDING.right));
		setOpaque(false);
		
		this.reservedHeight = reservedHeight;
		maxAscent = metrics.getMaxAscent();
		maxDescent = metrics.getMaxDescent();

		cellPanel = new ItemThumbnail(imageSize);
		add(this.cellPanel);

		label = new JLabel();
		setAlignmentY(0.0f);
		label.setFont(font);
		// The label takes the insets of the look and feel's unfocused table cell border as empty
		// space, so its text sits inset like a table cell without any border being drawn.
		Insets insets = DefaultLookup.getBorder(this, getUI(), "Table.cellNoFocusBorder").getBorderInsets(this);
		label.setBorder(new EmptyBorder(insets));
		label.setOpaque(false);
		add(label, "growx");
	}

	private TextPaintInfo createPaintInfo(BrowseItem item) {
		final int textWidth = cellWidth - GridList.LABEL_INSETS.left - GridList.LABEL_INSETS.right;
		final String text = TextFitter.fit(item.getText(), metrics, textWidth);
		return new TextPaintInfo(text, maxAscent, maxDescent);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		cellWidth = list.getFixedCellWidth() - GridList.CELL_PADDING.left - GridList.CELL_PADDING.right;
		cellHeight = list.getFixedCellHeight() - GridList.CELL_PADDING.top - GridList.CELL_PADDING.bottom;
		// The thumbnail gets whatever inner height is left after the gap, the reserved height and
		// the label's top and bottom insets; for example an inner height of 150 with gap 4,
		// reserved 20 and insets 2 and 2 leaves 122.
		final int thumbHeight = cellHeight - GridList.GAP_SIZE - reservedHeight - GridList.LABEL_INSETS.top - GridList.LABEL_INSETS.bottom;

		final BrowseItem item = (BrowseItem) value;
		final TextPaintInfo paintInfo = createPaintInfo(item);
		
		label.setText(paintInfo.text);
		label.setOpaque(isSelected);
		
		ListCellStyler.style(list, label, label.getUI(), index, isSelected);

		setToolTipText(Tooltips.forItem(item).toString());

		cellPanel.setItem(cellWidth, thumbHeight, item, isSelected, isSelected ? label.getBackground() : GridList.SELECTION_COLOR);

		return this;
	}

	/**
	 * Returns the panel's tooltip only while the mouse is inside a box from the label's top left
	 * corner, as wide as the rendered text plus the left and right insets and as tall as the label
	 * plus the top and bottom insets; elsewhere null, so no tooltip shows.
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		Rectangle2D r = label.getFontMetrics(label.getFont()).getStringBounds(label.getText(), getGraphics());
		Rectangle b = label.getBounds();
		Insets i = label.getInsets();
		log.debug("label bounds {}, insets {}, text bounds {}, mouse {}, {}", b, i, r, event.getX(), event.getY());
		final double minY = b.getY();
		final double maxY = b.getY() +b.getHeight() +i.top +i.bottom;
		final double minX = b.getX();
		final double maxX = b.getX() + r.getWidth() + i.left + i.right;
		if (event.getX() >= minX && event.getY() >= minY && event.getX() <= maxX && event.getY() <= maxY)
			return super.getToolTipText(event);
		return null;
	}

	JLabel getLabel() {
		return label;
	}

	/**
	 * Reports the inner cell size stored by the last render call; both values are zero before the
	 * first call.
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(cellWidth, cellHeight);
	}
}
