/*
 * A component whose preferred size a ComponentSizer computes from a target component and an int
 * size, followed by a revalidate. A ResizeListener that is given this component is attached to the
 * target.
 */
package de.lanteno.swing.form;

import java.awt.event.ComponentListener;

import javax.swing.JComponent;

public class ScaledComponent extends JComponent {
    private final JComponent target;
    private final ComponentSizer sizer;
    private final int size;

    public ScaledComponent(JComponent target, ComponentSizer sizer, int size) {
        this.target = target;
        this.sizer = sizer;
        this.size = size;
        this.target.addComponentListener(createListener());
        updateSize();
    }

    /**
     * Final because the constructor calls it.
     */
    final void updateSize() {
        setPreferredSize(sizer.computeSize(target, size));
        revalidate();
    }

    private ComponentListener createListener() {
        return new ResizeListener(this);
    }
}
