/*
 * Draws and edits a rating as a row of icons: five stars, a rejected marker and a clear icon at
 * fixed widths from the left. setRatingFromX maps a press to a new rating using the same geometry
 * that paintComponent draws with, and each change is reported to the registered action listeners.
 * The hover flag, set by the mouse listener and by setBounds, decides whether the clear icon is
 * drawn.
 */
package de.lanteno.mediatool.ratingtagging;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.metadata.Rating;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;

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

/**
 * Component for choosing a rating.  A rating can be between 0 and 5.  -1 means "rejected".
 */
public class RatingWidget extends JComponent {
    private static final Logger LOG = LoggerFactory.getLogger(RatingWidget.class);
    /**
     * The icons are shared by all instances and created once, when the class loads.
     */
    private static Icon starFullIcon = createIcon(IconName.STAR_FULL, ThemeConstants.LIGHT_GRAY);
    private static Icon starEmptyIcon = createIcon(IconName.STAR_EMPTY, ThemeConstants.LIGHT_GRAY_DIM);
    private static Icon rejectedIcon = createIcon(IconName.NO, ThemeConstants.LIGHT_GRAY);
    private static Icon unratedIcon = createIcon(IconName.NO, ThemeConstants.LIGHT_GRAY_DIM);
    private static Icon clearIcon = createIcon(IconName.X_CIRCLE, ThemeConstants.LIGHT_GRAY_DIM);
    /**
     * Layout in pixels: the stars start at MARGIN and are STAR_WIDTH apart, and GAP separates the
     * stars, the rejected slot and the clear slot. setRatingFromX and getPreferredSize depend on
     * these values.
     */
    private static final int STAR_WIDTH = 18;
    private static final int GAP = 10;
    private static final int MARGIN = 4;
    private Rating rating;
    boolean hovered;
    /**
     * A copy-on-write list lets a listener register while others are being notified, without a
     * ConcurrentModificationException.
     */
    private List<ActionListener> listeners = new CopyOnWriteArrayList<>();

    public RatingWidget(Rating rating) {
        Preconditions.checkNotNull(rating);
        this.rating = rating;
        addMouseListener(new RatingMouseListener(this));
    }

    /**
     * After MARGIN is subtracted, the stars cover 0 to 89, the reject slot 100 to 117 and the
     * clear slot 128 to 145. In the star range, x divided by 18 is at most 4, so the rating stays
     * between 1 and 5. For example, x=40 becomes 36, and 36/18=2 gives 3 stars, while x=108
     * becomes 104 and gives -1. Presses in a gap, such as x=96, change nothing and notify no one.
     */
    void setRatingFromX(int x) {
        x -= MARGIN;
        int newRating;

        // Presses in the left margin set the value 0.
        if (x < 0) {
            newRating = 0;
        }
        else if (x < 5 * STAR_WIDTH) {
            // x position of the widgets over the five stars
            newRating = Math.min(x / STAR_WIDTH, 5) + 1;
        }
        else if (x >= 5 * STAR_WIDTH + GAP && x < 6 * STAR_WIDTH + GAP) {
            // reject
            newRating = -1;
        }
        else if (x >= 6 * STAR_WIDTH + 2 * GAP && x < 7 * STAR_WIDTH + 2 * GAP) {
            // unrated
            newRating = 0;
        }
        else {
            // outside click area
            return;
        }

        rating = Rating.fromValue(newRating);
        LOG.debug("setting rating to {}, x={}", rating, x);
        repaint();

        // Each listener gets its own event with command "ratingUpdated" and runs synchronously,
        // after the repaint has been requested.
        for (ActionListener listener : listeners) {
            listener.actionPerformed(new ActionEvent(this, 0, "ratingUpdated"));
        }
    }

    public Rating getRating() {
        return rating;
    }

    /**
     * Only stores the rating: unlike a press, it neither repaints nor notifies listeners.
     */
    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public void addRatingListener(ActionListener listener) {
        listeners.add(listener);
    }

    @Override
    public Dimension getPreferredSize() {
        // 154 by 24 pixels: seven 18-pixel slots, two 10-pixel gaps and a 4-pixel margin on each
        // side, so the width ends right after the clear slot plus the margin.
        return new Dimension(18*7 + 2*10 + 8, 24);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * Recomputes hovered from the current pointer position whenever the bounds change, so the
     * clear icon matches where the pointer is after a layout move.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);

        // update hover state
        Point point = new Point(MouseInfo.getPointerInfo().getLocation());
        SwingUtilities.convertPointFromScreen(point, this);
        hovered = contains(point);
    }

    @Override
    protected void paintComponent(Graphics g) {
        int x = MARGIN;
        int y = MARGIN;

        // Star i is full when the rating has at least i stars; for example, 3 stars draw full
        // icons for i=1 to 3 and empty ones for 4 and 5, and x ends at 94.
        for (int i=1; i<6; i++, x+=STAR_WIDTH) {
            if (rating.getStars() >= i) {
                starFullIcon.paintIcon(this, g, x, y);
            }
            else {
                starEmptyIcon.paintIcon(this, g, x, y);
            }
        }

        x += GAP;

        // The rejected slot is always drawn: bright when the rating is rejected, dim otherwise.
        if (rating == Rating.REJECTED) {
            rejectedIcon.paintIcon(this, g, x, y);
        }
        else {
            unratedIcon.paintIcon(this, g, x, y);
        }
        x += STAR_WIDTH;

        x += GAP;
        // The clear icon appears only while hovered and only when there is a rating to clear.
        if (rating != Rating.UNRATED && hovered) {
            clearIcon.paintIcon(this, g, x, y);
        }
    }

    private static Icon createIcon(IconName iconName, Color color) {
        return SwingResources.getIcon(iconName.onHoverStart(), Size.REGULAR, color);
    }
}
