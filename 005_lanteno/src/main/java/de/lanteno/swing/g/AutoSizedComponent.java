/*
 * Keeps its own preferred size in step with another component. It registers a ResizeListener on
 * the target, and once at construction and on every target resize asks the ComponentSizer for a
 * size from the target and padding, then revalidates so the layout picks it up.
 */
package de.lanteno.swing.g;

import de.lanteno.swing.form.ComponentSizer;

import java.awt.event.ComponentListener;

import javax.swing.JComponent;

public class AutoSizedComponent extends JComponent {
    private final JComponent target;
    private final ComponentSizer sizer;
    private final int padding;

    public AutoSizedComponent(JComponent target, ComponentSizer sizer, final int padding) {
        this.target = target;
        this.sizer = sizer;
        this.padding = padding;
        // The listener goes on before the first sizing, so later resizes always reach updateSize.
        this.target.addComponentListener(createResizeListener());
        updateSize();
    }

    /**
     * Being final, it cannot be overridden by a subclass, whose override would otherwise run from
     * this constructor before the subclass's fields are set.
     */
    final void updateSize() {
        setPreferredSize(sizer.computeSize(target, padding));
        revalidate();
    }

    private ComponentListener createResizeListener() {
        return new ResizeListener(this);
    }
}
