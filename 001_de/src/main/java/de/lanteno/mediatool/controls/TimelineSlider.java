/*
 * Draws a horizontal timeline bar for a player. It shows the background, a highlighted range
 * between the in and out points, marker handles with the selected one drawn lower and last, and a
 * playhead on top. The constructor copies the player's duration, markers and in/out points, then
 * subscribes listeners that update those copies and request repaints; dispose removes the
 * listeners and the mouse handler. Times map to x through timeToX and back through xToTime, both
 * scaled between the margins by maxTime. Repaint requests pass through a RepaintScheduler that
 * merges dirty rectangles.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.actions2.TimelineMouseHandler;
import com.google.common.base.Predicates;
import com.google.common.base.Preconditions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.player.ChangeListener2;
import de.lanteno.collect.IterableUtils;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerPredicates;
import de.lanteno.media.player.PlayerState;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders and manages user interactions with the editor timeline slider.
 */
@SuppressWarnings( "serial" )
public class TimelineSlider extends JComponent {

	private static final int DEFAULT_PLAYHEAD_OVERHANG = DpiScaler.scale( 2 );
	/**
	 * Half the width of each strip that repaintRegion redraws, around a timestamp and around the
	 * previous playhead.
	 */
	private static final int MARKER_HIT_HALF_WIDTH = DpiScaler.scale( 5 );
	/**
	 * Distance by which the selected marker's handle sits lower than the other handles.
	 */
	private static final int SELECTED_MARKER_OFFSET = DpiScaler.scale( 5 );
	private static final int MARKER_BOTTOM_OFFSET = DpiScaler.scale( 4 );
	private static final int PREFERRED_HEIGHT = DpiScaler.scale( 27 );
	/* Margin on the left and right side. */
	static final int MARGIN = DpiScaler.scale( 3 );
	/**
	 * The bar runs from BAR_TOP down to BAR_BOTTOM_INSET above the bottom edge. If scaling leaves
	 * the values unchanged, a height of 27 gives a bar 10 pixels tall.
	 */
	private static final int BAR_TOP = DpiScaler.scale( 9 );
	private static final int BAR_BOTTOM_INSET = DpiScaler.scale( 8 );

	private static final boolean debugEnabled = false;

	private static final Color shadowColor = new Color( 0, 0, 0, 51 );
	private static final Color selectedShadowColor = new Color( 0, 0, 0, 101 );

	/* Default foreground color. */
	private static final Color defaultForeground = new Color( 74, 74, 74 );

	/* Playhead color. */
	private static final Color playheadColor = new Color( 214, 214, 214 );

	private static final Color darkBackground = DarkLookAndFeel.translucentSelectionColor;
	private static final Color inactiveColor = new Color( 163, 163, 163, 220 );
	private static final Color defaultMarkerColor = new Color( 214, 214, 214 );

	/**
	 * Half of the odd marker width, rounded down: 7 gives 3.
	 */
	private final int triangleSize;
	private final int lineLength;
	private final List<ChangeListener2<?>> subscriptions = new ArrayList<>();
	private final PlaybackController player;
	private int playheadWidth;
	private double markerWidth;
	/**
	 * Scratch coordinates reused by paintMarkerHandle for every triangle instead of allocating
	 * arrays on each call.
	 */
	private int[] polygonX = new int[] { 0, 0, 0 };
	private int[] polygonY = new int[] { 0, 0, 0 };

	public Logger log = LoggerFactory.getLogger( getClass().getName() );
	/**
	 * Slider length. timeToX and xToTime both divide by it, and setPosition clamps to it.
	 */
	private TimeValue maxTime;

	private TimeValue position;
	/**
	 * Holds the position from the last setPosition call, so the next repaint covers both the old
	 * and the new playhead strips. While it is null, every repaint covers the whole visible area.
	 */
	private TimeValue previousPosition;
	/**
	 * A copy-on-write list lets the listeners replace its contents while paintComponent iterates
	 * over a snapshot.
	 */
	private List<Marker> markers = new CopyOnWriteArrayList<>();
	private Marker selectedMarker;
	/**
	 * Set from listener callbacks and read during painting. A null value on either side hides the
	 * range.
	 */
	private AtomicReference<TimeValue> inPoint = new AtomicReference<>();
	private AtomicReference<TimeValue> outPoint = new AtomicReference<>();
	private MouseAdapter mouseHandler;

	private VideoStream activeClip;

	MediaContainer timeline;
	/**
	 * While true, position events from the player are dropped. Within this class only the state
	 * listener writes it, setting it back to false on INITIALIZED.
	 */
	boolean ignoreUpdates;

	private Color rangeColor = darkBackground;
	private Color markerColor = inactiveColor;
	private Color selectedMarkerColor = defaultMarkerColor;

	private RepaintScheduler repainter = new RepaintScheduler( this );

	/* Sizes that depend on DPI scaling setting. */
	private int lineWidth;

	/**
	 * Creates a new slider that listens on a player instance for media details and user requests to change the
	 * playback position.
	 *
	 * @param player
	 *          The player context.
	 */
	TimelineSlider( PlaybackController player, SwingApplication app ) {
		markerWidth = DpiScaler.scale( 7 );

		// Forces an odd width so the handle has a center pixel: 6 becomes 7.
		if ( markerWidth % 2 == 0 ) {
			markerWidth += 1;
		}

		triangleSize = (int) markerWidth / 2;

		lineLength = DpiScaler.scale( 8 );

		lineWidth = DpiScaler.scale( 1 );
		playheadWidth = DpiScaler.scale( 3 );

		// Same rule for the playhead, so it centers on its x.
		if ( playheadWidth % 2 == 0 ) {
			playheadWidth += 1;
		}

		// Initialize player information.

		timeline = player.getMediaFormat();
		this.player = player;
		TimeValue max = timeline.getDuration();

		// With video, one frame of the stream is subtracted from the container duration to
		// get the slider length, so its end is the last frame.
		if ( player.hasVideo() ) {
			activeClip = player.getVideoStream();
			// Example: at 25 fps, a 10s container gives a 9.96s slider.
			max = max.minus( TimeValue.ofRate( 1, activeClip.getFrameRate() ) );
		}

		setMaxTime( max );
		// Initial copies; the listeners below keep them current.
		markers.addAll( player.getMarkers() );
		inPoint.set( player.getInPoint() );
		outPoint.set( player.getOutPoint() );

		// Listen for updates in player state.

		ChangeListener2<TimeValue> inPointListener = ( previous, value ) -> {
			inPoint.set( value );
			repaintAll();
		};
		ChangeListener2<TimeValue> outPointListener = ( previous, value ) -> {
			outPoint.set( value );
			repaintAll();
		};
		ChangeListener2<TimeValue> positionListener = ( previous, value ) -> {
			if ( !ignoreUpdates ) {
				setPosition( value );
			}
		};
		// Reloads the whole marker list from the player but repaints only near the changed marker.
		// A null new value is ignored.
		ChangeListener2<Marker> defaultMarkerListener = ( previous, current ) -> {
			if ( current != null ) {
				markers.clear();
				markers.addAll( player.getMarkers() );
				repaintRegion( current.getTimestamp() );
			}
		};
		// On INITIALIZED the playhead returns to zero and position events are accepted again.
		ChangeListener2<PlayerState> stateListener = ( previousState, state ) -> {
			if ( state == PlayerState.INITIALIZED ) {
				setPosition( TimeValue.ZERO );
				ignoreUpdates = false;
			}
		};
		// Repaints around both the old and the new selection. If there is neither, change
		// stays null and the whole component is repainted.
		ChangeListener2<Marker> currentMarkerListener = ( previous, current ) -> {
			TimeValue change = null;

			if ( selectedMarker != null ) {
				if ( current != null ) {
					// With both an old and a new selection, the new one is repainted here and the
					// old one just below.
					repaintRegion( current.getTimestamp() );
				}
				change = selectedMarker.getTimestamp();
			} else if ( current != null ) {
				change = current.getTimestamp();
			}

			selectedMarker = current;
			repaintRegion( change );
		};
		ChangeListener2<DescriptiveMetaData> metadataListener = ( previous, current ) -> {
			markers.clear();
			// Markers of type subclip are kept off the timeline.
			markers.addAll( current.findMarkers( Predicates.not(MarkerPredicates.byType("subclip")) ) );

			if ( current.getInPoint() != null ) {
				// Points are rebuilt from their ticks and timebase. A null point in the metadata
				// leaves the current value in place instead of clearing it.
				inPoint.set( TimeValue.of( current.getInPoint().ticks, current.getInPoint().timebase ) );
			}
			if ( current.getOutPoint() != null ) {
				outPoint.set( TimeValue.of( current.getOutPoint().ticks, current.getOutPoint().timebase ) );
			}

			repaintAll();
		};

		subscriptions.add( player.addInPointListener( inPointListener ) );
		subscriptions.add( player.addOutPointListener( outPointListener ) );
		subscriptions.add( player.addPositionListener( positionListener ) );
		subscriptions.add( player.addDefaultMarkerListener( defaultMarkerListener ) );
		subscriptions.add( player.addStateListener( stateListener ) );
		subscriptions.add( player.addCurrentMarkerListener( currentMarkerListener ) );
		subscriptions.add( player.addMetadataListener( metadataListener ) );

		// The selection and position come from the player only when it is ready or playing.
		// Otherwise position stays null and the playhead paints at zero.
		if ( player.getState() == PlayerState.READY || player.getState() == PlayerState.PLAYING ) {
			selectedMarker = player.getCurrentMarker();
			position = player.getCurrentPosition();
		}

		// Enable mouse interaction with the slider.

		mouseHandler = new TimelineMouseHandler( this, player, app );

		addMouseListener( mouseHandler );
		addMouseMotionListener( mouseHandler );
	}

	/**
	 * Removes every listener registered in the constructor and the mouse handler, so later player
	 * changes no longer reach this slider.
	 */
	public void dispose() {
		selectedMarker = null;
		position = TimeValue.ZERO;

		subscriptions.forEach( player::removeListener );
		subscriptions.clear();

		removeMouseListener( mouseHandler );
		removeMouseMotionListener( mouseHandler );
	}

	public Color getRangeColor() {
		return rangeColor;
	}

	public void setRangeColor( Color color ) {
		this.rangeColor = color;
	}

	public Color getMarkerColor() {
		return markerColor;
	}

	public void setMarkerColor( Color color ) {
		this.markerColor = color;
	}

	public Color getSelectedMarkerColor() {
		return selectedMarkerColor;
	}

	public void setSelectedMarkerColor( Color color ) {
		this.selectedMarkerColor = color;
	}

	public Marker findMarkerAt( MouseEvent event ) {
		// Only double clicks look for a marker; any other click count returns null.
		if ( event.getClickCount() != 2 )
			return null;

		final Point point = event.getPoint();

		// The first marker whose handle span holds the click wins. With markerWidth 7 and a marker
		// at x=100, the span is 96.5 to 104.5, so x values 97 to 104 hit.
		return IterableUtils.find( markers, ( k ) -> {
			double left = timeToX( k.getTimestamp() ) - markerWidth/2;
			double right = timeToX( k.getTimestamp() ) + markerWidth/2 + 1;

			return point.x >= left && point.x <= right;
		} );
	}

	public TimeValue xToTime( int x ) {
		// Maps x linearly between the margins onto zero..maxTime: x at MARGIN gives zero and x at
		// width minus MARGIN gives maxTime. Values outside that span are not clamped.
		double fraction = (double) ( x - MARGIN ) / (double) ( getWidth() - 2 * MARGIN );
		TimeValue unscaledTime = maxTime.scale( fraction );

		if ( activeClip != null ) {
			// Only with video is PlaybackController.halfFrame of the stream's frame rate added to
			// the computed time.
			final TimeValue scaledTime = unscaledTime.plus( PlaybackController.halfFrame( activeClip.getFrameRate() ) );

			if ( log.isTraceEnabled() ) {
				log.trace( "xToTimeValue TimeValue computed: {}, TimeValue corrected: {}", unscaledTime, scaledTime );
			}

			return scaledTime;
		} else {
			return unscaledTime;
		}
	}

	private int timeToX( TimeValue t ) {
		Preconditions.checkNotNull( t, "timeValue cannot be null" );

		// Scales over the width minus both margins minus one, so maxTime lands on the last pixel
		// inside the right margin. Example: width 206 and MARGIN 3 put zero at 3 and maxTime at
		// 202.
		int x = (int) ( Math.round( t.toSeconds() * (double) ( getWidth() - 2 * MARGIN - 1 ) / maxTime.toSeconds() ) + MARGIN );

		return x;
	}

	public void setPosition( TimeValue t ) {
		// An equal position does nothing. Values past maxTime are clamped, but values below zero
		// are not.
		if ( t.equals( position ) ) {
			return;
		}

		if ( t.isGreaterThan( maxTime ) ) {
			t = maxTime;
		}

		position = t;
		repaintRegion( position );
		// Recorded after the repaint so that repaintRegion still sees the earlier position.
		previousPosition = this.position;
	}

	private void setMaxTime( TimeValue max ) {
		Preconditions.checkNotNull( max, "max position cannot be null" );
		maxTime = max;
		repaintAll();
	}

	/* Schedule entire component to be repainted. */
	private void repaintAll() {
		repaintRegion( null );
	}

	/* Schedule region around timestamp to be repainted. */
	private void repaintRegion( TimeValue timestamp ) {
		Rectangle r;

		// With no previous position, or with a null timestamp as repaintAll passes, the whole
		// visible rectangle is queued. Otherwise two strips, around the timestamp and around the
		// previous playhead, are joined into one rectangle.
		if ( previousPosition != null && timestamp != null ) {
			r = new Rectangle( timeToX( timestamp ) - MARKER_HIT_HALF_WIDTH, 0, MARKER_HIT_HALF_WIDTH * 2, getHeight() );
			r = r.union( new Rectangle( timeToX( previousPosition ) - MARKER_HIT_HALF_WIDTH, 0, MARKER_HIT_HALF_WIDTH * 2,
			    getHeight() ) );
		} else {
			r = getVisibleRect();
		}

		repainter.addDirty( r );
	}

	@Override
	public Dimension getMinimumSize() {
		// Height is fixed, while width can shrink to 50 and grow without limit.
		return new Dimension( 50, PREFERRED_HEIGHT );
	}

	@Override
	public Dimension getMaximumSize() {
		return new Dimension( Integer.MAX_VALUE, PREFERRED_HEIGHT );
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension( 0, PREFERRED_HEIGHT );
	}

	@Override
	protected void paintComponent( Graphics g ) {
		// Works on a copy of the graphics so the hint and color changes stay local; the finally
		// block disposes the copy.
		Graphics2D g2d = (Graphics2D) g.create();

		// Calculate the area that we need to repaint.

		Rectangle r = g2d.getClipBounds();

		// If there is no clip, repaint the entire component.
		if ( r == null ) {
			r = new Rectangle( 0, 0, getWidth(), getHeight() );
		}

		// Using the exposed area, calculate the x and width values of
		// the things that need to be repainted.

		int rx = r.x;
		int ry = r.y;
		int rw = r.width;
		int rh = r.height;

		int h = getHeight();

		try {
			g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );

			final int a = MARGIN;
			final int b = getWidth() - MARGIN;
			// A non-opaque slider fills its area with the theme's transparent color.
			Color backgroundColor = isOpaque() ? getBackground( ) : ThemeConstants.TRANSPARENT;

			final Color fg = isForegroundSet() ? getForeground() : defaultForeground;
			g2d.setColor( backgroundColor );
			g2d.fillRect( rx, ry, rw, rh );

			g2d.setColor( fg );

			// draw bar
			int x = Math.max( a, rx );
			// The bar is cut to both the margins and the dirty rectangle.
			int dx = Math.min( rx + rw, b ) - x;

			g2d.fillRect( x, BAR_TOP, dx, h - BAR_TOP - BAR_BOTTOM_INSET );

			// draw range

			if ( inPoint.get() != null && outPoint.get() != null ) {
				int trimleft = timeToX( inPoint.get() );
				int trimright = timeToX( outPoint.get() );

				// Tests only horizontal overlap with the dirty area, using a one-pixel row at y=1.
				if ( r.intersects( trimleft, 1, trimright - trimleft, 1 ) ) {
					g2d.setColor( rangeColor );
					x = Math.max( trimleft, r.x );
					// dx includes the out-point pixel, and the fill width is then capped at the
					// clip width.
					dx = trimright - x + 1;

					g2d.fillRect( x, BAR_TOP, Math.min( dx, r.width ), h - BAR_TOP - BAR_BOTTOM_INSET );
				}
			}

			// playhead position
			int posx = timeToX( position != null ? position : TimeValue.ZERO );

			// draw markers in inactive color

			for ( Marker m : markers ) {
				int markerx = timeToX( m.getTimestamp() );
				// Markers with a length get a wider span for the clip test. The handle itself is
				// drawn only at markerx, at its usual width.
				int markerWidth = Math.max( timeToX( m.getEnd() ) - markerx, (int) this.markerWidth );

				if ( !r.intersects( markerx - this.markerWidth / 2 - 1, 1, markerWidth + 2, 1 ) ) {
					continue;
				}

				// The selected marker is skipped here so that it is drawn once, after and on top
				// of the others.
				if ( m.equals( selectedMarker ) ) {
					// this is the selected marker, draw later
					continue;
				}

				paintMarker( g2d, h, markerx, false );
			}

			if ( selectedMarker != null ) {
				paintMarker( g2d, h, timeToX( selectedMarker.getTimestamp() ), true );
			}

			// The playhead is painted last, over the bar, the range and the markers.
			paintPlayhead( g2d, h, posx );
		} finally {
			g2d.dispose();
		}
	}

	private void paintPlayhead( Graphics2D g, int h, double x ) {
		g.setColor( playheadColor );
		// The playhead is centered on x and extends DEFAULT_PLAYHEAD_OVERHANG past the bar at the
		// top and the bottom.
		g.fillRect( (int) x - playheadWidth / 2, BAR_TOP - DEFAULT_PLAYHEAD_OVERHANG, playheadWidth,
		    h + 2 * DEFAULT_PLAYHEAD_OVERHANG - BAR_TOP - BAR_BOTTOM_INSET );
	}

	private void paintMarker( Graphics2D g, int h, int x, boolean selected ) {
		// The handle top sits MARKER_BOTTOM_OFFSET above the bar's bottom edge, so the handle
		// overlaps the bar's lower part. Selected handles drop further.
		int y = h - BAR_BOTTOM_INSET - MARKER_BOTTOM_OFFSET;

		if ( selected )
			y += SELECTED_MARKER_OFFSET;

		// shadow
		g.setColor( selected ? selectedShadowColor : shadowColor );
		paintMarkerHandle( g, x, y, lineWidth );

		// normal marker
		g.setColor( selected ? selectedMarkerColor : markerColor );
		// The colored handle is drawn lineWidth below the shadow, so the shadow shows as a rim
		// along its top.
		paintMarkerHandle( g, x, y + lineWidth, lineLength - triangleSize );
	}

	/**
	 * Draws two right triangles that meet at x, the left one ending at x and the right one
	 * starting at x+1, and fills the center column between them. It then draws a rectangle
	 * markerWidth wide below. Example: with triangleSize 3 and markerWidth 7 at x=50, the
	 * rectangle spans 47 to 53.
	 */
	private void paintMarkerHandle( Graphics2D g, int x, int y, int lineLength ) {
		polygonX[0] = x;
		polygonY[0] = y;
		polygonX[1] = x;
		polygonY[1] = y + triangleSize;
		polygonX[2] = x - triangleSize;
		polygonY[2] = y + triangleSize;
		g.fillPolygon( polygonX, polygonY, 3 );

		polygonX[0] = x + 1;
		polygonY[0] = y;
		polygonX[1] = x + triangleSize + 1;
		polygonY[1] = y + triangleSize;
		polygonX[2] = x + 1;
		polygonY[2] = y + triangleSize;
		g.fillPolygon( polygonX, polygonY, 3 );

		g.fillRect( x, y, 1, triangleSize );
		g.fillRect( x - (int) ( markerWidth / 2 ), y + triangleSize, (int) markerWidth, lineLength );
	}
}
