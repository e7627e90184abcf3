/*
 * Covers a region with a translucent dark fill and a centred loader image while shown, and keeps
 * input from reaching the components beneath. It registers empty mouse and motion listeners on
 * itself, which in Swing makes it the target of mouse events over its area. It also pulls focus
 * back whenever it loses focus while visible.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LoadingOverlay extends JPanel implements FocusListener, MouseListener, MouseMotionListener {
	public LoadingOverlay() {
		super(new BorderLayout());
		addMouseListener(this);
		addMouseMotionListener(this);
		addFocusListener(this);
		// The panel is non-opaque, so Swing paints what lies behind it first and that content
		// shows through the 75 percent fill.
		setOpaque(false);
		add(new JLabel(SwingResources.getImageIcon("loader-d6d6d6")), BorderLayout.CENTER);
	}

	@Override
	protected void paintComponent(final Graphics g) {
		final Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// This turns the background transparent
		AlphaComposite ac = AlphaComposite.SrcOver.derive(.75f);
		// The previous composite is saved and restored at the end so the translucency does not
		// carry over to later painting with this Graphics.
		Composite comp = g2d.getComposite();
		g2d.setComposite(ac);

		g2d.setPaint(ThemeConstants.DARK_GRAY);

		// paint the overlay
		final Rectangle r = getBounds();
		// Fills in the panel's own coordinates starting at 0,0; only the width and height of the
		// bounds are used.
		g2d.fillRect(0, 0, r.width, r.height);

		g2d.setComposite(comp);
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		if (visible)
			requestFocus();
	}

	@Override
	public void focusGained(final FocusEvent e) {
		// ignore
	}

	@Override
	public void focusLost(final FocusEvent e) {
		// Focus is reclaimed only while the overlay is visible, so focus moves on normally once it
		// is hidden.
		if (isVisible())
			requestFocus();
	}

	@Override
	public void mouseDragged(final MouseEvent e) {
		// ignore
	}

	@Override
	public void mouseMoved(final MouseEvent e) {
		// ignore
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		// ignore
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
		// ignore
	}

	@Override
	public void mouseExited(final MouseEvent e) {
		// ignore
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		// ignore
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		// ignore
	}
}
