/*
 * Paints a translucent dark layer with a centered spinner icon over whatever lies beneath it, and
 * holds input while it is shown. The panel is its own mouse, motion and focus listener. Its mouse
 * handlers are empty. Its focus handler takes focus back whenever focus is lost while the overlay
 * is visible, and setVisible(true) requests focus to begin with.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;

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
		// Registered listeners, even empty ones, make Swing deliver mouse events over this panel
		// to it instead of to the components behind it.
		addMouseListener(this);
		addMouseMotionListener(this);
		addFocusListener(this);
		// Not opaque, so Swing paints what lies behind; paintComponent then covers it with the 75%
		// alpha fill.
		setOpaque(false);
		JLabel spinner = new JLabel(SwingResources.loadIcon("loader-d6d6d6"));
		add(spinner, BorderLayout.CENTER);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
		AlphaComposite alphaComposite = AlphaComposite.SrcOver.derive(0.75F);
		Composite cops = g2d.getComposite();
		g2d.setComposite(alphaComposite);
		g2d.setPaint(Theme.DARK_36);
		Rectangle r = getBounds();
		g2d.fillRect(0, 0, r.width, r.height);
		// The earlier composite is put back, so the Graphics leaves this method in the state it
		// arrived in.
		g2d.setComposite(cops);
	}
	
	@Override
	public void setVisible(boolean aFlag) {
		super.setVisible(aFlag);
		if (aFlag) {
			requestFocus();
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		
	}

	@Override
	public void focusGained(FocusEvent e) {
		
	}

	@Override
	public void focusLost(FocusEvent e) {
		// keep the focus while the overlay is shown
		if (isVisible()) {
			requestFocus();
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}
	
	
}
