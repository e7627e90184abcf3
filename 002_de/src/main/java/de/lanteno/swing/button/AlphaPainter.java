package de.lanteno.swing.button;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public abstract class AlphaPainter implements ButtonPainter {
	/**
	 * The last alpha set. It starts unset, so the first request always sets the composite. Call resetAlpha
	 * before painting on a new Graphics.
	 */
	private float lastAlpha = Float.NaN;

	protected void paintWithPaint(Graphics2D g2, PaintSpec painter, Rectangle area) {
		// A null painter keeps the current paint, but alpha is still applied.
		if (painter.painter != null) {
			g2.setPaint(painter.painter.apply(area));
		}
		setAlpha(g2, painter.alpha);
	}
	
	protected void resetAlpha() {
		lastAlpha = Float.NaN;
	}

	protected void setAlpha(Graphics2D g2, float alpha) {
		if (lastAlpha != alpha) {
			lastAlpha = alpha;
			g2.setComposite(alphaComposite(alpha));
		}
	}
	
	protected Composite alphaComposite(float a) {
		// Values from 0.999 up count as opaque.
		if (a >= 0.999) {
			return AlphaComposite.SrcOver;
		} else {
			return AlphaComposite.SrcOver.derive(a);
		}
	}
}
