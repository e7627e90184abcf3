/*
 * Draws a horizontal media timeline: a track bar, the in-to-out range, marker arrows and a
 * playhead. Times are mapped to pixels across the width, less a three-pixel inset on each side.
 * The constructor copies the duration, markers and in and out points from the player controller
 * and registers listeners that keep these fields current. All repaints go through repaintPosition,
 * which dirties either a narrow band or the whole visible area, and then through RepaintScheduler,
 * which merges requests and paints on the event dispatch thread. A TimelineMouseHandler built in
 * the constructor receives the mouse and motion events.
 */
package de.lanteno.mediatool.actions2;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.MediaItem;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MetadataPredicates;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.media.player.PlayerState;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;
import de.lanteno.collect.IterableUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Timeline extends JComponent {
    Logger log = LoggerFactory.getLogger(getClass().getName());

    /**
     * The width of the drawing area is padded with this offset
     */
    private static final int
            LEFT_INSET = 3,
            MARKER_WIDTH = 5,
            TOP_INSET = 6,
            BOTTOM_INSET = 5;

    /**
     * DEFAULT_OFFSET is the preferred width, zero, so the layout decides the width; DEFAULT_LEFT
     * and DEFAULT_TOP serve as zero coordinates in the repaint and clip rectangles.
     */
    private static final int
            DEFAULT_OFFSET = 0,

    DEFAULT_INDEX = 0,
            DEFAULT_LEFT = 0,
            DEFAULT_TOP = 0;

    private static final boolean SHOW_LABELS = false;

    /**
     * The playhead, grid and focus colours carry alpha values, so they blend with whatever lies
     * beneath them.
     */
    private static final Color
            TRACK_COLOR = new Color(74, 74, 74),
            PLAYHEAD_COLOR = new Color(255, 255, 255, 170),
            GRID_COLOR = new Color(255, 255, 255, 120),
            RANGE_COLOR = DarkLookAndFeel.selectionAwtColor,
            MARKER_COLOR = new Color(150, 150, 25),
            SHADOW_COLOR = new Color(44, 44, 44),
            SELECTED_MARKER_COLOR = new Color(200, 200, 100),
            FOCUS_COLOR = new Color(250, 250, 50, 150);
    /**
     * duration is the time that maps to the right end of the track. position is the playhead.
     * hoverPosition holds the last time passed to repaintPosition and is null after a full
     * repaint.
     */
    private TimeValue
            duration,
            position,
            hoverPosition;
    /**
     * Copy-on-write, so the marker loop in paintComponent reads a snapshot while listeners clear
     * and refill the list. A paint that falls between the clear and the addAll can see an empty
     * list.
     */
    private List<Marker2> markers = new CopyOnWriteArrayList<>();
    private Marker2 selectedMarker;
    /**
     * Either point may be null; the range is drawn only when both are set.
     */
    private AtomicReference<TimeValue>
            inPoint = new AtomicReference<>(),
            outPoint = new AtomicReference<>();
    /**
     * When set, its chroma location offset is subtracted from the duration here and added back in
     * xToTime.
     */
    private VideoTrack timeOffset;

    MediaContainer videoSource;
    /**
     * While true, controller position updates leave the playhead where it is.
     */
    boolean dragging = false;
    private RepaintScheduler repainter = new RepaintScheduler(this);

    Timeline(PlayerController controller, SwingApplication dialogFactory) {
        this.videoSource = controller.getMediaInfo();
        // Without video the full container duration is used; with video it is shortened by the
        // track's offset.
        TimeValue maxTime = videoSource.getDuration();

        if (controller.hasVideo()) {
            timeOffset = controller.getVideoStream();
            maxTime = maxTime.minus(timeOffset.getChromaLocation().getOffset());
        }

        // Must run before any timeToX or xToTime call, because both divide by or scale the
        // duration.
        setDuration(maxTime);

        markers.addAll(controller.getMarkers());
        inPoint.set(controller.getInPoint());
        outPoint.set(controller.getOutPoint());

        setOpaque(true);

        // The in and out point listeners store the new value and repaint the whole strip, because
        // the range can span any part of it.
        ChangeListener2<TimeValue> inPointListener = (oldTime, newTime) -> {
            inPoint.set(newTime);
            repaintAll();
        };
        ChangeListener2<TimeValue> outPointListener = (oldTime, newTime) -> {
            outPoint.set(newTime);
            repaintAll();
        };
        ChangeListener2<TimeValue> positionListener = (oldTime, newTime) -> {
            if (!dragging) setPosition(newTime);
        };
        // A null marker is ignored. Otherwise the whole list is reloaded from the controller and
        // the band at the marker's start is repainted.
        ChangeListener2<Marker2> markerListener = (oldMarker, marker) -> {
            if (marker != null) {
                markers.clear();
                markers.addAll(controller.getMarkers());
                repaintPosition(marker.getStart());
            }
        };
        ChangeListener2<PlayerState> stateListener = (oldState, state) -> {
            // A newly initialized player moves the playhead back to zero.
            if (state == PlayerState.INITIALIZED) setPosition(TimeValue.ZERO);
        };
        // Repaints from the earlier of the old and new selected starts. Example: an old start at
        // 10s and a new one at 4s give repaintPosition(4s). With no marker on either side, changed
        // stays null and the whole strip repaints.
        ChangeListener2<Marker2> selectedMarkerListener = (oldMarker, marker) -> {
            TimeValue changed = null;
            if (selectedMarker != null) {
                if (marker != null) changed = TimeValue.min(selectedMarker.getStart(), marker.getStart());
                else changed = selectedMarker.getStart();
            } else {
                if (marker != null) changed = marker.getStart();
            }
            selectedMarker = marker;
            repaintPosition(changed);
        };

        controller.addInPointListener(inPointListener);
        controller.addOutPointListener(outPointListener);
        controller.addPositionListener(positionListener);
        controller.addMarkerListener(markerListener);
        controller.addStateListener(stateListener);
        // Selection changes arrive through the controller's marker-removed notifications.
        controller.addMarkerRemovedListener(selectedMarkerListener);

        TimelineMouseHandler mouseHandler = new TimelineMouseHandler(this, controller, dialogFactory);
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    /**
     * Replaces the markers with the item's entries not tagged subclip. A null value from the item
     * leaves the current in or out point unchanged.
     */
    public void setMarkerList(MediaItem item) {
        markers.clear();
        markers.addAll(item.findItems(Predicates.not(MetadataPredicates.hasTag("subclip"))));

        if (item.getFormat() != null) inPoint.set(item.getFormat());
        if (item.getAudioFormat() != null) outPoint.set(item.getAudioFormat());

        repaintAll();
    }


    // ================================================================================
    //
    // MARKER HELPER METHODS
    //
    // ================================================================================

    Marker2 findMarkerAt(Point point) {
        // Returns the first marker in list order whose start lies within two pixels of the point's
        // x.
        return IterableUtils.find(markers, new NearMarkerPredicate(this, point));
    }


    // ================================================================================
    //
    // MEASUREMENT UTILS
    //
    // ================================================================================

    TimeValue xToTime(int x) {
        // Example: with width 206 the track spans 200 pixels, so x=103 gives (103-3)/200 = 0.5,
        // which is half the duration. Values of x inside the left inset give a negative ratio, and
        // nothing clamps it here.
        double ratio = ((double) x - (double) LEFT_INSET) / (double) (getWidth() - LEFT_INSET * 2);
        TimeValue time = duration.scale(ratio);

        if (timeOffset != null) {
            TimeValue correctedTime = time.plus(timeOffset.getChromaLocation());

            if (log.isTraceEnabled()) {
                log.trace("xToTimeValue TimeValue computed: {}, TimeValue corrected: {}", time, correctedTime);
            }

            return correctedTime;
        } else return time;
    }

    int timeToX(TimeValue time) {
        // A null time fails fast with a NullPointerException.
        Preconditions.checkNotNull(time, "timeValue cannot be null");
        // Scales over width minus 7, so the full duration lands on the last pixel inside the right
        // inset. Example: width 206, duration 100 ticks, time 50 gives round(50*199/100) =
        // round(99.5) = 100, plus 3, so x=103. Time 100 gives x=202.
        return (int) (Math.round((double) time.getDefaultTicks() * (double) (getWidth() - LEFT_INSET * 2 - 1) / (double) duration.getDefaultTicks()) + LEFT_INSET);
    }


    // ================================================================================
    //
    // POSITION
    //
    // ================================================================================

    final void setPosition(TimeValue newPosition) {
        // An unchanged position returns without repainting. The check runs before clamping, so a
        // time past the end is compared unclamped.
        if (newPosition.equals(position)) return;
        // Times beyond the duration are pinned to the end of the track.
        if (newPosition.isAfter(duration)) newPosition = duration;

        position = newPosition;

        repaintPosition(newPosition);
    }


    // ================================================================================
    //
    // MAX POSITION
    //
    // ================================================================================

    private void setDuration(TimeValue duration) {
        // The constructor depends on this check, because every pixel mapping divides by the
        // duration.
        Preconditions.checkNotNull(duration, "max position cannot be null");

        this.duration = duration;

        repaintAll();
    }


    // ================================================================================
    //
    // REPAINT UTILS
    //
    // ================================================================================

    private void repaintAll() {
        // A null position makes repaintPosition dirty the whole visible rectangle.
        repaintPosition(null);
    }

    private void repaintPosition(TimeValue newPosition) {
        // A narrow update is possible only when both the new and the previous position are known.
        // It then unions two 10-pixel-wide full-height columns; for example, new x=100 gives x
        // 95..105. Otherwise the whole visible rect is dirtied.
        Rectangle rectangle = (hoverPosition != null && newPosition != null) ?
                new Rectangle(timeToX(newPosition) - MARKER_WIDTH, 0, MARKER_WIDTH * 2, getHeight()).union(new Rectangle(timeToX(hoverPosition) - MARKER_WIDTH, DEFAULT_LEFT, MARKER_WIDTH * 2, getHeight())) :
                getVisibleRect();
        // Stored before scheduling, so the next call also clears this column; after repaintAll it
        // is null and the next call repaints everything.
        hoverPosition = newPosition;

        repainter.markDirty(rectangle);
    }


    // ================================================================================
    //
    // DIMENSIONS
    //
    // ================================================================================

    @Override
    public Dimension getMinimumSize() {
        // The height is fixed at 21 pixels for the minimum, maximum and preferred sizes, so only
        // the width can vary.
        return new Dimension(50, 21);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, 21);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(DEFAULT_OFFSET, 21);
    }


    // ================================================================================
    //
    // RENDERING
    //
    // ================================================================================

    @Override
    protected void paintComponent(Graphics graphics) {
        // Draws on a copy so that hint and colour changes do not leak to other painters; the copy
        // is disposed in the finally block.
        Graphics2D g2 = (Graphics2D) graphics.create();
        Rectangle clipBounds = g2.getClipBounds();
        // A null clip means the whole component is painted.
        if (clipBounds == null) clipBounds = new Rectangle(DEFAULT_LEFT, DEFAULT_TOP, getWidth(), getHeight());

        int x = clipBounds.x, y = clipBounds.y, width = clipBounds.width, height = clipBounds.height, componentHeight = getHeight();

        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2.setColor(getBackground());

            int trackAreaLeft = LEFT_INSET, trackAreaRight = getWidth() - LEFT_INSET;
            // Clears only the clipped area to the background colour before drawing the layers on
            // top.
            g2.fillRect(x, y, width, height);

            g2.setColor(TRACK_COLOR);
            int startX = Math.max(trackAreaLeft, x);
            // The track fill is limited to the part of the clip inside the insets; with the height
            // of 21 it is 10 pixels tall starting at y=6.
            g2.fillRect(startX, TOP_INSET, Math.min((x + width), trackAreaRight) - startX, (componentHeight - TOP_INSET - BOTTOM_INSET));

            if (inPoint.get() != null && outPoint.get() != null) {
                int currentInX = timeToX(inPoint.get()), currentOutX = timeToX(outPoint.get());
                // The one-pixel-high probe row at y=1 tests horizontal overlap only, so the range
                // is skipped when it lies wholly outside the clip.
                if (clipBounds.intersects(currentInX, 1d, currentOutX - currentInX, 1)) {
                    g2.setColor(RANGE_COLOR);
                    startX = Math.max(currentInX, clipBounds.x);
                    // Starts at the clip's left edge or the in point, whichever is further right,
                    // and fills at most the clip's width.
                    g2.fillRect(startX, TOP_INSET, Math.min((currentOutX - startX + 1), clipBounds.width), (componentHeight - TOP_INSET - BOTTOM_INSET));
                }
            }

            // The playhead defaults to time zero until a position has been set.
            int currentX = timeToX(position != null ? position : TimeValue.ZERO);
            for (Marker2 m : markers) {
                int markerX = timeToX(m.getStart());

                // Tests the marker's span, from three pixels left of its start over at least
                // MARKER_WIDTH plus five pixels, against the clip. Markers outside the clip are
                // not drawn.
                if (clipBounds.intersects(markerX - MARKER_WIDTH / 2 - 1, 1d, Math.max(timeToX(m.getEnd()) - markerX, MARKER_WIDTH) + 5, 1)) {
                    boolean selected = m.equals(selectedMarker);
                    Path2D arrow = new Path2D.Float();
                    // The small triangle sits one pixel below the track; with height 21 its top is
                    // at y=17 and its base at y=19.
                    int arrowTop = componentHeight - BOTTOM_INSET + 1, arrowDepth = 2;
                    arrow.moveTo(markerX, arrowTop);
                    arrow.lineTo(markerX + MARKER_WIDTH / 2, arrowTop + arrowDepth);
                    arrow.lineTo(markerX - MARKER_WIDTH / 2, arrowTop + arrowDepth);
                    arrow.lineTo(markerX, arrowTop);
                    arrow.lineTo(markerX, arrowTop + 1);
                    arrow.closePath();
                    g2.setColor(selected ? SELECTED_MARKER_COLOR : MARKER_COLOR);
                    g2.draw(arrow);
                }
            }

            g2.setColor(PLAYHEAD_COLOR);
            // The playhead is 3 pixels wide, centred on currentX, and runs from y=4 down height-7
            // pixels, so it overlaps the track edges.
            g2.fillRect(currentX - 1, TOP_INSET - 2, 3, (componentHeight - 7));
        } finally {
            g2.dispose();
        }
    }
}
