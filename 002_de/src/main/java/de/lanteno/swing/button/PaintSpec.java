/*
 * Pairs an optional paint factory, given the area to fill, with an alpha; a missing alpha means
 * 1.0, and AlphaPainter keeps the current paint when the factory is null.
 */
package de.lanteno.swing.button;

import java.awt.Paint;
import java.awt.Rectangle;
import java.util.function.Function;

public class PaintSpec {

	public final Function<Rectangle, Paint> painter;
	public final float alpha;
	
	public PaintSpec(Function<Rectangle, Paint> painter, float alpha) {
		this.painter = painter;
		this.alpha = alpha;
	}
	
	public PaintSpec(Function<Rectangle, Paint> painter) {
		this(painter, 1.0f);
	}
	
	public PaintSpec(float alpha) {
		this(null, alpha);
	}

	public PaintSpec() {
		this(null, 1.0f);
	}
}
