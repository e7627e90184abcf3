/*
 * Pairs an optional function that turns bounds into a Paint with an alpha; the shorter
 * constructors default to no function and full opacity (1).
 */
package de.lanteno.swing.button;

import java.awt.Paint;
import java.awt.Rectangle;
import java.util.function.Function;

public class PaintSpec {

    /**
     * When null, paintWithFill keeps whatever paint the Graphics2D already has.
     */
    public final Function<Rectangle, Paint> paintFunction;
    public final float alpha;

    public PaintSpec(Function<Rectangle, Paint> paintFunction, float alpha) {
        this.paintFunction = paintFunction;
        this.alpha = alpha;
    }

    public PaintSpec(Function<Rectangle, Paint> paintFunction) {
        this(paintFunction, 1f);
    }

    public PaintSpec(float alpha) {
        this(null, alpha);
    }

    public PaintSpec() {
        this(null, 1f);
    }
}
