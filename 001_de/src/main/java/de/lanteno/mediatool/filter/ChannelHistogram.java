/*
 * Draws one colour channel's histogram as a filled curve with a hover readout and range markers.
 * setData and repaint both call updatePoints, which turns the frame's histogram into shared
 * polygon arrays (xs, tops, bottoms, pointCount) and geometry fields. Three child layers, stacked
 * by an OverlayLayout, read those fields directly when they paint. Mouse events set hovered and
 * mouseX for the tooltip layer. While the active flag is off, every layer skips painting.
 */
package de.lanteno.mediatool.filter;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.MessageFormat;

import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.media.player.ColorChannel;
import de.lanteno.media.player.ColorConverter;

@SuppressWarnings("serial")
class ChannelHistogram extends JPanel implements MouseListener, MouseMotionListener {
    private static final int BIN_COUNT = 256;
    private static final int SAMPLE_COUNT = 256;
    /**
     * Holds the 320 displayed bins plus three closing points (323 in all); updatePoints throws if
     * the bin or margin values ever need more.
     */
    private static final int MAX_POINTS = 515;
    private static final int BOTTOM_MARGIN = 3;
    public static final double ZOOM_STEP = 0.125d;
    private static final boolean DEBUG = false;
    
    private Logger logger = LoggerFactory.getLogger(ChannelHistogram.class);
    
    private final ColorChannel channel;
    ColorConverter data;
    private boolean active = true;

    boolean hovered = false;
    /**
     * xs is shared by both curves; tops is scaled against the channel total and bottoms against a
     * sixteenth of it. Indices totalBins to totalBins+2 close the shape along the bottom.
     */
    int[] xs = new int[MAX_POINTS];
    int[] tops = new int[MAX_POINTS];
    int[] bottoms = new int[MAX_POINTS];
    int width;
    int height;
    int bins;
    int margin;
    int totalBins;
    int pointCount;

    int mouseX;
    
	Color lineColor;
	Color fillColor;
	Color tooltipBackground = new Color(0f, 0f, 0f, 0.5f);
	private RangeMarkerLayer rangeLayer;
	private HistogramPlotLayer plotLayer;
	private HistogramTooltipLayer tooltipLayer;

    public ChannelHistogram(ColorChannel channel) {
    	super();
    	this.channel = channel;
		setLayout(new OverlayLayout(this));
        setOpaque(false);
        this.rangeLayer = new RangeMarkerLayer(this);
        this.plotLayer = new HistogramPlotLayer(this);
        this.tooltipLayer = new HistogramTooltipLayer(this);
        // Swing paints the child added first on top, so the range markers sit above the tooltip,
        // which sits above the plot.
        add(rangeLayer);
        add(tooltipLayer);
        add(plotLayer);
        addMouseListener(this);
        addMouseMotionListener(this);

        // Both sizes are still zero before layout, so updatePoints recomputes them once data
        // arrives.
        width = getWidth();
        height = getHeight() - BOTTOM_MARGIN - 1;
        rangeLayer.repaint();
	}

	/**
	 * A null frame only stores null, after which every layer skips painting. A non-null frame
	 * rebuilds the points and, when active, repaints the plot and shows or hides the tooltip to
	 * match the hover state.
	 */
	public void setData(ColorConverter data) {
		this.data = data;
		if (this.data != null) {
		    updatePoints();
		    if (active) {
		    	plotLayer.repaint();
		    	if (hovered) {
		    		tooltipLayer.repaint();
		    	}
		    	else {
		    		tooltipLayer.setVisible(false);
		    	}
		    }
		}
	}

	@Override
	public void repaint() {
		if (data != null) {
			updatePoints();
		}
	    super.repaint();
	}

	private void updatePoints() {
		width = getWidth();
	    height = getHeight() - BOTTOM_MARGIN - 1;
	    
	    // With a margin of 32 the loop reads entries 96 through 415, so the array must hold at
	    // least 416 values.
	    int[] bins = data.getHistogram(getChannel());

	    this.bins = BIN_COUNT;
	    this.margin = 32;
	    this.totalBins = this.bins + this.margin * 2;
	    int offset = (BIN_COUNT / 2) - this.margin;
	    // Example: a width of 640 gives factor 2, so bin i is drawn at x = 2 i.
	    float factor = (float)width / totalBins;

	    int totalSum = data.getTotal(getChannel());
	    int maxVal = totalSum / Math.max(1, BIN_COUNT / 16);

	    pointCount = this.totalBins + 3;
	    if (pointCount > MAX_POINTS) {
	    	throw new IllegalStateException(MessageFormat.format("MAX_POINTS was set to {0}, but should be {1}", MAX_POINTS, pointCount));
	    }
		for (int i=0; i < totalBins; i++) {
	    	int bin = bins[offset + i];
	    	// Example with total 10000, height 100 and a bin of 625: barHeight is 9 (y0 91) and
	    	// barMaxHeight is 100 (y1 0). Both y values are clamped at 0, so tall bins stop at the
	    	// top edge.
	    	int barHeight = (int)((bin * 1.5f / totalSum) * height);
	    	int barMaxHeight = (int)(bin / (float)maxVal * height);
	    	int x = Math.round(factor * i);
	    	int y0 = Math.max(height - barHeight, 0);
	    	int y1 = Math.max(height - barMaxHeight, 0);
	    	xs[i] = x;
	    	tops[i] = y0;
	    	bottoms[i] = y1;
	    	// the three extra points close the polygon along the bottom edge
	    	if (i == 0) {
	    		// The closing points run from the last x down to height + 1, left to x 0, and back
	    		// up to the first bin's y, so the fill always meets the bottom edge.
	    		xs[totalBins + 1] = 0;
	    		tops[totalBins + 1] = height + 1;
	    		bottoms[totalBins + 1] = height + 1;
	    		xs[totalBins + 2] = 0;
	    		tops[totalBins + 2] = y0;
	    		bottoms[totalBins + 2] = y1;
	    	}
	    	else if (i == totalBins - 1) {
	    		bottoms[totalBins] = height + 1;
	    		xs[totalBins] = x;
	    		tops[totalBins] = height + 1;
	    	}
	    }
	    
	}

	@Override
	public void setForeground(Color fg) {
		super.setForeground(fg);
		lineColor = fg;
		// The fill is the foreground with doubled alpha, capped at 255, so alpha 89 becomes 178;
		// lineColor keeps the colour as given.
		fillColor = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), Math.min(fg.getAlpha() * 2, 255));
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		hovered = true;
		mouseX = e.getX();
		tooltipLayer.setVisible(true);
		tooltipLayer.repaint();
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
		hovered = false;
		tooltipLayer.setVisible(false);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Moves are ignored while inactive, before any frame, or when not hovering; otherwise the
		// tooltip repaints at the new x.
		if (!active || data == null || !hovered) return;
		mouseX = e.getX();
		tooltipLayer.repaint();
	}

	public ColorChannel getChannel() {
		return channel;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
    	this.active = active;
	}
}
