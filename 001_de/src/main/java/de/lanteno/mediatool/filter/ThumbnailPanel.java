/*
 * Paints one thumbnail: the item's image centered in the padded area, a translucent badge of
 * rating stars or a reject icon at the top left, a badge of metadata icons at the top right, and a
 * rounded border. The renderer calls setContent for each cell it renders, and painting reads only
 * that stored state plus the fixed thumbnail size given at construction. Badges are 70 percent
 * opaque; their icons are opaque for a selected cell and half opaque otherwise.
 */
package de.lanteno.mediatool.filter;

import com.google.common.collect.Lists;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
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

@SuppressWarnings("all")
class ThumbnailPanel extends JComponent
{
    static final int iconSize = DpiScaler.scale(12);
    private static final Dimension smallIconSize = new Dimension(0, 13);
    private static final Dimension starIconSize = new Dimension(0, 11);
    private static final Image noIcon = SwingResources.getScaledImage(IconName.NO.onHoverStart(), smallIconSize, ThemeConstants.DANGER_RED);
    private static final Image starEmptyIcon = SwingResources.getScaledImage(IconName.STAR_EMPTY.onHoverStart(), starIconSize, ThemeConstants.LIGHT_GRAY_DIM);
    private static final Image starFullIcon = SwingResources.getScaledImage(IconName.STAR_FULL.onHoverStart(), starIconSize, ThemeConstants.LIGHT_GRAY);
    private static final Image tagIcon = SwingResources.getScaledImage(IconName.TAG.onHoverStart(), smallIconSize, ThemeConstants.LIGHT_GRAY);
    private static final Image markerIcon = SwingResources.getScaledImage(IconName.MARKER.onHoverStart(), smallIconSize, ThemeConstants.LIGHT_GRAY);
    private static final Image penIcon = SwingResources.getScaledImage(IconName.PEN.onHoverStart(), smallIconSize, ThemeConstants.LIGHT_GRAY);
    public static final int starGap = DpiScaler.scale(2);

    public static final int backgroundPadding = DpiScaler.scale(2);
    public static final int cornerRadius = DpiScaler.scale(6);

    public static final int iconGap = DpiScaler.scale(5);

    /**
     * Fixed thumbnail area used to center the image; width and height come from setContent instead
     * and size the border and preferred size.
     */
    private final Dimension size;
    private TextPaintInfo textInfo;
    private boolean selected;
    private boolean focused;
    private ViewItem item;
    private int width;
    private int height;
    private Color borderColor;
    private Composite strongComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);

    private Composite mediumComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
    private Composite opaqueComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);

    public ThumbnailPanel(Dimension size)
    {
        this.size = size;
        setOpaque(false);
    }

    /**
     * Only stores the values for the next paint; paintComponent reads item without a null check,
     * so this must run first.
     */
    public void setContent(int width, int height, ViewItem item, TextPaintInfo textInfo, int index, boolean selected,
            boolean focused, Color borderColor)
    {
        this.textInfo = textInfo;
        this.selected = selected;
        this.focused = focused;
        this.item = item;
        this.width = width;
        this.height = height;
        this.borderColor = borderColor;
    }

    @Override
    protected void paintComponent(Graphics gImg)
    {
        Graphics2D g = (Graphics2D) gImg;

        // A cached image comes first; otherwise a thumbnail is requested for the fixed width and
        // the height from setContent, and endFromSlow marks that path so such an image is never
        // rescaled.
        Image image = item.getCachedImage();

        boolean endFromSlow = false;
        if (image == null)
        {
            endFromSlow = true;
            image = item.getThumbnail(size.width, height);
        }

        // With no image, nothing is drawn here, but the badges below are still painted.
        if (image != null)
        {
            int imageWidth = image.getWidth(null);
            int imageHeight = image.getHeight(null);

            // a cached image of another size is scaled to fit the thumbnail area
            if (imageWidth != size.width && imageHeight != size.height && !endFromSlow)
            {
                // Scaling happens only when width and height both differ; an image matching the
                // area in one dimension is drawn at its own size.
                Dimension2 imageCanvas = new Dimension2(size.width, size.height);
                AspectRatio boundImageRatio = AspectRatio.of(imageWidth, imageHeight);
                Dimension2 displayImage = imageCanvas.shrinkToAspectRatio(boundImageRatio);
                int displayWidth = displayImage.getWidth();
                int displayHeight = displayImage.getHeight();

                gImg.drawImage(image, ThumbnailList.cellPadding.left + (size.width - displayWidth) / 2,
                        ThumbnailList.cellPadding.top + (size.height - displayHeight) / 2, displayWidth,
                        displayHeight, null);
            }
            else
            {
                // Drawn at natural size and centered: a 120 by 90 image in a 160 by 160 area lands
                // 20 pixels right of the left padding and 35 below the top padding.
                gImg.drawImage(image, ThumbnailList.cellPadding.left + (size.width - imageWidth) / 2,
                        ThumbnailList.cellPadding.top + (size.height - imageHeight) / 2, null);
            }
        }

        g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

        Rating rating = item.getRating();
        if (rating != Rating.UNRATED)
        {
            int starX1 = ThumbnailList.cellPadding.left + ThumbnailList.iconOffset.x;
            int starY1 = ThumbnailList.cellPadding.top + ThumbnailList.iconOffset.y;

            int starWidth = starEmptyIcon.getWidth(null);
            int starHeight = starEmptyIcon.getHeight(null);

            // The composite is saved here and restored after the stars, so later painting is not
            // left translucent.
            Composite compBefore = g.getComposite();

            g.setComposite(strongComposite);
            g.setColor(DarkLookAndFeel.translucentControlColor);
            // The badge always spans five star slots plus padding, even when only the reject icon
            // is drawn; with 11-pixel stars and a gap of 2 it is 65 pixels plus twice the padding.
            g.fillRoundRect(starX1 - backgroundPadding, starY1 - backgroundPadding, (starWidth + starGap) * 5
                    + backgroundPadding * 2, starHeight + backgroundPadding * 2, cornerRadius, cornerRadius);

            g.setComposite(selected ? opaqueComposite : mediumComposite);

            if (rating == Rating.REJECTED)
            {
                g.drawImage(noIcon, starX1, starY1, noIcon.getWidth(null), noIcon.getHeight(null), null);
            }
            else
            {
                for (int i = 1; i <= 5; i++)
                {
                    // Each slot moves right by star width plus gap, so slot 3, with 11-pixel stars
                    // and a gap of 2, starts 26 pixels in.
                    int starX = starX1 + (i - 1) * (starWidth + starGap);
                    // Slots up to the star count are full: a three-star rating gives three full
                    // stars and two empty ones.
                    if (i > rating.getStars())
                    {
                        g.drawImage(starEmptyIcon, starX, starY1, starWidth, starHeight, null);
                    }
                    else
                    {
                        g.drawImage(starFullIcon, starX, starY1, starWidth, starHeight, null);
                    }
                }
            }
            g.setComposite(compBefore);
        }

        // Icons are collected in the order marker, tag, pen, and their widths are summed for the
        // badge size.
        List<Image> iconList = Lists.newArrayList();
        int iconsWidth = 0;

        if (item.hasMarkerTypes())
        {
            iconList.add(markerIcon);
            iconsWidth += markerIcon.getWidth(null);
        }

        if (item.hasTags())
        {
            iconList.add(tagIcon);
            iconsWidth += tagIcon.getWidth(null);
        }
        if (item.hasDescriptiveMetadata())
        {
            iconList.add(penIcon);
            iconsWidth += penIcon.getWidth(null);
        }
        // iconX2 is the right edge of the icon badge, mirroring the rating badge's offset from the
        // left.
        int iconX2 = getWidth() - ThumbnailList.cellPadding.right - ThumbnailList.iconOffset.x;
        int iconY1 = ThumbnailList.cellPadding.top + ThumbnailList.iconOffset.y;

        if (!iconList.isEmpty())
        {
            Composite compBefore = g.getComposite();

            g.setComposite(strongComposite);
            g.setColor(DarkLookAndFeel.translucentControlColor);

            // The badge width covers every icon, the gaps between them and the padding, so two
            // 13-pixel icons with a gap of 5 need 31 plus twice the padding; the height uses
            // iconSize, not the images' heights.
            g.fillRoundRect(iconX2 - iconsWidth - (iconList.size() - 1) * iconGap - backgroundPadding, iconY1
                    - backgroundPadding, iconsWidth + (iconList.size() - 1) * iconGap + backgroundPadding * 2,
                    iconSize + backgroundPadding * 2, cornerRadius, cornerRadius);

            g.setComposite(selected ? opaqueComposite : mediumComposite);

            // icons are drawn right to left
            for (Image img : iconList)
            {
                int mw = img.getWidth(null);
                int mh = img.getHeight(null);
                int iconX1 = iconX2 - mw;
                g.drawImage(img, iconX1, iconY1, mw, mh, null);
                // The next icon's right edge sits one gap left of this one, so the first collected
                // icon ends up rightmost.
                iconX2 = iconX1 - iconGap;
            }

            g.setComposite(compBefore);
        }
    }

    @Override
    protected void paintBorder(Graphics gObj)
    {
        Graphics2D g = (Graphics2D) gObj;
        // setRenderingHint adds antialiasing without clearing the other hints.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int border = 0;

        // borderColor is the label's selection background for selected cells and the list's border
        // color otherwise, as chosen by the renderer.
        g.setColor(borderColor);
        if (selected)
        {
            g.setStroke(ThumbnailList.selectedStroke);
            border = (int) ThumbnailList.selectedStroke.getLineWidth();
        }
        else
        {
            g.setStroke(ThumbnailList.borderStroke);
            border = (int) ThumbnailList.borderStroke.getLineWidth();
        }
        // A stroke is centered on its path, so insetting by half its width keeps it inside width
        // by height: a 3-pixel stroke draws the rectangle at 1,1 with size width − 3 by height −
        // 3.
        gObj.drawRoundRect(border / 2, border / 2, width - border, height - border, 8, 8);
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(width, height);
    }
}
