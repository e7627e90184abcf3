/*
 * Paints one grid cell's thumbnail with overlay pills on top: a rating pill with five stars or a
 * rejected icon at the top left, and a pill of marker, tag and comment icons at the top right.
 * setItem stores the item, selection, cell size and border colour that paintComponent, paintBorder
 * and getPreferredSize read, so it has to be called before painting. The thumbnail area is the
 * Dimension given at construction, offset by GridList.CELL_INSETS, while the border and preferred
 * size use the width and height passed to setItem. Overlay icons are fully opaque when selected
 * and half transparent otherwise, over a 70% opaque pill background.
 */
package de.lanteno.mediatool.browse;

import com.google.common.collect.Lists;

import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.swing.scaling.UiScale;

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

class ItemThumbnail extends JComponent 
{
    /**
     * Height of the tag pill's content row; the pill adds PILL_PADDING above and below it.
     */
    static final int         BAR_HEIGHT     = UiScale.scale(12);
    static final int         STAR_SPACING   = UiScale.scale(2);
    static final int         PILL_PADDING   = UiScale.scale(2);
    static final int         ARC_SIZE       = UiScale.scale(6);
    static final int         TAG_SPACING    = UiScale.scale(5);
    
    private static final Dimension ICON_SIZE      = new Dimension(0, 13);
    private static final Dimension STAR_SIZE      = new Dimension(0, 11);
    private static final Image     rejectedIcon   = SwingResources.loadIcon(IconName.NO.getResourceName(), ICON_SIZE, Theme.RED_68);
    private static final Image     starEmptyIcon  = SwingResources.loadIcon(IconName.STAR_EMPTY.getResourceName(), STAR_SIZE, Theme.DISABLED_TEXT);
    private static final Image     starFullIcon   = SwingResources.loadIcon(IconName.STAR_FULL.getResourceName(), STAR_SIZE, Theme.SURFACE_COLOR);
    private static final Image     tagIcon        = SwingResources.loadIcon(IconName.TAG.getResourceName(), ICON_SIZE, Theme.SURFACE_COLOR);
    private static final Image     markerIcon     = SwingResources.loadIcon(IconName.MARKER.getResourceName(), ICON_SIZE, Theme.SURFACE_COLOR);
    private static final Image     penIcon        = SwingResources.loadIcon(IconName.PEN.getResourceName(), ICON_SIZE, Theme.SURFACE_COLOR);

    /**
     * Thumbnail area inside the cell insets, fixed at construction; pictures are fitted and
     * centred within it.
     */
    private final Dimension        size;
    private boolean                selected;
    private BrowseItem      item;
    private int                    width;
    private int                    height;
    private Color                  borderColor;

    private final Composite        backgroundComposite   = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
    private final Composite        unselectedComposite   = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
    private final Composite        selectedComposite     = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);

    ItemThumbnail(Dimension d)
    {
        size = d;
        setOpaque(false);
    }

    void setItem(int width, int height, BrowseItem item, boolean selected, Color borderColor)
    {
        this.selected = selected;
        // item must be non-null before painting, since paintComponent dereferences it without a
        // check.
        this.item = item;
        this.width = width;
        this.height = height;
        this.borderColor = borderColor;
    }
    
    @Override
    protected void paintComponent(Graphics gg)
    {
        boolean useFallback = false;
        Graphics2D g = (Graphics2D) gg;
        
        // Paints are based on the thumbnail.
        Image picture = item.getThumbnail();
        // Without a stored thumbnail, one is created at the area's width and the cell height from
        // setItem, and it is marked as a fallback so it is never rescaled below.
        if (picture == null)
        {
            useFallback = true;
            picture = item.createThumbnail(size.width, height);
        }
 
        if (picture != null)
        {   int pictureWidth;
            int pictureHeight;
            pictureWidth = picture.getWidth(null);
            pictureHeight = picture.getHeight(null);

            Image thumbnail = picture;
            // Scaling happens only when the picture differs from the area in both width and height
            // and is not a fallback, so a picture matching either dimension is drawn at its own
            // size. The fitted size comes from Dimension2.fitTo with the picture's aspect ratio
            // and is centred; for example, a fitted 160x90 inside a 160x160 area is drawn 35
            // pixels below the top inset.
            if ((pictureWidth != size.width && pictureHeight != size.height) && !useFallback)
            {
                Dimension2 available = new Dimension2(size.width, size.height);
                Dimension2 preferred = available.fitTo(AspectRatio.of(pictureWidth, pictureHeight));
                
                // Scale image to fit and center.
                int newWidth = preferred.getWidth();
                int newHeight = preferred.getHeight();
                
                // Draw on thumbnail panel.
                gg.drawImage(thumbnail, 
                              GridList.CELL_INSETS.left + (size.width - newWidth) / 2,
                              GridList.CELL_INSETS.top + (size.height - newHeight) / 2,
                              newWidth,
                              newHeight,
                              null);
            }
            else
            {
                // Unscaled pictures are centred as well; one larger than the area gets a negative
                // offset and extends past it.
                gg.drawImage(thumbnail,
                        GridList.CELL_INSETS.left + (size.width - pictureWidth) / 2 ,
                        GridList.CELL_INSETS.top + (size.height - pictureHeight) / 2 , 
                        null);
            }
        }        
       
        // Antialiasing is switched on only after the picture is drawn, so it applies to the pills
        // and icons; setRenderingHints replaces the whole hint set of this Graphics.
        g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON));

        
        // ------------------------------
        // Painting the overlays.
        // ------------------------------
        
        // Background rating.
        Rating rating = item.getRating();
        if (rating != Rating.UNRATED)
        {
            // Compute start co-ordinates for all stars.
            int sx = GridList.CELL_INSETS.left + GridList.THUMBNAIL_OFFSET.x;
            int sy = GridList.CELL_INSETS.top + GridList.THUMBNAIL_OFFSET.y;

            // Sizes of the empty star icon are used for every star position, full or empty.
            int iw = starEmptyIcon.getWidth(null);
            int ih = starEmptyIcon.getHeight(null);
            Composite composite = g.getComposite();
            g.setComposite(backgroundComposite);
            g.setColor(DarkLookAndFeel.OVERLAY_BACKGROUND);
            // The pill always spans five stars, five spacings and padding on both sides, even when
            // only the rejected icon is drawn. For example, if a star is 11 pixels wide and
            // UiScale leaves values unchanged, the width is 5*11 + 10 + 4 = 69 pixels.
            g.fillRoundRect(sx - PILL_PADDING, sy - PILL_PADDING,
                    iw * 5 + STAR_SPACING * 5 + (PILL_PADDING * 2),
                    ih + (PILL_PADDING * 2), ARC_SIZE, ARC_SIZE);
            g.setComposite(selected ? selectedComposite : unselectedComposite);

            // REJECTED replaces the stars with the single rejected icon at the pill's start.
            if (rating == Rating.REJECTED)
            {
                g.drawImage(rejectedIcon,
                        sx,
                        sy,
                        rejectedIcon.getWidth(null),
                        rejectedIcon.getHeight(null),
                        null);
            }
            else
            {
                for (int i = 1; i <= 5; i++)
                {
                    int x = sx + ((i - 1) * (iw + STAR_SPACING));

                    // Star i is full when i is at most the rating's star count; for example, a
                    // three-star rating draws full stars at positions 1 to 3 and empty ones at 4
                    // and 5, each iw + STAR_SPACING apart.
                    Image star = i <= rating.getStars() ? starFullIcon : starEmptyIcon;

                    g.drawImage(star, x, sy, iw, ih, null);
                }
            }
            // Restoring the saved composite lets the tag pill below start from the caller's
            // composite.
            g.setComposite(composite);
        }
        
        // Background tags.
        List<Image> icons = Lists.newArrayList();
        // Icons are collected in marker, tag, comment order, and totalWidth sums their widths to
        // size the pill.
        int totalWidth = 0;
        if (item.hasMarkers())
        {
            icons.add(markerIcon);
            totalWidth += markerIcon.getWidth(null);
        }
        if (item.hasTags())
        {
            icons.add(tagIcon);
            totalWidth += tagIcon.getWidth(null);
        }
        if (item.hasComments())
        {
            icons.add(penIcon);
            totalWidth += penIcon.getWidth(null);
        }

        // Icons are placed starting at the right edge
        int startX = getWidth() - GridList.CELL_INSETS.right - GridList.THUMBNAIL_OFFSET.x;
        int startY = GridList.CELL_INSETS.top + GridList.THUMBNAIL_OFFSET.y;
        
        if (!icons.isEmpty())
        {
            Composite composite = g.getComposite();
            g.setComposite(backgroundComposite);
            g.setColor(DarkLookAndFeel.OVERLAY_BACKGROUND);
            // The pill's right edge sits PILL_PADDING past startX, and its width covers all icons
            // plus one TAG_SPACING between each pair. For example, two icons 13 pixels wide give
            // 26 + 5 + 4 = 35 pixels when UiScale leaves values unchanged. Its height uses
            // BAR_HEIGHT, not the icon heights.
            g.fillRoundRect(
                    startX  - totalWidth - (icons.size() - 1) * TAG_SPACING - PILL_PADDING,
                    startY - PILL_PADDING,
                    totalWidth + (icons.size() - 1) * TAG_SPACING + (PILL_PADDING * 2),
                    BAR_HEIGHT + (PILL_PADDING * 2), ARC_SIZE, ARC_SIZE);
            g.setComposite(selected ? selectedComposite : unselectedComposite);

            for (Image icon : icons)
            {
                int iw = icon.getWidth(null);
                int ih = icon.getHeight(null);

                // Subtract space for previous icons, placing image from right to left
                int x = startX - iw;
                g.drawImage(icon, x, startY, iw, ih, null);
                
                // Each icon is placed left of the previous one, so the first collected icon, the
                // marker, ends up rightmost.
                startX = x - TAG_SPACING;
            }
            g.setComposite(composite);
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#paintBorder(java.awt.Graphics)
     */
    @Override
    protected void paintBorder(Graphics graphics)
    {
        // Switch to anti-aliased mode.
        Graphics2D g = (Graphics2D) graphics;
        
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(borderColor);
        
        int lineWidth;
        if (selected)
        {
            g.setStroke(GridList.SELECTED_STROKE);
            lineWidth = (int) GridList.SELECTED_STROKE.getLineWidth();
        }
        else
        {
            g.setStroke(GridList.NORMAL_STROKE);
            lineWidth = (int) GridList.NORMAL_STROKE.getLineWidth();
        }
        // A stroke is centred on its path, so the rectangle is inset by half the line width and
        // shrunk by the full width to keep the border inside width x height; for example, a
        // 3-pixel stroke draws from (1,1) at width-3 by height-3.
        graphics.drawRoundRect(lineWidth / 2, lineWidth / 2, width - lineWidth, height - lineWidth, 8, 8);
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize()
    {
        // Reports the cell size from setItem, not the thumbnail area given at construction.
        return new Dimension(width, height);
    }
}
