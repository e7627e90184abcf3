/*
 * Paints one item cell of the grid. Painting draws the thumbnail centred in the image area, a
 * translucent star band at the top left and a band of marker, tag and note flags at the top right.
 * paintBorder adds a rounded outline whose stroke and colour depend on selection. setState
 * supplies the item, size, selection and border colour, and must be called with a non-null item
 * before painting, since paintComponent dereferences the item unconditionally.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Lists;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.ImageSizes;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.IconType;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.swing.async.DpiScaler;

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

class ItemCellOverlay extends JComponent {

    /**
     * Height of the flag band background, before padding is added on both sides.
     */
    static final int BAND_HEIGHT = DpiScaler.scale(12);

    static final int STAR_GAP = DpiScaler.scale(2);

    static final int PADDING = DpiScaler.scale(2);
    static final int ARC = DpiScaler.scale(6);
    static final int FLAG_GAP = DpiScaler.scale(5);

    private final static Dimension ICON_BOX = new Dimension(0, 13);
    private final static Dimension STAR_BOX = new Dimension(0, 11);

    private final static Image NO_IMAGE = SwingResources.loadImage(IconType.NO.getPath(), ICON_BOX, ThemeConstants.NEGATIVE);
    private final static Image STAR_EMPTY_IMAGE = SwingResources.loadImage(IconType.STAR_EMPTY.getPath(), STAR_BOX, ThemeConstants.INACTIVE);
    private final static Image STAR_FULL_IMAGE = SwingResources.loadImage(IconType.STAR_FULL.getPath(), STAR_BOX, ThemeConstants.ACCENT);
    private final static Image TAG_IMAGE = SwingResources.loadImage(IconType.TAG.getPath(), ICON_BOX, ThemeConstants.ACCENT);
    private final static Image MARKER_IMAGE = SwingResources.loadImage(IconType.MARKER.getPath(), ICON_BOX, ThemeConstants.ACCENT);
    private final static Image PEN_IMAGE = SwingResources.loadImage(IconType.PEN.getPath(), ICON_BOX, ThemeConstants.ACCENT);

    private final Dimension size;
    private boolean selected;
    private ViewItem item;
    private int itemWidth;
    private int itemHeight;

    private Color borderColor;

    /**
     * The bands are painted at 70 % opacity. Icons are drawn fully opaque when the cell is
     * selected and at 50 % otherwise.
     */
    private Composite backgroundComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
    private Composite dimmedComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
    private Composite fullComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);

    /**
     * The size given here is the thumbnail area; the painted outline and preferred size come from
     * setState instead.
     */
    ItemCellOverlay(Dimension size) {
        this.size = size;
        setOpaque(false);
    }

    void setState(int width, int height, ViewItem item, boolean selected, Color borderColor) {
        this.selected = selected;
        this.item = item;
        this.itemWidth = width;
        this.itemHeight = height;
        this.borderColor = borderColor;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        /*
         * draw image (center it in the available space)
         */
        Image image = item.getCachedThumbnail();
        boolean rescaled = false;
        if (image == null) {
            rescaled = true;
            image = item.getThumbnail(size.width, itemHeight);
        }

        if (image != null) {
            int w = image.getWidth(null);
            int h = image.getHeight(null);

            // A cached image whose width and height both differ from the image area is fitted to
            // that area with ImageSizes according to its aspect ratio, then centred.
            if (w != size.width && h != size.height && !rescaled) {
                ImageSizes sizeCalculator = new ImageSizes(size.width, size.height);
                AspectRatio imageAspectRatio = AspectRatio.of(w, h);
                sizeCalculator = sizeCalculator.fitTo(imageAspectRatio);
                int sw = sizeCalculator.getWidth();
                int sh = sizeCalculator.getHeight();
                g.drawImage(image, ItemGrid.IMAGE_INSETS.left + ((size.width - sw) / 2), ItemGrid.IMAGE_INSETS.top + ((size.height - sh) / 2), sw, sh, null);
            } else {
                // Drawn at its own size and centred. For example, a 120-pixel-wide image in a
                // 160-pixel area starts at IMAGE_INSETS.left + 20; a wider image gets a negative
                // offset and overhangs the area.
                g.drawImage(image, ItemGrid.IMAGE_INSETS.left + ((size.width - w) / 2), ItemGrid.IMAGE_INSETS.top + ((size.height - h) / 2), null);
            }
        }

        g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

        Rating rating = item.getRating();
        // Unrated items get no band at all; rejected items get the band with a single reject icon
        // instead of stars.
        if (rating != Rating.UNRATED) {
            int starsLeft = ItemGrid.IMAGE_INSETS.left + ItemGrid.RATING_OFFSET.x;
            int starsTop = ItemGrid.IMAGE_INSETS.top + ItemGrid.RATING_OFFSET.y;
            int w = STAR_EMPTY_IMAGE.getWidth(null);
            int h = STAR_EMPTY_IMAGE.getHeight(null);

            Composite old = g2d.getComposite();
            g2d.setComposite(backgroundComposite);
            g2d.setColor(DarkLookAndFeel.OVERLAY_BACKGROUND);
            // The band always spans five star slots. For example, 11-pixel stars with STAR_GAP and
            // PADDING of 2 give a width of (11 + 2) * 5 + 4 = 69.
            g2d.fillRoundRect(starsLeft - PADDING, starsTop - PADDING, (w + STAR_GAP) * 5 + (PADDING * 2), h + PADDING * 2, ARC, ARC);
            g2d.setComposite(selected ? fullComposite : dimmedComposite);

            if (rating == Rating.REJECTED) {
                g2d.drawImage(NO_IMAGE, starsLeft, starsTop, NO_IMAGE.getWidth(null), NO_IMAGE.getHeight(null), null);
            } else {
                // Slots up to the star count are full and the rest empty; a three-star rating
                // draws slots 1–3 full and 4–5 empty.
                for (int i = 1; i <= 5; i++) {
                    int x = starsLeft + (i - 1) * (w + STAR_GAP);

                    if (i > (rating.getStars())) {
                        g2d.drawImage(STAR_EMPTY_IMAGE, x, starsTop, w, h, null);
                    } else {
                        g2d.drawImage(STAR_FULL_IMAGE, x, starsTop, w, h, null);
                    }
                }
            }

            // Restoring the composite keeps the flag band and the border from inheriting the icon
            // opacity.
            g2d.setComposite(old);
        }

        /*
         * draw flags
         */
        List<Image> l = Lists.newArrayList();
        int width = 0;
        if (item.hasMarkers()) {
            l.add(MARKER_IMAGE);
            width += MARKER_IMAGE.getWidth(null);
        }

        if (item.hasTags()) {
            l.add(TAG_IMAGE);
            width += TAG_IMAGE.getWidth(null);
        }

        if (item.hasNotes()) {
            l.add(PEN_IMAGE);
            width += PEN_IMAGE.getWidth(null);
        }

        // x starts at the right edge of the image area, mirroring the rating offset used on the
        // left.
        int x = getWidth() - ItemGrid.IMAGE_INSETS.right - ItemGrid.RATING_OFFSET.x;
        int y = ItemGrid.IMAGE_INSETS.top + ItemGrid.RATING_OFFSET.y;
        if (!l.isEmpty()) {

            Composite old = g2d.getComposite();
            g2d.setComposite(backgroundComposite);
            g2d.setColor(DarkLookAndFeel.OVERLAY_BACKGROUND);
            // The band covers all flag widths plus one gap between neighbours and padding on both
            // sides. For example, two 13-pixel flags with a gap of 5 and padding of 2 give a band
            // 13 + 13 + 5 + 4 = 35 wide.
            g2d.fillRoundRect(x - width - ((l.size() - 1) * FLAG_GAP) - PADDING, y - PADDING,
                              width + ((l.size() - 1) * FLAG_GAP) + (PADDING * 2), BAND_HEIGHT + PADDING * 2,
                              ARC, ARC);
            g2d.setComposite(selected ? fullComposite : dimmedComposite);

            for (Image flag : l) {
                int w = flag.getWidth(null);
                int h = flag.getHeight(null);

                // Each flag is placed immediately left of the previous one, then x moves one
                // further gap to the left.
                x = x - w;
                g2d.drawImage(flag, x, y, w, h, null);
                x = x - FLAG_GAP;
            }

            g2d.setComposite(old);
        }

    }

    @Override
    protected void paintBorder(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(borderColor);

        // w is the stroke width truncated to an int, used to keep the outline inside the cell.
        int w;
        if (selected) {
            g2d.setStroke(ItemGrid.SELECTED_STROKE);
            w = (int) ItemGrid.SELECTED_STROKE.getLineWidth();
        } else {
            g2d.setStroke(ItemGrid.NORMAL_STROKE);
            w = (int) ItemGrid.NORMAL_STROKE.getLineWidth();
        }

        // rounded outline kept inside the bounds by half the stroke width
        g.drawRoundRect(w / 2, w / 2, itemWidth - w, itemHeight - w, 8, 8);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(itemWidth, itemHeight);
    }

}
