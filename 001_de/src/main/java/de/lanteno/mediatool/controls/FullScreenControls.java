/*
 * Translucent floating bar of player controls for full-screen mode. The constructor tints a
 * FadingDialog dark gray, sizes it with DPI scaling and places it near the bottom of its screen.
 * It then builds the content through run(), logging any failure instead of passing it on. run()
 * lays out two rows. The first holds the marker and in/out buttons, the transport buttons, and the
 * volume slider with an exit button. The second holds the position field, the timeline and the
 * duration. Disposing the bar also disposes the shared MediaPlayerControls and removes the LUT
 * listeners of PlayerViewControls.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.base.ThrowingTask;
import de.lanteno.swing.FadingDialog;
import de.lanteno.swing.Size;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullScreenControls extends FadingDialog implements ThrowingTask {
    static final boolean DEBUG = false;
    private final static Logger log3 = LoggerFactory.getLogger(FullScreenControls.class);

    private final MediaPlayerControls actions;
    private final PlayerViewControls actionFactory;

    private JLabel label;

    public FullScreenControls(Window positionRecord, MediaPlayerControls actions, PlayerViewControls actionFactory) {
        // An alpha of 200 out of 255 keeps the dark gray background partly transparent.
        super(positionRecord, new Color(
                ThemeConstants.DARK_GRAY.getRed(),
                ThemeConstants.DARK_GRAY.getGreen(),
                ThemeConstants.DARK_GRAY.getBlue(),
                200
        ));
        this.actions = actions;
        this.actionFactory = actionFactory;

        Dimension size = DpiScaler.scaledDimension(580, 76);

        // Centres the bar horizontally and keeps its bottom edge 50 pixels above the bottom of the
        // screen. For example, with 1920x1080 bounds at the origin and an unscaled 580x76 size: x
        // = (1920-580)/2 = 670 and y = 1080-76-50 = 954.
        Rectangle bounds = getGraphicsConfiguration().getBounds();
        Point location = new Point(
                bounds.x + (bounds.width - size.width) / 2,
                bounds.y + bounds.height - size.height - 50
        );

        log3.debug("Screen bounds {}, controls location {}, controls size {}", bounds, location, size);

        setSize(size);
        setLocation(location);

        // Any exception thrown while building the layout is logged and swallowed, so construction
        // completes with whatever was added up to that point.
        try {
            run();
        } catch (Exception e) {
            log3.warn("Error initializing full screen controls", e);
        }
    }

    @Override
    public void run() {
        Container rootContainer = getContentPane();
        rootContainer.setLayout(new BorderLayout());

        JPanel rootPane = new JPanel();
        rootPane.setOpaque(false);
        rootPane.setLayout(new MigLayout("insets 0, gapx 0, gapy 1, fillx, alignx center, aligny center"));

        rootContainer.add(rootPane, BorderLayout.CENTER);

        // The middle column grows, so the left and right groups stay at the edges and the
        // transport buttons sit in the centre.
        JPanel controlsPanel = new JXPanel(new MigLayout(DpiScaler.insetsConstraint(0, 8, 0, 8, 8), "[][grow][]"));
        controlsPanel.setOpaque(false);

        rootPane.add(controlsPanel, "growx");

        JXPanel panel1 = new JXPanel(new MigLayout("insets 0, gapx 0"));
        panel1.setOpaque(false);
        panel1.add(actions.getMarkerButton(), "sizegroup leftright, alignx left");
        panel1.add(actions.getInPointButton(), "gapleft " + DpiScaler.scale(5));
        panel1.add(actions.getOutPointButton(), "gapleft 0");

        // The left and right groups share sizegroup leftright, which gives them equal widths so
        // the centre group stays centred.
        controlsPanel.add(panel1, "sizegroup leftright, alignx left");

        JPanel panel2 = new JPanel(new MigLayout("insets 0, gapx 0, aligny center"));
        panel2.setOpaque(false);

        controlsPanel.add(panel2, "alignx center, aligny center");

        panel2.add(actions.getSkipBackwardButton(), "sizegroup playctrl");
        panel2.add(actions.getStepBackwardButton(), "sizegroup playctrl, gapleft " + DpiScaler.scale(10));
        panel2.add(actions.createPlayButton(Size.X_LARGE), "gapleft " + DpiScaler.scale(10) + ", gapright " + DpiScaler.scale(6));
        panel2.add(actions.getStepForwardButton(), "sizegroup playctrl, gapright " + DpiScaler.scale(10));
        panel2.add(actions.getSkipForwardButton(), "sizegroup playctrl");

        JXPanel panel3 = new JXPanel(new MigLayout("insets 0, gapx " + DpiScaler.scale(5)));
        panel3.setOpaque(false);
        panel3.add(actions.getVolumeSliderPanel(), "wmax " + DpiScaler.scale(90) + ", aligny center");
        panel3.add(actionFactory.getExitFullScreenButton(), "aligny center");

        controlsPanel.add(panel3, "sizegroup leftright, alignx right, aligny center");

        JPanel positionPanel = new JXPanel(new MigLayout(DpiScaler.insetsConstraint(0, 11, 0, 11, 6), "[][grow][]"));
        positionPanel.setOpaque(false);
        positionPanel.add(actions.getReadOnlyPositionField(), "ax left");

        TimelineSlider timelineBar = actions.getTimelineBar();
        // Translucent foreground and range colours, with alpha 70 and 153, let the dialog
        // background show through the timeline.
        timelineBar.setForeground(new Color(214, 214, 214, 70));
        timelineBar.setRangeColor(new Color(214, 214, 214, 153));
        timelineBar.setOpaque(false);

        positionPanel.add(timelineBar, "growx, growy, alignx center");
        positionPanel.add(actions.getDurationField(), "ax right");

        rootPane.add(positionPanel, "newline, growx");
    }

    public void setCaption(String caption) {
    }

    @Override
    public void dispose() {
        // Releases the shared actions and the LUT listeners before the window itself is disposed.
        actions.dispose();
        actionFactory.removeLutListeners();

        super.dispose();
    }
}
