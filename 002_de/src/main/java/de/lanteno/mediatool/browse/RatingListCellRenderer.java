/*
 * Renders every list item with this one reused panel: a RatingOverlay on top and the elided item
 * name in a label below it. Each call to getListCellRendererComponent recomputes the content size
 * from the list's fixed cell size, elides the name to that width, pushes the item into the overlay
 * and returns this panel. getPreferredSize reports the size from the latest call.
 */
package de.lanteno.mediatool.browse;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import de.lanteno.swing.TextElider;

import net.miginfocom.swing.MigLayout;

// renders a cell as the image overlay with the truncated item name below it
class RatingListCellRenderer extends JPanel implements ListCellRenderer {

  private int contentWidth;
  private int contentHeight;
  private JLabel label;
  private RatingOverlay ratingView;
  private int labelHeight;

  public RatingListCellRenderer(Dimension itemDimension, int labelHeight, Map<ViewItem, GridCell> keyToImageMap) {

    // A single column with a 3 px vertical gap, which the thumbnail height calculation subtracts.
    setLayout(new MigLayout("insets 0, gap 0, wrap 1, gapy 3"));
    setBorder(BorderFactory.createEmptyBorder(ItemGrid.outerInsets.top, ItemGrid.outerInsets.left, ItemGrid.outerInsets.bottom, ItemGrid.outerInsets.right));

    setOpaque(false);
    this.labelHeight = labelHeight;

    ratingView = new RatingOverlay(itemDimension);
    add(ratingView);

    label = new JLabel();
    label.setFont(ItemGrid.defaultFont);
    label.setBorder(BorderFactory.createEmptyBorder(ItemGrid.borderInsets.top, ItemGrid.borderInsets.left, ItemGrid.borderInsets.bottom, ItemGrid.borderInsets.right));
    label.setBackground(ItemGrid.selectionBackground);
    label.setOpaque(false);
    add(label, "growx");
  }

  private TextPaintInfo createTextInfo(ViewItem item) {
    FontMetrics fontMetrics = getFontMetrics(ItemGrid.defaultFont);
    int ascend = fontMetrics.getMaxAscent();
    int descend = fontMetrics.getMaxDescent();
    // The text must fit inside the label's empty border, so the same border insets come off the
    // content width set by the latest render call.
    int maxWidth = contentWidth - ItemGrid.borderInsets.left - ItemGrid.borderInsets.right;
    String displayString = TextElider.truncate(item.getName(), fontMetrics, maxWidth);
    return new TextPaintInfo(displayString, ascend, descend, fontMetrics);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

    contentWidth = list.getFixedCellWidth() - ItemGrid.outerInsets.left - ItemGrid.outerInsets.right;
    // With a fixed height of 200 and outer insets of 4 and 4, contentHeight is 192. With
    // labelHeight 16 and border insets of 2 and 2, the thumbnail gets 192-3-16-4 = 169.
    contentHeight = list.getFixedCellHeight() - ItemGrid.outerInsets.top - ItemGrid.outerInsets.bottom;
    // 3 is the vertical gap of the layout
    int thumbHeight = contentHeight - 3 - labelHeight - ItemGrid.borderInsets.top - ItemGrid.borderInsets.bottom;

    TextPaintInfo cacheItem = createTextInfo((ViewItem) value);

    ratingView.update(contentWidth, thumbHeight, (ViewItem) value, cacheItem, index, isSelected, cellHasFocus);
    label.setText(cacheItem.text);

    // The panel is shared by all cells, so both branches set the label's color and opacity;
    // opacity shows the selection background behind the name.
    if (isSelected) {
      label.setForeground(ItemGrid.selectedTextColor);
      label.setOpaque(true);
    } else {
      label.setForeground(ItemGrid.textColor);
      label.setOpaque(false);
    }

    return this;
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(contentWidth, contentHeight);
  }
}
