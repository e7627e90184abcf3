/*
 * Swing component that draws a five-star rating followed by a reject mark and a clear button, and
 * turns a horizontal click position into a new Rating. setRatingFromX replaces the rating,
 * repaints and sends a "ratingUpdated" ActionEvent to each registered listener, while setRating
 * only replaces the value. paintComponent, setRatingFromX and getPreferredSize derive the same
 * slot positions from the DPI-scaled sizes, so changing one size shifts drawing, hit testing and
 * preferred size together.
 */
package de.lanteno.mediatool.ui.metadata;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.metadata.Rating;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatingStars extends JComponent {

    private static final Logger log = LoggerFactory.getLogger(RatingStars.class);

    private static Icon createIcon(IconName icon, Color color) {
            return SwingResources.getIcon(icon.onHoverStart(), Size.REGULAR, color);
    }

    private static Icon filledStarIcon = createIcon(IconName.STAR_FULL, ThemeConstants.LIGHT_GRAY);
    private static Icon emptyStarIcon = createIcon(IconName.STAR_EMPTY,
            ThemeConstants.LIGHT_GRAY_DIM);
    private static Icon rejectedIcon = createIcon(IconName.NO, ThemeConstants.RED);
    private static Icon notRejectedIcon = createIcon(IconName.NO,
            ThemeConstants.LIGHT_GRAY_DIM);
    private static Icon clearIcon = createIcon(IconName.X_CIRCLE,
            ThemeConstants.LIGHT_GRAY_DIM);

    private static final int starSize = DpiScaler.scale(18);
    private static final int starHeight = DpiScaler.scale(16);
    private static final int gapSize = DpiScaler.scale(10);
    private static final int padding = DpiScaler.scale(4);

    private Rating rating;

    boolean hovered;

    private List<ActionListener> listeners = new CopyOnWriteArrayList<>();

    public RatingStars(Rating rating) {
        Preconditions.checkNotNull(rating);
        this.rating = rating;
        addMouseListener(new RatingMouseListener(this));
    }

    // Layout from left to right: five stars, a gap, the reject mark, a gap, the clear button.
    void setRatingFromX(int x) {
        // Example with star 18, gap 10, padding 4: zeroX below 0 gives 0; 0..89 gives 1..5 stars
        // (x=40 is zeroX 36, 36/18=2, so 3); 90..99 is ignored; 100..117 gives -1; 118..127 is
        // ignored; 128..145 gives 0; 146 and up is ignored. Ignored positions return before any
        // state change or event.
        int zeroX = x - padding;
        int newRating;
        if (zeroX < 0) {
            newRating = 0;
        } else if (zeroX < starSize * 5) {
            // zeroX/starSize is 0..4 here, so the rating is 1..5.
            newRating = Math.min((zeroX / starSize), 5) + 1;
        } else if (zeroX >= (starSize * 5 + gapSize)
                && zeroX < (starSize * 6 + gapSize)) {
            newRating = -1;
        } else if (zeroX < (starSize * 6 + gapSize * 2)
                || zeroX >= (starSize * 7 + gapSize * 2)) {
            return;
        } else {
            newRating = 0;
        }
        rating = Rating.fromValue(newRating);
        log.debug("setting rating to {}, x={}", rating, zeroX);
        repaint();
        // Listeners run synchronously after the repaint request; the copy-on-write list lets a
        // listener change the listener list during this loop.
        for (ActionListener l : listeners) {
            l.actionPerformed(new ActionEvent(RatingStars.this, 0, "ratingUpdated"));
        }
    }

    public Rating getRating() {
        return rating;
    }

    /**
     * Unlike setRatingFromX, this neither repaints nor notifies listeners.
     */
    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public void addRatingListener(ActionListener listener) {
        listeners.add(listener);
    }

    @Override
    public Dimension getPreferredSize() {
        // Seven slots plus two gaps and padding on both sides: with 18, 10 and 4 that is
        // 126+20+8=154 wide by 16+8=24 high.
        return new Dimension(7 * starSize + gapSize * 2 + padding * 2,
                starHeight + padding * 2);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Reading the pointer here lets hovered reflect a pointer that is already inside the new
        // bounds.
        Point p = new Point(MouseInfo.getPointerInfo().getLocation());
        SwingUtilities.convertPointFromScreen(p, this);
        hovered = contains(p);
    }

    @Override
    protected void paintComponent(Graphics g) {
        for (int si = 1; si < 6; si++) {
            if (rating.getStars() >= si) {
                filledStarIcon.paintIcon(this, g, (si - 1) * starSize + padding, padding);
            } else {
                emptyStarIcon.paintIcon(this, g, (si - 1) * starSize + padding, padding);
            }
        }
        if (rating == Rating.REJECTED) {
            rejectedIcon.paintIcon(this, g, 5 * starSize + gapSize + padding, padding);
        } else {
            notRejectedIcon.paintIcon(this, g, 5 * starSize + gapSize + padding, padding);
        }
        // The clear icon only shows while hovered and rated, but setRatingFromX accepts clicks in
        // its slot either way.
        if (rating != Rating.UNRATED && hovered) {
            clearIcon.paintIcon(this, g, 6 * starSize + gapSize * 2 + padding, padding);
        }
    }

}
