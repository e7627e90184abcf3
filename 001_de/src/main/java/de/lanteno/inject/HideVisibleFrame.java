/*
 * Hides the referenced frame only while it is visible; like HideFrame, it expects the reference to
 * be set.
 */
package de.lanteno.inject;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

class HideVisibleFrame implements Runnable {
    final AtomicReference frameRef;

    HideVisibleFrame(AtomicReference frameRef) {
        this.frameRef = frameRef;
    }

    @Override
    public void run() {
        JFrame frame = ((JFrame) frameRef.get());
        if (frame.isVisible())
        frame.setVisible(false);
    }
}
