/*
 * Base for button painters that caches the last alpha it set, so repeated fills with the same
 * alpha skip creating and setting a new composite on the Graphics2D.
 */
package de.lanteno.swing.button;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public abstract class AbstractButtonPainter implements ButtonPainter {

    /**
     * Last alpha applied to the graphics context. It starts unset, so the first alpha always sets a
     * composite.
     */
    private float alpha = Float.NaN;

    protected void paintWithFill(Graphics2D g, PaintSpec paintSpec, Rectangle bounds) {
        if (paintSpec.paintFunction != null)
            g.setPaint(paintSpec.paintFunction.apply(bounds));
        applyAlpha(g, paintSpec.alpha);
    }
    
    protected void resetAlpha() {
        alpha = Float.NaN;
    }

    protected void applyAlpha(Graphics2D g, float alpha) {
        // NaN never equals anything, so after resetAlpha the next call always sets a composite.
        // The cache is not tied to one Graphics2D.
        if (this.alpha != alpha) {
            this.alpha = alpha;
            g.setComposite(createComposite(alpha));
        }
    }

    protected Composite createComposite(float alpha) {
        // Near-opaque values use plain SrcOver instead of a derived composite.
        return alpha >= 0.999 ? AlphaComposite.SrcOver : AlphaComposite.SrcOver.derive(alpha);
    }
}
