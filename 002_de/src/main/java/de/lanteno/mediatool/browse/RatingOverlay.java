/*
 * Paints the image area of one cell in several steps. It draws the thumbnail, or a media type icon
 * when there is none, centered in cellSize. Then come the rating stars or a rejected icon at the
 * top left, the indicator icons at the top right, and a rounded border whose color and stroke
 * follow the selection. The renderer must call update before each paint, because painting reads
 * only the fields update sets. The preferred size is the box size from update, separate from the
 * cellSize used to place the image.
 */
package de.lanteno.mediatool.browse;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.lanteno.content.MediaType;
import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.Dimension2;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JComponent;

// transparent component that paints the image of each cell.
// it fulfills two functions:
//   - images can have different sizes, so it makes sure all cells have the same size
//   - the rating and the indicator icons are painted here
class RatingOverlay extends JComponent {

  static final int spacing = 12;

  private static final Dimension tallIconSize = new Dimension(0, 13);
  private static final Dimension starIconSize = new Dimension(0, 11);
  /**
   * Loaded once and shared by every overlay instance.
   */
  private static final Image noIcon = SwingResources.getImage(IconName.NO.onHoverStart(), tallIconSize, ThemeConstants.DANGER_RED);
  private static final Image starEmptyIcon = SwingResources.getImage(IconName.STAR_EMPTY.onHoverStart(), starIconSize, ThemeConstants.LIGHT_GRAY_DIM);
  private static final Image starFullIcon = SwingResources.getImage(IconName.STAR_FULL.onHoverStart(), starIconSize, ThemeConstants.LIGHT_GRAY);
  private static final Image tagIcon = SwingResources.getImage(IconName.TAG.onHoverStart(), tallIconSize, ThemeConstants.LIGHT_GRAY);
  private static final Image markerIcon = SwingResources.getImage(IconName.MARKER.onHoverStart(), tallIconSize, ThemeConstants.LIGHT_GRAY);
  private static final Image penIcon = SwingResources.getImage(IconName.PEN.onHoverStart(), tallIconSize, ThemeConstants.LIGHT_GRAY);

  private final Dimension cellSize;
  private TextPaintInfo paintInfo;
  private boolean selected;
  private boolean focused;
  private ViewItem item;
  private Image thumbnail;
  private int boxWidth;
  private int boxHeight;

  /**
   * 0.7 alpha is used for the icon backgrounds; the icons themselves are drawn fully opaque when
   * the cell is selected and at half alpha otherwise.
   */
  private Composite highAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
  private Composite midAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
  private Composite opaqueComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);

  public RatingOverlay(Dimension itemDimension) {
    cellSize = itemDimension;
    setOpaque(false);
  }

  public void update(int width, int height, final ViewItem item, TextPaintInfo paintInfo, int index, boolean isSelected, boolean cellHasFocus) {
    this.paintInfo = paintInfo;
    selected = isSelected;
    focused = cellHasFocus;
    this.item = item;
    thumbnail = item.getImage();
    boxWidth = width;
    boxHeight = height;
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;

    Image image = thumbnail;
    boolean small = false;
    // Without a thumbnail, an icon for the storage kind is used at half the cell height; if the
    // kind is null, no image is drawn.
    if (image == null) {
      small = true;
      MediaType type = item.getStorageKind();
      if (type != null) {
        image = SwingResources.getImage(type.getIcon().toString(), new Dimension(0, cellSize.height / 2), new Color(40, 40, 40));
      }
    }

    if (image != null) {
      int width = image.getWidth(null);
      int height = image.getHeight(null);
      // A type icon, or a thumbnail that already matches one cell dimension, is drawn at its
      // natural size and centered. Any other thumbnail is scaled first.
      if (width == cellSize.width || height == cellSize.height || thumbnail == null) {
        g.drawImage(image, ItemGrid.innerInsets.left + (cellSize.width - width) / 2, ItemGrid.innerInsets.top + (cellSize.height - height) / 2, null);
      } else {
        // scale the thumbnail into the cell, keeping its aspect ratio
        Dimension2 dim = new Dimension2(small ? Math.min(cellSize.width, width) : cellSize.width, small ? Math.min(cellSize.height, height) : cellSize.height).fitTo(AspectRatio.of(width, height));
        int fittedWidth = dim.getWidth();
        int fittedHeight = dim.getHeight();
        // Centering uses the fitted size; a 160x120 cell with a fitted size of 160x90 draws at
        // innerInsets.left and innerInsets.top+15.
        g.drawImage(image, ItemGrid.innerInsets.left + (cellSize.width - fittedWidth) / 2, ItemGrid.innerInsets.top + (cellSize.height - fittedHeight) / 2, fittedWidth, fittedHeight, null);
      }
    }

    // This replaces the graphics' hints with antialiasing only, for the rounded backgrounds and
    // the border.
    g2.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

    Rating r = item.getRating();
    if (r != Rating.UNRATED) {
      int x = ItemGrid.innerInsets.left + ItemGrid.labelOffset.x;
      int y = ItemGrid.innerInsets.top + ItemGrid.labelOffset.y;
      int iconWidth = starEmptyIcon.getWidth(null);
      int iconHeight = starEmptyIcon.getHeight(null);

      // icon background
      Composite c = g2.getComposite();
      // draw background (rounded rect) with transparency
      g2.setComposite(highAlphaComposite);
      g2.setColor(DarkLookAndFeel.DARK_BACKGROUND);
      // The background is sized for five star icons at a pitch of iconWidth+2, plus margins; with
      // 11 px stars it is 69 px wide. The star size is used even when the rejected icon is drawn.
      g2.fillRoundRect(x - 2, y - 1, iconWidth * 5 + 10 + 4, iconHeight + 2, 6, 6);
      g2.setComposite(selected ? opaqueComposite : midAlphaComposite);

      if (r == Rating.REJECTED) {
        g2.drawImage(noIcon, x, y, noIcon.getWidth(null), noIcon.getHeight(null), null);
      } else {
        for (int i = 1; i <= 5; i++) {
          int currentX = x + (i - 1) * (iconWidth + 2);
          // Star i is full when i is at most the rating value, so a value of 3 gives three full
          // and two empty stars.
          if (i <= r.getValue()) {
            g2.drawImage(starFullIcon, currentX, y, iconWidth, iconHeight, null);
          } else {
            g2.drawImage(starEmptyIcon, currentX, y, iconWidth, iconHeight, null);
          }
        }
      }

      // The saved composite is restored so the following painting is not drawn translucent.
      g2.setComposite(c);
    }

    // right aligned icons

    List<Image> images = Lists.newArrayList();
    if (!item.getMarkerTypes().isEmpty()) {
      images.add(markerIcon);
    }
    if (!item.getTags().isEmpty()) {
      images.add(tagIcon);
    }
    // The pen icon appears when any of these six text metadata fields is non-empty.
    if (!Strings.isNullOrEmpty(item.getFormatName()) || !Strings.isNullOrEmpty(item.getFormatDetails()) || !Strings.isNullOrEmpty(item.getTitle()) || !Strings.isNullOrEmpty(item.getSubtitle()) || !Strings.isNullOrEmpty(item.getComment()) || !Strings.isNullOrEmpty(item.getCopyright())) {
      images.add(penIcon);
    }

    // The icons are laid out right to left from this edge in list order, so the marker is
    // rightmost, then the tag, then the pen.
    int x = getWidth() - ItemGrid.innerInsets.right - ItemGrid.labelOffset.x;
    int y = ItemGrid.innerInsets.top + ItemGrid.labelOffset.y - 1;

    if (!images.isEmpty()) {
      // icon background
      Composite c = g2.getComposite();
      g2.setComposite(highAlphaComposite);
      g2.setColor(DarkLookAndFeel.DARK_BACKGROUND);
      // The width assumes 17 px per icon rather than measured widths; two icons give a background
      // from x-36 that is 38 px wide.
      g2.fillRoundRect(x - images.size() * 17 - 2, y, images.size() * (11 + 5 + 1) + 4, 13, 6, 6);
      g2.setComposite(selected ? opaqueComposite : midAlphaComposite);
      for (Image image2 : images) {
        int iconWidth = image2.getWidth(null);
        int iconHeight = image2.getHeight(null);
        // Each icon's left edge is the current x minus its width, followed by a 5 px gap before
        // the next icon.
        x = x - iconWidth;
        g2.drawImage(image2, x, y, iconWidth, iconHeight, null);
        x = x - 5;
      }
      g2.setComposite(c);
    }
  }

  @Override
  protected void paintBorder(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // A selected cell gets the selection color with focusStroke, any other cell the border color
    // with selectionStroke.
    int width = 0;
    if (selected) {
      g2.setColor(ItemGrid.selectionBackground);
      g2.setStroke(ItemGrid.focusStroke);
      width = (int) ItemGrid.focusStroke.getLineWidth();
    } else {
      g2.setColor(ItemGrid.borderColor);
      g2.setStroke(ItemGrid.selectionStroke);
      width = (int) ItemGrid.selectionStroke.getLineWidth();
    }
    // The shape is inset by half the stroke width so the line stays inside the box; a width of 2
    // draws at (1,1) with size boxWidth-2 by boxHeight-2.
    g.drawRoundRect(width / 2, width / 2, boxWidth - width, boxHeight - width, 8, 8);
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(boxWidth, boxHeight);
  }

}
